package RalveLin;

/** A compiled call described by its ExprInfo. */
public class ExprResult extends ExprArgument {
    private final ExprInfo info;

    public ExprResult(ExprInfo info, IExprNode value) {
        super(value, null);
        this.info = info;
    }

    public ExprInfo getInfo() {
        return this.info;
    }
}
