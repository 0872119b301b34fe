/*
 * Checks that PathTokenizer splits a path into tokens, one token per nextToken call while
 * hasMoreTokens holds, and that the static isExpression test accepts dotted, dollar-prefixed and
 * bracket paths but rejects slashes and empty segments.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PathTokenizerTest {
    @Test
    void tokenizesDotsAndBrackets() {
        PathTokenizer t = new PathTokenizer();
        assertNull(t.nextToken());
        t.setPath("a..b['c'][0]");
        List<String> tokens = new ArrayList<>();
        while (t.hasMoreTokens()) tokens.add(t.nextToken());
        // A double dot is a token of its own, a quoted bracket member becomes its bare name, and a
        // numeric index keeps its brackets.
        assertEquals(List.of("a", "..", "b", "c", "[0]"), tokens);
        assertNull(t.nextToken());
        t.setPath("");
        assertFalse(t.hasMoreTokens());
    }

    @Test
    void isExpression() {
        for (String s : new String[] {"a.b", "$x", "x['y']"}) assertTrue(PathTokenizer.isExpression(s), s);
        // Null, empty text, any slash, a doubled dot and a trailing dot all fail.
        for (String s : new String[] {null, "", "/a.b", "./a", "a./b", "a..b", "a."}) assertFalse(PathTokenizer.isExpression(s), s);
    }
}
