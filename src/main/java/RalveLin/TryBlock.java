package RalveLin;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is responsible for parsing try blocks.
 */
public class TryBlock implements ScriptElement, ElementContainer {
    /**
     * Supported names for try blocks.
     */
    static final TagNameSet TRY_NAMES = new TagNameSet("try", "rsb:try", "api:try", "arc:try");

    // attribute members
    private XmlElement element;
    private FinallyBlock finallyBlock = null;
    private String tagName = null;
    private Vector catchBlocks;

    /**
     * TryBlock constructor comment.
     *
     * @param element XmlElement
     * @throws ScriptDefinitionException if anything goes wrong
     */
    public TryBlock(XmlElement element) throws ScriptDefinitionException {
        super();

        this.element = element;
        this.tagName = TRY_NAMES.match(element); // could be try, rsb:try, api:try or arc:try
        catchBlocks = new Vector();

        // A try tag accepts no attributes.
        if (element.attributes != null && element.attributes.size() != 0) {
            throw new ScriptDefinitionException(getTagName(), getTagName()
                    + " should not have any attributes.", this.element);
        }
    }

    /**
     * Executes the try element. If everything goes well, executes both the try
     * and finally. If an exception is thrown in the <try>, executes
     * the <catch> blocks and then the finally.
     *
     * @param command runner to execute on
     * @throws ParseException2 if anything goes wrong
     */
    @Override
    public void execute(ScriptRunner command) throws ParseException2 {
        // tell argument we are executing
        command.setPosition(this.element.position);
        // Every enter is paired with the leave in the outer finally, on both normal and failing
        // paths.
        command.enter(this);

        try {
            // Script errors go to the catch blocks as they are; any other exception is wrapped as
            // a "system" error first.
            try {
                Enumeration children = this.element.getChildren().elements();
                XmlElement childElement;

                while (children.hasMoreElements()) {
                    childElement = (XmlElement) children.nextElement();

                    if (childElement.handler != null) {
                        ((ScriptElement) childElement.handler).execute(command);
                    }
                }
            } catch (ParseException2 rsbEx) {
                // the exception has occurred, pass it to the catch blocks
                this.handleException(rsbEx, command);
            } catch (Exception ex) {
                // plain exceptions are wrapped as system exceptions
                this.handleException(new ParseException2("system", StoreException.getExceptionMessage(ex)), command);
            } finally {
                // The finally block runs whether or not a catch block handled the error; an
                // exception it throws replaces the pending one.
                if (this.finallyBlock != null) {
                    // always execute the finalBlock
                    this.finallyBlock.execute(command);
                }
            }
        } catch (ParseException2 rsbEx) {
            // Anything escaping the try, catch or finally parts is reported here once and then
            // rethrown to the enclosing block.
            command.reportException(this, rsbEx);

            throw rsbEx;
        } finally {
            command.leave(this);
        }
    }

    /**
     * Handles an exception.
     * Loops through the catch blocks to try and run an
     * exception handler.
     *
     * @param rsbEx exception
     * @param command caller
     * @throws ParseException2 if anything goes wrong
     */
    private void handleException(ParseException2 rsbEx, ScriptRunner command)
            throws ParseException2 {
        // loop through catch elements. throw out exception if no
        // catch() matched the exception.
        CatchBlock catchBlock;
        boolean handlerExecuted = false;

        // Catch blocks are tried in declaration order; each receives the exception before it runs,
        // and the first that reports it handled stops the search.
        for (int i = 0; i < this.catchBlocks.size(); i++) {
            // forward the exception to the catch block
            catchBlock = (CatchBlock) this.catchBlocks.elementAt(i);
            catchBlock.setException(rsbEx);
            catchBlock.execute(command);

            handlerExecuted = catchBlock.isHandled();

            if (handlerExecuted) {
                // we have matched handler, so leave exception processing
                break;
            }
        }

        // An unhandled error is rethrown as the same object.
        if (!handlerExecuted) {
            // allow exception to be handled by parent block
            throw rsbEx;
        }
    }

    /**
     * Add a child element to this element class.
     *
     * @param child XmlElement to be added
     * @throws ScriptDefinitionException if anything goes wrong
     */
    @Override
    public void addChild(XmlElement child) throws ScriptDefinitionException {
        // Catch blocks are kept in declaration order; other child types stay in the element as
        // body children.
        if (child.handler instanceof CatchBlock) {
            this.element.removeChild(child);
            this.catchBlocks.addElement(child.handler);
        } else if (child.handler instanceof FinallyBlock) {
            // Only one finally block is allowed per try.
            if (this.finallyBlock != null) {
                throw new ScriptDefinitionException(
                        TagNameSet.qualify(getTagName(), "script"), TagNameSet
                        .qualify(getTagName(), "finally")
                        + " can not be repeated within a "
                        + TagNameSet.qualify(getTagName(), "script") + " section.",
                        this.element);
            }

            this.finallyBlock = (FinallyBlock) child.handler;
            this.element.removeChild(child);
        }
    }

    /**
     * Return the tagname that identified this element
     *
     * @return String with the name of the tag that this element is
     * identified for
     */
    @Override
    public String getTagName() {
        return this.tagName;
    }

    /**
     * Generates the source code for this block
     *
     * @param g Source generator to output source code on
     * @throws ParseException2 if anything goes wrong
     */
    @Override
    public void generate(CodeGenerator g) throws ParseException2 {
        // Only generate Java source
        if (g instanceof JavaSourceGenerator) {
            this.generateTry((JavaSourceGenerator) g);
        } else {
            g.writeUnsupported(this.getTagName());
        }
    }

    /**
     * Generates the source code for this block
     *
     * @param g generator
     * @throws ParseException2 if anything goes wrong
     */
    private void generateTry(JavaSourceGenerator g) throws ParseException2 {
        g.writeComment(this.getTagName()).newLine();

        g.append("try {").newLine().indent();
        Enumeration children = this.element.getChildren().elements();
        XmlElement childElement;

        while (children.hasMoreElements()) {
            childElement = (XmlElement) children.nextElement();

            // only children with a handler are generated
            if (childElement.handler != null) {
                ((ScriptElement) childElement.handler).generate(g);
            }
        }

        // The generated code mirrors execute: wrap plain exceptions, offer them to each catch
        // block, rethrow if none handled, then run finally.
        String caughtVar = g.declareVariable("ex");
        g.unindent().append("} catch(Exception " + caughtVar + ") {").newLine().indent();

        // If this is a rsb exception, use it. If it is a plain old exception,
        // create a RSB system exception.

        String exceptionVar = g.declareVariable("exr");
        g.append("RSBException " + exceptionVar + " = null").endStatement();
        g.append("if (" + caughtVar + " instanceof RSBException) " + exceptionVar + " = (RSBException) " + caughtVar).endStatement();
        g.append("else " + exceptionVar
                + " = new RSBException(\"system\",CoreException.getExceptionMessage(" + caughtVar + "))").endStatement().newLine();

        // Create a flag to see if we found a catch handler.
        g.append("boolean ").append(g.declareVariable("caughtEx")).append(" = false").endStatement();

        // Now walk the catch blocks, starting from the beginning, and pass execution to the handler
        if (catchBlocks.size() > 0) {
            for (int i = 0; i < catchBlocks.size(); i++) {
                CatchBlock catchBlock = (CatchBlock) catchBlocks.elementAt(i);
                catchBlock.generate(g);
            }
        }

        // Rethrow the exception if no catch block handled it
        g.append("if(!").append(g.getVariable("caughtEx")).append(") throw ").append(g.getVariable("exr")).endStatement();
        // Released only after their last use in the rethrow line.
        g.releaseVariable("caughtEx");
        g.releaseVariable("exr");
        g.releaseVariable("ex");

        g.unindent().append("} finally {").newLine().indent();

        if (finallyBlock != null) {
            finallyBlock.generate(g);
        }

        g.unindent().append("}").newLine();
    }
}
