package RalveLin;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.LocalDateTime;

/** Appends log lines to a log file: time, level, category and message. */
public class SqlLogger {
  private final String file;

  private SqlLogger(String file) {
    this.file = file;
  }

  public static SqlLogger forFile(String file) {
    return new SqlLogger(file);
  }

  public static SqlLogger getLogger(String file) {
    return forFile(file);
  }

  public void log(int level, String message) {
    log(level, message, "", "");
  }

  /** A failure to write is ignored: logging never stops the work being logged. */
  public void log(int level, String message, String category, String subCategory) {
    String line = LocalDateTime.now() + "\t" + level + "\t" + category + "\t" + subCategory + "\t" + message + System.lineSeparator();
    synchronized (SqlLogger.class) {
      try (Writer w = new FileWriter(file, true)) {
        w.write(line);
      } catch (IOException e) {
      }
    }
  }
}
