package RalveLin;

/** Base of the formatters. */
public abstract class FunctionBase implements Function {
}
