/*
 * Holds the state of one command (connection, parameter list, command, type, schema and referenced
 * schemas) and resolves parameters by name. Its static members keep process-wide date format
 * settings and a log file path, and initialize() sets them up. initialize() must run before
 * getSettings() or the logging methods are useful. The date settings are set only on the first
 * call, while the log file is re-evaluated on every call.
 */
package RalveLin;

import java.sql.Types;
import java.util.HashSet;
import java.util.Locale;

public class QueryParameterContext implements ParameterContext {
  /**
   * A log file is kept only when verbosity is at least this value. For example, Verbosity 4
   * disables logging even when logfile is set.
   */
  private static int verbosityThreshold = 5;

  private static DateFormatSettings primarySettings;
  private static DateFormatSettings secondarySettings;
  private static String logFile;

  private Connection connection;
  private ParameterList parameters;
  private Command command;
  private int commandType;
  private Schema schema;
  private HashSet<Schema> referencedSchemas;

  public static DateFormatSettings getSettings(boolean primary) {
    return (primary) ? primarySettings : secondarySettings;
  }

  public static void initialize(ConnectionOptions opts) throws ParseException2 {
    initDateSettings(opts);
    initLogging(opts);
  }

  private static void initDateSettings(ConnectionOptions opts)
      throws ParseException2 {
    // Only the first call sets the settings, so later calls with other options leave both settings
    // unchanged.
    if (primarySettings != null) return;
    // Managed options supply both settings directly. Otherwise each settings object starts as a
    // clone of DEFAULT, is made writable, and receives the same default locale and the same two
    // boolean properties.
    if (opts instanceof ManagedConnectionOptions) {
      primarySettings = opts.getPrimaryDateSettings();
      secondarySettings = opts.getSecondaryDateSettings();
    } else {
      Locale locale = Locale.getDefault();
      primarySettings = DateFormatSettings.DEFAULT.clone();
      primarySettings.setReadOnly(false);
      secondarySettings = DateFormatSettings.DEFAULT.clone();
      secondarySettings.setReadOnly(false);
      primarySettings.setLocale(locale);
      primarySettings.setReplaceInvalidDatesWithNull(getBooleanOption(opts,
          "replaceinvaliddateswithnull"));
      primarySettings.setConvertDateTimeToGmt(getBooleanOption(opts,
          "convertdatetimetogmt"));
      secondarySettings.setLocale(locale);
      secondarySettings.setReplaceInvalidDatesWithNull(getBooleanOption(opts,
          "replaceinvaliddateswithnull"));
      secondarySettings.setConvertDateTimeToGmt(getBooleanOption(opts,
          "convertdatetimetogmt"));
    }
  }

  private static void initLogging(ConnectionOptions opts)
      throws ParseException2 {
    int verbosity;
    if (opts instanceof ManagedConnectionOptions) {
      ManagedConnectionOptions managed = (ManagedConnectionOptions)opts;
      verbosity = managed.getVerbosity();
    } else {
      verbosity = getIntOption(opts, "Verbosity");
    }
    String path = opts.getProperty("logfile");
    // An empty logfile property is treated the same as a missing one.
    path = (path != null && !path.isEmpty()) ? path : null;
    logFile = (verbosity >= verbosityThreshold) ? path : null;
  }

  public static boolean isLoggingEnabled() {
    return logFile != null;
  }

  public static void logMessage(String msg, int level) {
    // Does nothing unless initLogging stored a log file. Otherwise the message goes to the logger
    // for that path.
    if (!isLoggingEnabled()) return;
    SqlLogger.forFile(logFile).log(level, msg,
        "SQL ", "Messag");
  }

  public static void logInfo(String msg) {
    logMessage(msg, 6);
  }

  public static void applyEscape(DateTimeValue dtv, int escape) throws Exception {
    // TIME sets kind 2 and DATE sets kind 1. TIMESTAMP and every other type code leave the value
    // unchanged.
    if (escape == Types.TIMESTAMP)
      return;
    if (escape == Types.TIME)
      dtv.setKind(2);
    else if (escape == Types.DATE)
      dtv.setKind(1);
  }

  /**
   * Resolves a boolean connection property. Any error while reading or
   * parsing the property yields false.
   * @param opts The set of options containing the property.
   * @param key The property name.
   * @return The parsed property value, false by default.
   */
  private static boolean getBooleanOption(ConnectionOptions opts,
                                          String key) {
    try {
      return StringUtil.toBoolean(opts.getProperty(key), false);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Resolves an integer connection property. Any error while reading or
   * parsing the property yields 0.
   * @param opts The set of options containing the property.
   * @param key The property name.
   * @return integral value contained in the property string, 0 by default.
   */
  private static int getIntOption(ConnectionOptions opts, String key) {
    try {
      return StringUtil.toInt(opts.getProperty(key), 0);
    } catch (Exception e) {
      return 0;
    }
  }

  public QueryParameterContext(Connection cn, ParameterList parms, int commandType, Schema schema, Command command) {
    connection = cn;
    this.command = command;
    parameters = parms;
    this.commandType = commandType;
    this.schema = schema;
  }

  @Override
  public Command getCommand() {
    return command;
  }

  @Override
  public ParameterList getParameterList() {
    return parameters;
  }

  @Override
  public int getCommandType() {
    return commandType;
  }

  @Override
  public Schema getSchema() {
    return schema;
  }

  @Override
  public CommandContext getBindings() {
    // getBindings and getResultInfo both delegate to the command, so they need a non-null command.
    return command.getContext();
  }

  @Override
  public ResultSetInfo getResultInfo() {
    return command.getResultSetInfo();
  }

  @Override
  public HashSet<Schema> getReferencedSchemas() {
    // This stays null until setReferencedSchemas is called, which stores the caller's set itself.
    return referencedSchemas;
  }

  @Override
  public void setReferencedSchemas(HashSet<Schema> schemas) {
    referencedSchemas = schemas;
  }

  @Override
  public Connection getConnection() {
    return connection;
  }

  @Override
  public Parameter findParameter(String name) throws Exception {
    ParameterList lst = getParameterList();

    // When there are no parameters, command types that allow this get a VARCHAR parameter with the
    // requested name and value "0". Other command types throw.
    if (lst == null || lst.isEmpty()) {
      if (!ParameterValidator.allowsMissingParameters(commandType)) {
        throw new Exception("Parameters not assigned");
      } else {
        return new Parameter(name, Types.VARCHAR, "0");
      }
    }

    // Because && binds tighter than ||, a leading '@' is always stripped, but a leading '?' is
    // stripped only when more characters follow. So "@id" becomes "id", "?x" becomes "x", and "?"
    // stays "?". An empty name throws from charAt(0).
    if (name.charAt(0) == '@' || name.charAt(0) == '?' && name.length() > 1) {
      name = name.substring(1);
    }

    // Stored names are stripped the same way before comparison. The first match in list order is
    // returned, and if nothing matches the method throws.
    for (Parameter p: lst) {
      String pname = p.getName();
      if (pname.charAt(0) == '@' || pname.charAt(0) == '?' && pname.length() > 1)
        pname = pname.substring(1);
      if (Comparisons.sameName(name, pname)) {
        return p;
      }
    }

    throw new Exception("Parameter '" + name + "' not found");
  }
}
