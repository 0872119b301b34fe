package RalveLin;

/** What a function is evaluated in. */
public interface EvaluationContext {
}
