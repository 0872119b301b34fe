package RalveLin;

/**
 * A catch block of a try block. It handles an error whose code equals its code attribute, or any
 * error when it has none, by running its children.
 */
public class CatchBlock implements ScriptElement {
    static final TagNameSet CATCH_NAMES = new TagNameSet("catch", "rsb:catch", "api:catch", "arc:catch");

    private final XmlElement element;
    private final String tagName;
    private final String code;
    private ParseException2 exception;
    private boolean handled;

    public CatchBlock(XmlElement element) {
        this.element = element;
        this.tagName = CATCH_NAMES.match(element);
        this.code = element.getAttribute("code");
    }

    /**
     * @param exception the error the next execute is to handle
     */
    public void setException(ParseException2 exception) {
        this.exception = exception;
    }

    /**
     * @return true if the last execute handled its error
     */
    public boolean isHandled() {
        return this.handled;
    }

    @Override
    public void execute(ScriptRunner command) throws ParseException2 {
        this.handled = this.code == null || this.code.equals(this.exception.getCode());
        if (this.handled) {
            command.executeChildren(this.element);
        }
    }

    @Override
    public String getTagName() {
        return this.tagName;
    }

    /**
     * Generates the handler code, run inside the generated catch of the try block.
     */
    @Override
    public void generate(CodeGenerator g) throws ParseException2 {
        if (!(g instanceof JavaSourceGenerator)) {
            g.writeUnsupported(this.getTagName());
            return;
        }
        JavaSourceGenerator j = (JavaSourceGenerator) g;
        String caught = j.getVariable("caughtEx");
        j.writeComment(this.getTagName()).newLine();
        j.append("if (!" + caught);
        if (this.code != null) {
            j.append(" && \"" + this.code.replace("\\", "\\\\").replace("\"", "\\\"") + "\".equals("
                    + j.getVariable("exr") + ".getCode())");
        }
        j.append(") {").newLine().indent();
        j.append(caught + " = true").endStatement();
        ScriptRunner.generateChildren(this.element, g);
        j.unindent().append("}").newLine();
    }
}
