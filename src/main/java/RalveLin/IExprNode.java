package RalveLin;

/** A node of a parsed expression. */
public interface IExprNode {
    /** The node's value as text. */
    String evaluate(String context) throws Exception;

    /** The DataType of the value. */
    int getType();
}
