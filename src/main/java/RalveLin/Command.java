package RalveLin;

/** A command being run: the bindings of its columns and the result it describes. */
public class Command {
  private final CommandContext context;
  private final ResultSetInfo resultSetInfo;

  public Command(CommandContext context, ResultSetInfo resultSetInfo) {
    this.context = context;
    this.resultSetInfo = resultSetInfo;
  }

  public CommandContext getContext() {
    return context;
  }

  public ResultSetInfo getResultSetInfo() {
    return resultSetInfo;
  }
}
