/*
 * Passes a function's name, type and argument count bounds straight through.
 */
package RalveLin;

/** FunctionBase2 under another name. */
public abstract class BuiltinFunction extends FunctionBase2 {
    public BuiltinFunction(String name, int type, int minArgs, int maxArgs) {
        super(name, type, minArgs, maxArgs);
    }
}
