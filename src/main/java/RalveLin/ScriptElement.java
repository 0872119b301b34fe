package RalveLin;

/**
 * The handler of a script element: it runs the element and generates source code for it.
 */
public interface ScriptElement {
    /**
     * @return the name of the tag this element was identified by
     */
    String getTagName();

    /**
     * Runs the element.
     *
     * @param command runner to execute on
     * @throws ParseException2 if anything goes wrong
     */
    void execute(ScriptRunner command) throws ParseException2;

    /**
     * Generates the source code for the element.
     *
     * @param g generator to output source code on
     * @throws ParseException2 if anything goes wrong
     */
    void generate(CodeGenerator g) throws ParseException2;
}
