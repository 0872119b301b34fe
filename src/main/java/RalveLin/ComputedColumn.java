package RalveLin;

/** A select-list expression, such as a function or aggregate call; its name is the expression text. */
public class ComputedColumn extends ColumnDefinition {
  private final String function;

  public ComputedColumn(String expression, String alias, String function) {
    super(null, expression, alias, null);
    this.function = function;
  }

  /** The name of the function called, in upper case, or null when the expression is no call. */
  public String getFunction() {
    return function;
  }
}
