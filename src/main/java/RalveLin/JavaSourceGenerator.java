package RalveLin;

import java.util.HashMap;

/**
 * Generates Java source from a script, with indentation and variables that stay unique while
 * blocks nest.
 */
public class JavaSourceGenerator implements CodeGenerator {
    private final StringBuilder out = new StringBuilder();
    private final HashMap<String, Integer> declared = new HashMap<>();
    private int indent;
    private boolean lineStart = true;

    public JavaSourceGenerator append(String text) {
        if (this.lineStart) {
            this.out.append("    ".repeat(this.indent));
            this.lineStart = false;
        }
        this.out.append(text);
        return this;
    }

    public JavaSourceGenerator newLine() {
        this.out.append('\n');
        this.lineStart = true;
        return this;
    }

    public JavaSourceGenerator indent() {
        this.indent++;
        return this;
    }

    public JavaSourceGenerator unindent() {
        this.indent--;
        return this;
    }

    public JavaSourceGenerator endStatement() {
        return append(";").newLine();
    }

    public JavaSourceGenerator writeComment(String text) {
        return append("// " + text);
    }

    @Override
    public void writeUnsupported(String tagName) {
        writeComment(tagName + " is not supported").newLine();
    }

    /**
     * @param name base name
     * @return a variable name not used by an enclosing block, named after name
     */
    public String declareVariable(String name) {
        this.declared.merge(name, 1, Integer::sum);
        return getVariable(name);
    }

    /**
     * @param name base name
     * @return the innermost variable declared for name
     */
    public String getVariable(String name) {
        int n = this.declared.getOrDefault(name, 0);
        return n <= 1 ? name : name + (n - 1);
    }

    /**
     * Ends the innermost variable declared for name.
     */
    public void releaseVariable(String name) {
        this.declared.merge(name, -1, Integer::sum);
    }

    @Override
    public String toString() {
        return this.out.toString();
    }
}
