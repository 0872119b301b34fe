package RalveLin;

/** A JOIN of a SELECT: its kind (INNER, LEFT, RIGHT, FULL or CROSS), table and ON condition. */
public class TableJoin {
  private final String type;
  private final Schema table;
  private final String condition;

  public TableJoin(String type, Schema table, String condition) {
    this.type = type;
    this.table = table;
    this.condition = condition;
  }

  public String getType() {
    return type;
  }

  public Schema getTable() {
    return table;
  }

  public String getCondition() {
    return condition;
  }
}
