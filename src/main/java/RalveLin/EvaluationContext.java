package RalveLin;

/** What a function is evaluated in; EvalContext is the same thing under another name. */
public interface EvaluationContext {
}
