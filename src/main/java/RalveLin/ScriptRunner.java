package RalveLin;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Loads a script from XML text and runs it or generates source code for it. The root element is
 * the script: its children run in order. Try, catch and finally elements get their handlers; an
 * error a try block does not handle is reported to the log.
 */
public class ScriptRunner {
    private final PrintWriter log;
    private final Vector<ScriptElement> active = new Vector<>();
    private XmlElement root;
    private int position;

    /**
     * @param log where unhandled errors are reported
     */
    public ScriptRunner(Writer log) {
        this.log = new PrintWriter(log, true);
    }

    /**
     * Parses the script and gives each element its handler, then hands each child to its
     * container.
     *
     * @param script XML text
     * @throws ParseException2 if the text is not XML or an element is written wrongly
     */
    public void load(String script) throws ParseException2 {
        this.root = XmlElement.parse(script, false);
        define(this.root);
    }

    private void define(XmlElement element) throws ParseException2 {
        for (XmlElement child : new Vector<>(element.getChildren())) {
            child.handler = createHandler(child);
            define(child);
            if (element.handler instanceof ElementContainer) {
                ((ElementContainer) element.handler).addChild(child);
            }
        }
    }

    /**
     * @param element element
     * @return the handler for the element, or null for elements this runner does not know
     * @throws ParseException2 if the element is written wrongly
     */
    protected ScriptElement createHandler(XmlElement element) throws ParseException2 {
        if (TryBlock.TRY_NAMES.match(element) != null) {
            return new TryBlock(element);
        } else if (CatchBlock.CATCH_NAMES.match(element) != null) {
            return new CatchBlock(element);
        } else if (FinallyBlock.FINALLY_NAMES.match(element) != null) {
            return new FinallyBlock(element);
        }
        return null;
    }

    /**
     * Runs the loaded script.
     *
     * @throws ParseException2 an error no try block handled
     */
    public void run() throws ParseException2 {
        executeChildren(this.root);
    }

    /**
     * Generates source code for the loaded script.
     */
    public void generate(CodeGenerator g) throws ParseException2 {
        generateChildren(this.root, g);
    }

    /**
     * Runs the children of element that have a handler, in order.
     */
    public void executeChildren(XmlElement element) throws ParseException2 {
        for (XmlElement child : element.getChildren()) {
            if (child.handler != null) {
                ((ScriptElement) child.handler).execute(this);
            }
        }
    }

    /**
     * Generates the children of element that have a handler, in order.
     */
    public static void generateChildren(XmlElement element, CodeGenerator g) throws ParseException2 {
        for (XmlElement child : element.getChildren()) {
            if (child.handler != null) {
                ((ScriptElement) child.handler).generate(g);
            }
        }
    }

    /**
     * @param position line of the element being run
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public void enter(ScriptElement element) {
        this.active.addElement(element);
    }

    public void leave(ScriptElement element) {
        this.active.removeElement(element);
    }

    /**
     * @return how many elements are being run, one inside the other
     */
    public int getDepth() {
        return this.active.size();
    }

    /**
     * Writes an error that element did not handle to the log.
     */
    public void reportException(ScriptElement element, ParseException2 ex) {
        this.log.println("line " + this.position + ": " + element.getTagName() + ": [" + ex.getCode() + "] "
                + ex.getMessage());
    }
}
