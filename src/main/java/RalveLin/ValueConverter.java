package RalveLin;

/** Converts function arguments (numbers, DateTimeValues or their text) to the values a function needs. */
public class ValueConverter {
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd[[ ]['T']HH:mm[:ss][.fff]]";

    /** A number, or the number a string holds; the default for null or other text. */
    public static double toDouble(Object value, double defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value == null ? defaultValue : StringUtil.toDouble(value.toString(), defaultValue);
    }

    public int toInt(Object value, int defaultValue) {
        return (int) toDouble(value, defaultValue);
    }

    public DateTimeValue toDateTime(Object value, DateTimeValue defaultValue) throws ParseException2 {
        return convert(value, defaultValue);
    }

    /**
     * A copy of a DateTimeValue, or the date (and time) a string holds as yyyy-MM-dd[ HH:mm[:ss[.fff]]];
     * the default for null.
     */
    public static DateTimeValue convert(Object value, DateTimeValue defaultValue) throws ParseException2 {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof DateTimeValue) {
            DateTimeValue d = (DateTimeValue) value;
            return new DateTimeValue(d.getYear(), d.getMonth(), d.getDay(), d.getHour(), d.getMinute(), d.getSecond(), d.getFraction());
        }
        return DateTimeValue.parse(value.toString().trim(), DATE_TIME_PATTERN, false);
    }
}
