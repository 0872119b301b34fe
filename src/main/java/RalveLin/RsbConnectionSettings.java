package RalveLin;

/** The connection settings the query extractors read: numbers from the properties, and the log. */
public class RsbConnectionSettings extends ConnectionSettings {
	public int getInt(String name, int defaultValue) {
		return StringUtil.toInt(getProperty(name), defaultValue);
	}

	/** Writes the message to Logfile when its level is at most Verbosity (default 1). */
	public void log(String message, int level) {
		String file = getProperty("Logfile");
		if (!StringUtil.isNullOrEmpty(file) && level <= getInt("Verbosity", 1)) {
			SqlLogger.getLogger(file).log(level, message);
		}
	}
}
