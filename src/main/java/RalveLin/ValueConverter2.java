package RalveLin;

/** Turns an argument into a TypedValue: numbers as NUMBER, everything else as its text. */
public class ValueConverter2 {
    public static TypedValue convert(Object value) {
        if (value instanceof Number) {
            return new TypedValue(DataType.NUMBER, ((Number) value).doubleValue());
        }
        return new TypedValue(DataType.STRING, String.valueOf(value));
    }
}
