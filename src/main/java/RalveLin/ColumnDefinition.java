package RalveLin;

/** A column taken from a table; the name "*" stands for all of them. */
public class ColumnDefinition extends Column {
  public ColumnDefinition(Schema schema, String name, String alias, String dataType) {
    super(schema, name, alias, dataType);
  }

  public ColumnDefinition(Schema schema, String name) {
    this(schema, name, null, null);
  }
}
