/*
 * Tests the runner's try, catch and finally tags, with or without a prefix, by loading small XML
 * scripts into a ScriptRunner that handles three extra tags. step records its n attribute and the
 * runner's depth in trace, fail throws a ParseException2 with its code attribute, and crash throws
 * an IllegalStateException. Each test then runs the script and checks trace, the text in log and
 * any escaping exception, or generates Java source and checks its text.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TryBlockTest {
    /**
     * Entries are n@depth, so "a@1" is step a run inside one try and "after@0" one outside any
     * try.
     */
    private final List<String> trace = new ArrayList<>();
    private final StringWriter log = new StringWriter();

    /** A runner that also knows step (records its n attribute and the depth), fail and crash. */
    private ScriptRunner runner(String script) throws ParseException2 {
        ScriptRunner r = new ScriptRunner(log) {
            @Override
            protected ScriptElement createHandler(XmlElement e) throws ParseException2 {
                // Every other tag, the try family included, keeps the base runner's handling.
                if (!e.name.equals("step") && !e.name.equals("fail") && !e.name.equals("crash")) {
                    return super.createHandler(e);
                }
                return new ScriptElement() {
                    public String getTagName() {
                        return e.name;
                    }

                    public void execute(ScriptRunner command) throws ParseException2 {
                        if (e.name.equals("fail")) {
                            throw new ParseException2(e.getAttribute("code"), "failed");
                        } else if (e.name.equals("crash")) {
                            throw new IllegalStateException("boom");
                        }
                        // Only step reaches here, and getDepth is read when the step runs, not
                        // when it loads.
                        trace.add(e.getAttribute("n") + "@" + command.getDepth());
                    }

                    // Because of the cast, a step can only be generated into a
                    // JavaSourceGenerator, so the last test's plain generator gets a script with
                    // no step.
                    public void generate(CodeGenerator g) {
                        ((JavaSourceGenerator) g).append(e.name + "()").endStatement();
                    }
                };
            }
        };
        // Definition errors surface here, so definingTryBlocks expects them from runner itself
        // rather than from run.
        r.load(script);
        return r;
    }

    @Test
    void errorGoesToTheFirstCatchThatHandlesItThenFinally() throws Exception {
        ScriptRunner r = runner("<script><rsb:try><step n='a'/><fail code='x'/><step n='b'/>"
                + "<rsb:catch code='y'><step n='y'/></rsb:catch><rsb:catch code='x'><step n='x'/></rsb:catch>"
                + "<rsb:catch><step n='any'/></rsb:catch><rsb:finally><step n='f'/></rsb:finally></rsb:try>"
                + "<step n='after'/></script>");
        r.run();
        // fail skips b; catch y doesn't match, catch x does, and the catch-all after it is
        // skipped; finally runs, then after at depth 0, and nothing is logged.
        assertEquals(List.of("a@1", "x@1", "f@1", "after@0"), trace);
        assertEquals("", log.toString());
    }

    @Test
    void unhandledErrorIsReportedOnceAndRethrownAfterFinally() throws Exception {
        ScriptRunner r = runner("<script>\n<try><fail code='x'/><catch code='y'><step n='y'/></catch>"
                + "<finally><step n='f'/></finally></try></script>");
        ParseException2 ex = assertThrows(ParseException2.class, r::run);
        assertEquals("x", ex.getCode());
        assertEquals(List.of("f@1"), trace);
        assertEquals("line 2: try: [x] failed" + System.lineSeparator(), log.toString());
        // The depth is back to 0 even though the error left the try.
        assertEquals(0, r.getDepth());

        // The inner try reports, the outer one handles it: one report, no error.
        trace.clear();
        log.getBuffer().setLength(0);
        // The inner try has no catch: its finally runs at depth 2 and it logs, then the outer
        // catch handles the error, so there is no exception.
        runner("<script><try><try><fail code='x'/><finally><step n='f'/></finally></try>"
                + "<catch code='x'><step n='outer'/></catch></try></script>").run();
        assertEquals(List.of("f@2", "outer@1"), trace);
        assertEquals("line 1: try: [x] failed" + System.lineSeparator(), log.toString());
    }

    @Test
    void plainExceptionReachesCatchAsSystemError() throws Exception {
        // An error that isn't a ParseException2 is matched as code system.
        runner("<script><try><crash/><catch code='system'><step n='s'/></catch></try></script>").run();
        assertEquals(List.of("s@1"), trace);

        ParseException2 ex = assertThrows(ParseException2.class, runner("<script><try><crash/></try></script>")::run);
        // Left unhandled, it escapes with code system and the original message.
        assertEquals("system", ex.getCode());
        assertEquals("boom", ex.getMessage());
    }

    @Test
    void definingTryBlocks() throws Exception {
        // Catch and finally are taken out of the body: without an error only the finally runs, once.
        runner("<script><try><step n='a'/><catch><step n='c'/></catch><finally><step n='f'/></finally></try></script>").run();
        assertEquals(List.of("a@1", "f@1"), trace);

        ScriptDefinitionException ex = assertThrows(ScriptDefinitionException.class,
                () -> runner("<script><api:try><api:finally/><api:finally/></api:try></script>"));
        assertEquals("api:finally can not be repeated within a api:script section.", ex.getMessage());
        ex = assertThrows(ScriptDefinitionException.class, () -> runner("<script><try a='1'/></script>"));
        assertEquals("try should not have any attributes.", ex.getMessage());
    }

    @Test
    void generatesJavaSource() throws Exception {
        JavaSourceGenerator g = new JavaSourceGenerator();
        runner("<script><try><step/><catch code='x'><try><fail/></try></catch>"
                + "<finally><crash/></finally></try></script>").generate(g);
        String src = g.toString();
        // Each error is wrapped as an RSBException with code system unless it already is one, and
        // every catch is guarded by caughtEx so only the first match runs.
        assertTrue(src.startsWith("// try\ntry {\n    step();\n} catch(Exception ex) {\n    RSBException exr = null;\n"
                + "    if (ex instanceof RSBException) exr = (RSBException) ex;\n"
                + "    else exr = new RSBException(\"system\",CoreException.getExceptionMessage(ex));\n\n"
                + "    boolean caughtEx = false;\n"
                + "    // catch\n    if (!caughtEx && \"x\".equals(exr.getCode())) {\n"
                + "        caughtEx = true;\n        // try\n        try {\n"), src);
        // The try inside the catch gets its own variables.
        assertTrue(src.contains("} catch(Exception ex1) {\n            RSBException exr1 = null;\n            if (ex1 instanceof RSBException) exr1 = (RSBException) ex1;\n"), src);
        // The inner try has no catch, so nothing sets caughtEx1 and the rethrow follows it
        // directly.
        assertTrue(src.contains("            boolean caughtEx1 = false;\n            if(!caughtEx1) throw exr1;\n"), src);
        // The outer try rethrows when no catch matched, and its finally holds the crash call.
        assertTrue(src.endsWith("    }\n    if(!caughtEx) throw exr;\n} finally {\n    crash();\n}\n"), src);

        List<String> unsupported = new ArrayList<>();
        // The plain generator is expected to receive just the tag name.
        runner("<script><rsb:try/></script>").generate(unsupported::add);
        assertEquals(List.of("rsb:try"), unsupported);
    }
}
