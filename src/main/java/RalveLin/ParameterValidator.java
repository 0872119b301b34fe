package RalveLin;

/** Which command types may run with parameters that were never assigned. */
public class ParameterValidator {
  /** A command run for its rows: its parameters must be assigned. */
  public static final int EXECUTE = 0;
  /** A command prepared only to describe its result: missing parameters get placeholders. */
  public static final int SCHEMA_ONLY = 1;

  public static boolean allowsMissingParameters(int commandType) {
    return commandType == SCHEMA_ONLY;
  }
}
