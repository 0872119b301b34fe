package RalveLin;

import java.math.BigDecimal;

/** Text helpers shared across the library. */
public class StringUtil {
    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The quote put around text quoted in messages. */
    public static final String QUOTE = "\"";

    /** The error's message, or its class name when it has none. */
    public static String getMessage(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** A formatter's or function's name: its class name without "Function", in lower case. */
    public static String nameOf(Object o) {
        String name = o.getClass().getSimpleName();
        return (name.endsWith("Function") ? name.substring(0, name.length() - 8) : name).toLowerCase();
    }

    /** The number the text holds, or the default for null or other text. */
    public static double toDouble(String s, double defaultValue) {
        try {
            return s == null ? defaultValue : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The number in plain notation without trailing zeros: 3.0 gives "3", 1.50 gives "1.5". */
    public static String format(double d) {
        return Double.isNaN(d) || Double.isInfinite(d) ? String.valueOf(d) : BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
}
