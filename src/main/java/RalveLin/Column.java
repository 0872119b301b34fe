package RalveLin;

/** A column of a select list: its name, alias and the table (schema) it is qualified with. */
public abstract class Column {
  private final Schema schema;
  private final String name;
  private final String alias;
  private final String dataType;

  protected Column(Schema schema, String name, String alias, String dataType) {
    this.schema = schema;
    this.name = name;
    this.alias = alias;
    this.dataType = dataType;
  }

  public Schema getSchema() {
    return schema;
  }

  public String getName() {
    return name;
  }

  public String getAlias() {
    return alias;
  }

  public String getDataType() {
    return dataType;
  }

  /** The alias (or else the name) of the table the column is qualified with; null without one. */
  public String getTableAlias() {
    if (schema == null) return null;
    return schema.getAlias() != null ? schema.getAlias() : schema.getName();
  }
}
