package RalveLin;

/** A value with its DataType; as an expression node it is a constant. */
public class TypedValue implements IExprNode {
    private final int type;
    private final Object value;

    public TypedValue(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return this.type;
    }

    public Object getValue() {
        return this.value;
    }

    /** The value as text, numbers without a needless ".0". */
    public String evaluate(String context) {
        if (this.value instanceof Double) {
            return StringUtil.format((Double) this.value);
        }
        return this.value == null ? null : this.value.toString();
    }
}
