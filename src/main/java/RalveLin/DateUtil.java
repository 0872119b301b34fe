package RalveLin;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date formatting.
 */
public class DateUtil {
  /** The calendar's time in its own time zone, in the SimpleDateFormat pattern (English names). */
  public static String format(final Calendar c, final String pattern) {
    final SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
    f.setTimeZone(c.getTimeZone());
    return f.format(c.getTime());
  }
}
