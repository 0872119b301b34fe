package RalveLin;

/**
 * Base of the SQL functions: the name, the result type (a java.sql.Types code) and the least and
 * most arguments it takes. BuiltinFunction is the same base under another name.
 */
public abstract class FunctionBase2 {
    protected final ValueConverter converter = new ValueConverter();

    private final String name;
    private final int type;
    private final int minArgs;
    private final int maxArgs;

    public FunctionBase2(String name, int type, int minArgs, int maxArgs) {
        this.name = name;
        this.type = type;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    public abstract Object evaluate(EvaluationContext context, Object[] args) throws Exception;

    /** The compiled form of a call: by default this function, whose type is the result's. */
    public ExprArgument compile(ExprArgument[] args) throws Exception {
        return new ExprArgument(null, this);
    }

    public String getName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }

    public boolean acceptsNullArgs() {
        return false;
    }

    public boolean isPreserveNulls() {
        return false;
    }

    public boolean isNull(Object value) {
        return value == null;
    }

    protected Object toResult(double value) {
        return value;
    }

    public void validateArguments(Object[] args) throws ParseException2 {
        if (args == null || args.length < this.minArgs || args.length > this.maxArgs) {
            throw ErrorFactory.create("Function", "Invalid number of arguments for the function {0}.", new Object[]{this.name});
        }
    }

    public void validateArgs(Object[] args) throws ParseException2 {
        validateArguments(args);
    }
}
