package RalveLin;

/** A table a statement names: its name and its alias. */
public class Schema {
  private final String name;
  private final String alias;
  private TableDefinition definition;

  public Schema(String name, String alias) {
    this.name = name;
    this.alias = alias;
  }

  public String getName() {
    return name;
  }

  public String getAlias() {
    return alias;
  }

  /** The definition the table was given with options of its own, or null. */
  public TableDefinition getDefinition() {
    return definition;
  }

  public void setDefinition(TableDefinition definition) {
    this.definition = definition;
  }
}
