package RalveLin;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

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

    public static String substring(String s, int start) {
        return s.substring(start);
    }

    public static String substring(String s, int start, int end) {
        return s.substring(start, end);
    }

    /** A feature flag is on when the system property of that name is "true". */
    public static boolean isEnabled(String flag) {
        return Boolean.getBoolean(flag);
    }

    /** The values joined with the separator; with skipEmpty, null and "" values are left out. */
    public static String join(String separator, String[] values, boolean skipEmpty) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (skipEmpty && isEmpty(v)) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(v);
        }
        return sb.toString();
    }

    public static <K> Enumeration<K> keys(Map<K, ?> map) {
        return Collections.enumeration(map.keySet());
    }

    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }

    /** The value, or the default when it is null. */
    public static String defaultString(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** "true" or "false" in any case, else the default. */
    public static boolean toBoolean(String value, boolean defaultValue) {
        if (value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false"))) {
            return value.trim().equalsIgnoreCase("true");
        }
        return defaultValue;
    }

    public static boolean getBooleanValue(String value, boolean defaultValue) {
        return toBoolean(value, defaultValue);
    }

    /** The integer the value holds, else the default. */
    public static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** The text with &amp;, &lt;, &gt;, quotes and apostrophes escaped for XML; null stays null. */
    public static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** True for null, "" or only whitespace. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static int parseInt(String value, int defaultValue) {
        return toInt(value, defaultValue);
    }

    public static boolean parseBoolean(String value, boolean defaultValue) {
        return toBoolean(value, defaultValue);
    }

    public static String orDefault(String value, String defaultValue) {
        return defaultString(value, defaultValue);
    }

    public static String describe(Exception e) {
        return getMessage(e);
    }

    /** The template with each {i} replaced by args[i], a null one by empty text. */
    public static String format(String template, String[] args) {
        for (int i = 0; i < args.length; i++) {
            template = template.replace("{" + i + "}", defaultString(args[i], ""));
        }
        return template;
    }

    /** The parts between the separators, each trimmed when trim is true; trailing empty parts are dropped. */
    public static String[] split(String text, boolean trim, String separator) {
        return split(text, separator, trim, 0);
    }

    /** Marks in the operation's item that the named operation keeps state across calls: "<name>@state". */
    public static void initState(Request request, String name, boolean kept) {
        request.set(name + "@state", String.valueOf(kept));
    }

    /** Text to bytes, one byte a character (ISO-8859-1), so binary data passes unchanged. */
    public static byte[] convert(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] asBytes(String s) {
        return convert(s);
    }

    /** Bytes to text, one character a byte (ISO-8859-1). */
    public static String convert(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
    }

    public static String asText(byte[] b) {
        return convert(b);
    }

    public static String bytesToString(byte[] b) {
        return convert(b);
    }

    /** True if both are non-null and equal, ignoring case. */
    public static boolean matchesIgnoreCase(String a, String b) {
        return a != null && a.equalsIgnoreCase(b);
    }

    /** The text trimmed, "" for null. */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    /** A random 16-digit hex id. */
    public static String randomId() {
        return java.util.HexFormat.of().formatHex(RandomBytes.generate(8));
    }

    /** The text split at each separator, trailing empty parts kept; with trim, each part trimmed. */
    public static String[] split(String s, String separator, boolean trim) {
        return split(s, separator, trim, -1);
    }

    /** String.split at the separator taken literally, with its limit (0 drops trailing empty parts). */
    private static String[] split(String s, String separator, boolean trim, int limit) {
        String[] parts = s.split(java.util.regex.Pattern.quote(separator), limit);
        for (int i = 0; trim && i < parts.length; i++) parts[i] = parts[i].trim();
        return parts;
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static byte[] encodeBase64(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /** Base64 decoded, line breaks and other characters outside the alphabet skipped. */
    public static byte[] decodeBase64(String text) {
        return Base64.getMimeDecoder().decode(text == null ? "" : text.trim());
    }

    public static byte[] decodeBase64(byte[] data) {
        return decodeBase64(convert(data));
    }

    /** The parts between the separators, each trimmed; trailing empty parts are dropped. */
    public static String[] split(String value, String separator) {
        return split(value, true, separator);
    }

    /** The first of the two that is neither null nor "", else null. */
    public static String firstNonEmpty(String first, String second) {
        return !isNullOrEmpty(first) ? first : !isNullOrEmpty(second) ? second : null;
    }

    /** True when the text holds the part, ignoring case if asked. */
    public static boolean contains(String value, String part, boolean ignoreCase) {
        return value != null && (ignoreCase ? value.toLowerCase().contains(part.toLowerCase()) : value.contains(part));
    }

    /** Each occurrence of the text replaced; null stays null. */
    public static String replace(String value, String from, String to) {
        return value == null ? null : value.replace(from, to);
    }

    /** A name as a key: quoting brackets, quotes and back-ticks dropped, in lower case. */
    public static String normalizeName(String name) {
        return name == null ? null : name.replaceAll("[\\[\\]\"`]", "").toLowerCase();
    }

    /** Equal text, case counting; null equals only null. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The text form-encoded (application/x-www-form-urlencoded) in UTF-8. */
    public static String urlEncode(String value) {
        return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8);
    }
}
