package RalveLin;

/**
 * The finally block of a try block: its children run after the body and any catch block.
 */
public class FinallyBlock implements ScriptElement {
    static final TagNameSet FINALLY_NAMES = new TagNameSet("finally", "rsb:finally", "api:finally", "arc:finally");

    private final XmlElement element;
    private final String tagName;

    public FinallyBlock(XmlElement element) {
        this.element = element;
        this.tagName = FINALLY_NAMES.match(element);
    }

    @Override
    public void execute(ScriptRunner command) throws ParseException2 {
        command.executeChildren(this.element);
    }

    @Override
    public String getTagName() {
        return this.tagName;
    }

    @Override
    public void generate(CodeGenerator g) throws ParseException2 {
        ScriptRunner.generateChildren(this.element, g);
    }
}
