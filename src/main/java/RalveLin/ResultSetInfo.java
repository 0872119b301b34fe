package RalveLin;

/** The columns a command's result has. */
public class ResultSetInfo {
  private final Attribute[] columns;

  public ResultSetInfo(Attribute[] columns) {
    this.columns = columns;
  }

  public Attribute[] getColumns() {
    return columns;
  }
}
