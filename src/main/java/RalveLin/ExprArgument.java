package RalveLin;

/** A compiled argument of a function call: a constant value or a nested function. */
public class ExprArgument {
    private final IExprNode value;
    private final FunctionBase2 function;

    public ExprArgument(IExprNode value, FunctionBase2 function) {
        this.value = value;
        this.function = function;
    }

    public IExprNode getValue() {
        return this.value;
    }

    public FunctionBase2 getFunction() {
        return this.function;
    }
}
