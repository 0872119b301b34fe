/*
 * Exercises SQL function classes by calling evaluate directly on argument arrays, with null as the
 * first argument. The functions tested are ATAN2, DATE, the quarter-end function, EXPR in its
 * operator and expression forms, EXPR's compile-time result type, and modulus. Each test checks
 * values given as numbers or as text, what null arguments yield, and the ParseException2 raised
 * for wrong argument counts or bad input.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import org.junit.jupiter.api.Test;

class SqlFunctionsTest {
    private static Object[] a(Object... args) {
        return args;
    }

    @Test
    void atan2TakesYThenXFromNumbersOrText() throws Exception {
        Atan2Function f = new Atan2Function();
        // Arguments are y then x, so (1,1) gives π/4 and (0,-1) gives π. Text such as "1" or " 0 "
        // is read as a number. A null argument gives null, and one or three arguments throw.
        assertEquals(Math.PI / 4, (Double) f.evaluate(null, a(1, "1")), 1e-12);
        assertEquals(Math.PI, (Double) f.evaluate(null, a(" 0 ", -1.0)), 1e-12);
        assertNull(f.evaluate(null, a(null, 1)));
        assertThrows(ParseException2.class, () -> f.evaluate(null, a(1)));
        assertThrows(ParseException2.class, () -> f.evaluate(null, a(1, 2, 3)));
    }

    @Test
    void dateKeepsTheDatePart() throws Exception {
        DateFunction f = new DateFunction();
        // Both a DateTimeValue and text with time and fractional seconds reduce to the date part.
        // Day-first text such as "17/05/2024" is refused.
        assertEquals("2024-05-17", f.evaluate(null, a(new DateTimeValue(2024, 5, 17, 13, 45, 0, 0))).toString());
        assertEquals("2024-05-17", f.evaluate(null, a("2024-05-17 13:45:12.250")).toString());
        assertThrows(ParseException2.class, () -> f.evaluate(null, a("17/05/2024")));
        // A day its month does not have is refused; the 29th of February is read in a leap year alone.
        assertEquals("2024-02-29", f.evaluate(null, a("2024-02-29")).toString());
        assertTrue(assertThrows(ParseException2.class, () -> f.evaluate(null, a("2023-02-29"))).getMessage()
                .startsWith("Invalid date-time value 2023-02-29 for the format "));
        assertThrows(ParseException2.class, () -> f.evaluate(null, a()));
    }

    @Test
    void ldQuarterGivesTheLastDayOfTheQuarter() throws Exception {
        QuarterEndFunction f = new QuarterEndFunction();
        // With one argument, the result is the end of that date's quarter: 17 May gives 30 June. A
        // second argument moves that many quarters: February plus 1 gives 30 June, 31 January
        // minus 1 gives 31 December 2023, and November 2023 plus 1 gives 31 March 2024. The
        // DateTimeValue passed in is left unchanged.
        assertEquals("2024-06-30", f.evaluate(null, a("2024-05-17")).toString());
        DateTimeValue feb = new DateTimeValue(2024, 2, 10);
        assertEquals("2024-06-30", f.evaluate(null, a(feb, 1)).toString());
        assertEquals("2024-02-10", feb.toString());
        assertEquals("2023-12-31", f.evaluate(null, a("2024-01-31", "-1")).toString());
        assertEquals("2024-03-31", f.evaluate(null, a("2023-11-30 10:00", 1.0)).toString());
        // A null date stands for today. The expected end is the first day of this quarter, moved
        // two months on, then to that month's last day.
        LocalDate end = LocalDate.now().with(IsoFields.DAY_OF_QUARTER, 1).plusMonths(2).with(TemporalAdjusters.lastDayOfMonth());
        assertEquals(end.toString(), f.evaluate(null, a((Object) null)).toString());
        assertThrows(ParseException2.class, () -> f.evaluate(null, a("2024-01-01", 1, 2)));
    }

    @Test
    void exprOperatorForm() throws Exception {
        ExprFunction f = new ExprFunction();
        // The operator form takes an operator and two operands. + adds numbers as a double but
        // joins as text when either operand is text ("a1"), and || always joins. % reads the text
        // "3" as a number, so 7 mod 3 = 1, and & gives 6 & 3 = 2. A null operand gives null. An
        // unknown operator, non-numeric text under *, or a third operand all throw.
        assertEquals(3.0, f.evaluate(null, a("+", 1, 2)));
        assertEquals("a1", f.evaluate(null, a("+", "a", 1)));
        assertEquals("1.5x", f.evaluate(null, a("||", 1.5, "x")));
        assertEquals(1.0, f.evaluate(null, a("%", 7, "3")));
        assertEquals(3.5, f.evaluate(null, a("/", 7L, 2)));
        assertEquals(-6.0, f.evaluate(null, a("*", 2, -3)));
        assertEquals(2.0, f.evaluate(null, a("&", 6, 3)));
        assertEquals(4.0, f.evaluate(null, a("-", 6, 2)));
        assertNull(f.evaluate(null, a("-", 5, null)));
        assertNull(f.evaluate(null, a("||", null, "x")));
        ParseException2 e = assertThrows(ParseException2.class, () -> f.evaluate(null, a("^", 1, 2)));
        assertEquals("Invalid expression syntax ^.", e.getMessage());
        assertThrows(ParseException2.class, () -> f.evaluate(null, a("*", "x", 2)));
        assertThrows(ParseException2.class, () -> f.evaluate(null, a("+", 1, 2, 3)));
    }

    @Test
    void exprExpressionForm() throws Exception {
        ExprFunction f = new ExprFunction();
        // The expression form evaluates one text and returns text. * binds before + and
        // parentheses go first, so 1+2*2 = 5. A doubled quote inside a literal stands for one
        // quote, and -2*3 & 7 gives 2. Empty text gives "", and a non-text argument such as 7 is
        // returned as is.
        assertEquals("5", f.evaluate(null, a("1 + 2 * (3 - 1)")));
        assertEquals("2.5", f.evaluate(null, a("10 / 4")));
        assertEquals("ab'c1", f.evaluate(null, a("'a' || 'b''c' + 1")));
        assertEquals("2", f.evaluate(null, a("-2 * 3 & 7")));
        assertEquals("", f.evaluate(null, a("")));
        assertEquals(7, f.evaluate(null, a(7)));
        // Each error message quotes the expression, then adds spaces up to the failing 0-based
        // position, then ^. For "1 + * 2" that is four spaces, pointing at *. For "(1 + 2" it is
        // six, the end of input, and for "'abc" it is none, where the unclosed literal starts.
        String[][] errors = {
            {"1 + * 2", "Invalid expression syntax \"1 + * 2\"    ^."},
            {"(1 + 2", "Invalid expression syntax \"(1 + 2\"      ^."},
            {"'abc", "Invalid expression syntax \"'abc\"^."},
            {"1 2", "Invalid expression syntax \"1 2\"  ^."}};
        for (String[] t : errors) {
            assertEquals(t[1], assertThrows(ParseException2.class, () -> f.evaluate(null, a(t[0]))).getMessage());
        }
    }

    @Test
    void exprCompileGivesTheResultType() throws Exception {
        ExprFunction f = new ExprFunction();
        ExprArgument one = new ExprArgument(new TypedValue(DataType.NUMBER, 1d), null);
        ExprArgument text = new ExprArgument(new TypedValue(DataType.STRING, "a"), null);
        // compile reports 12 when the result is text (|| alone, or + with a text operand) and 8
        // when it is numeric (+ of numbers, or % even with a text operand). A lone function
        // argument such as ATAN2 also gives 8. An unknown operator throws already at compile time.
        assertEquals(12, type(f, op("||"), one, one));
        assertEquals(12, type(f, op("+"), one, text));
        assertEquals(8, type(f, op("+"), one, one));
        assertEquals(8, type(f, op("%"), text, one));
        assertEquals(8, ((ExprResult) f.compile(new ExprArgument[]{new ExprArgument(null, new Atan2Function())})).getInfo().getType());
        assertThrows(ParseException2.class, () -> f.compile(new ExprArgument[]{op("?"), one, one}));
    }

    private static ExprArgument op(String op) {
        return new ExprArgument(new TypedValue(DataType.STRING, op), null);
    }

    private static int type(ExprFunction f, ExprArgument... args) throws Exception {
        return ((ExprResult) f.compile(args)).getInfo().getType();
    }

    @Test
    void modulusFormatsTheRemainder() throws Exception {
        ModulusFunction f = new ModulusFunction();
        // Modulus divides the value by the first parameter and formats the remainder: 7 mod 3 =
        // "1" and 5.5 mod 2 = "1.5". The extra 9 is ignored, and an empty parameter array throws.
        assertEquals("1", f.evaluate("7", new String[]{"3"}));
        assertEquals("1.5", f.evaluate("5.5", new String[]{"2", "9"}));
        assertTrue(f.describe().contains("modulus(value)"));
        ParseException2 e = assertThrows(ParseException2.class, () -> f.evaluate("7", new String[0]));
        assertEquals("You must set one parameter.", e.getMessage());
    }
}
