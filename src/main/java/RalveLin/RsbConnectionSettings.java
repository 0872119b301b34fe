package RalveLin;

import java.io.FileWriter;
import java.io.IOException;

/** The connection settings the query extractors read: numbers from the properties, and the log. */
public class RsbConnectionSettings extends ConnectionSettings {
	public int getInt(String name, int defaultValue) {
		return StringUtil.toInt(getProperty(name), defaultValue);
	}

	/** Appends the message to Logfile when its level is at most Verbosity (default 1). */
	public void log(String message, int level) {
		String file = getProperty("Logfile");
		if (StringUtil.isNullOrEmpty(file) || level > getInt("Verbosity", 1)) return;
		try (FileWriter out = new FileWriter(file, true)) {
			out.write(java.time.LocalDateTime.now() + "\t" + level + "\t" + message + System.lineSeparator());
		} catch (IOException e) {
			// a log that can't be written never stops the query
		}
	}
}
