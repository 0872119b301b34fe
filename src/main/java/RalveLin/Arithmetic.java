package RalveLin;

/** The operators of EXPR on TypedValues. */
public class Arithmetic {
    /**
     * NULL when either side is NULL; text for || and for + with a text side; otherwise the number,
     * text sides read as numbers.
     */
    public static TypedValue calculate(Operator op, TypedValue left, TypedValue right) throws Exception {
        if (left.getType() == DataType.NULL || right.getType() == DataType.NULL) {
            return new TypedValue(DataType.NULL, null);
        }
        if (resultType(op, left.getType(), right.getType()) == DataType.STRING) {
            return new TypedValue(DataType.STRING, left.evaluate(null) + right.evaluate(null));
        }
        double a = toNumber(left);
        double b = toNumber(right);
        double r;
        switch (op) {
            case PLUS: r = a + b; break;
            case MINUS: r = a - b; break;
            case MULTIPLY: r = a * b; break;
            case DIVIDE: r = a / b; break;
            case MODULUS: r = a % b; break;
            default: r = (long) a & (long) b; break;
        }
        return new TypedValue(DataType.NUMBER, r);
    }

    /** STRING for || and for + with a text side, else NUMBER. */
    static int resultType(Operator op, int left, int right) {
        boolean text = left == DataType.STRING || right == DataType.STRING;
        return op == Operator.CONCAT || (op == Operator.PLUS && text) ? DataType.STRING : DataType.NUMBER;
    }

    private static double toNumber(TypedValue v) throws ParseException2 {
        if (v.getValue() instanceof Double) {
            return (Double) v.getValue();
        }
        try {
            return Double.parseDouble(v.getValue().toString().trim());
        } catch (NumberFormatException e) {
            throw ErrorFactory.create("Function", "Invalid number {0}.", new Object[]{v.getValue()});
        }
    }
}
