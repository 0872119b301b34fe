package RalveLin;

/** Options whose verbosity and date settings are handed in by the host that manages the connection. */
public class ManagedConnectionOptions extends ConnectionOptions {
  private final int verbosity;
  private final DateFormatSettings primary;
  private final DateFormatSettings secondary;

  public ManagedConnectionOptions(int verbosity, DateFormatSettings primary, DateFormatSettings secondary) {
    this.verbosity = verbosity;
    this.primary = primary;
    this.secondary = secondary;
  }

  public int getVerbosity() {
    return verbosity;
  }

  @Override
  public DateFormatSettings getPrimaryDateSettings() {
    return primary;
  }

  @Override
  public DateFormatSettings getSecondaryDateSettings() {
    return secondary;
  }
}
