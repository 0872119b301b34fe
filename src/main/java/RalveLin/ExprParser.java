/*
 * Parses expression text into a tree by recursive descent over one shared read position, pos.
 * parse starts at the loosest precedence level; parseBinary climbs LEVELS by recursion and falls
 * through to parseUnary and parsePrimary, which build TypedValue leaves, while each operator found
 * wraps its two operands in a Binary node. For "1 + 2 * 3" this gives Binary(+, 1, Binary(*, 2,
 * 3)). A Binary node works out its value and type through Arithmetic from its children when asked.
 */
package RalveLin;

/**
 * Parses the text of EXPR: numbers, 'quoted' strings ('' for a quote), parentheses, unary minus
 * and the operators of ExprFunction.parseOperator, with * / % above + - || and & lowest.
 */
public class ExprParser {
    private final String text;
    /**
     * Index of the next unread character; every parsing method advances it and error reports it.
     */
    private int pos;

    private ExprParser(String text) {
        this.text = text;
    }

    public static IExprNode parse(String text) throws ParseException {
        ExprParser p = new ExprParser(text);
        IExprNode node = p.parseBinary(0);
        // Text left after a complete expression, such as the 2 in "1 2" or an unmatched ")", is an
        // error.
        if (p.skipSpaces() < text.length()) {
            throw p.error("Unexpected " + text.charAt(p.pos));
        }
        return node;
    }

    /**
     * Index 0 binds loosest; parseBinary recurses to the next index for each operand, so a higher
     * index binds tighter.
     */
    private static final String[][] LEVELS = {{"&"}, {"+", "-", "||"}, {"*", "/", "%"}};

    private IExprNode parseBinary(int level) throws ParseException {
        if (level == LEVELS.length) {
            return parseUnary();
        }
        IExprNode left = parseBinary(level + 1);
        // The loop folds operands to the left, so "8 - 2 - 1" becomes (8 - 2) - 1, which is 5.
        for (String op = nextOperator(level); op != null; op = nextOperator(level)) {
            this.pos += op.length();
            left = new Binary(operator(op), left, parseBinary(level + 1));
        }
        return left;
    }

    /**
     * Tries the level's operators in order at pos without consuming them; the caller advances pos
     * by the operator's length.
     */
    private String nextOperator(int level) {
        skipSpaces();
        for (String op : LEVELS[level]) {
            if (this.text.startsWith(op, this.pos)) {
                return op;
            }
        }
        return null;
    }

    private IExprNode parseUnary() throws ParseException {
        // A leading minus becomes 0 minus the operand and binds tighter than any binary operator,
        // so "-2 * 3" is (0 - 2) * 3.
        if (skipSpaces() < this.text.length() && this.text.charAt(this.pos) == '-') {
            this.pos++;
            return new Binary(Operator.MINUS, new TypedValue(DataType.NUMBER, 0d), parseUnary());
        }
        return parsePrimary();
    }

    private IExprNode parsePrimary() throws ParseException {
        if (skipSpaces() >= this.text.length()) {
            throw error("Unexpected end");
        }
        int start = this.pos;
        char c = this.text.charAt(start);
        if (c == '(') {
            this.pos++;
            IExprNode node = parseBinary(0);
            if (skipSpaces() >= this.text.length() || this.text.charAt(this.pos) != ')') {
                throw error("Missing )");
            }
            this.pos++;
            return node;
        }
        if (c == '\'') {
            StringBuilder sb = new StringBuilder();
            for (this.pos++; this.pos < this.text.length(); this.pos++) {
                char ch = this.text.charAt(this.pos);
                // A quote ends the string unless another quote follows: for 'it''s' the pair is
                // skipped by one extra step and a single quote appended, giving it's.
                if (ch == '\'' && !this.text.startsWith("''", this.pos)) {
                    this.pos++;
                    return new TypedValue(DataType.STRING, sb.toString());
                }
                this.pos += ch == '\'' ? 1 : 0;
                sb.append(ch);
            }
            // Reset to the opening quote so the error points at it.
            this.pos = start;
            throw error("Unterminated string");
        }
        // Takes the longest run of digits and dots; an empty run (any other character) or a run
        // such as "1.2.3" fails in parseDouble and is reported as the unexpected first character.
        while (this.pos < this.text.length() && (Character.isDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '.')) {
            this.pos++;
        }
        try {
            return new TypedValue(DataType.NUMBER, Double.parseDouble(this.text.substring(start, this.pos)));
        } catch (NumberFormatException e) {
            this.pos = start;
            throw error("Unexpected " + c);
        }
    }

    private int skipSpaces() {
        while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
            this.pos++;
        }
        return this.pos;
    }

    /**
     * Offsets are 1-based: pos + 1.
     */
    private ParseException error(String message) {
        return new ParseException(message, this.pos + 1);
    }

    /**
     * Any failure to map the operator text is rethrown as a ParseException at offset 0.
     */
    private static Operator operator(String op) throws ParseException {
        try {
            return ExprFunction.parseOperator(op);
        } catch (Exception e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    /** An operator applied to two nodes. */
    private static final class Binary implements IExprNode {
        private final Operator op;
        private final IExprNode left;
        private final IExprNode right;

        Binary(Operator op, IExprNode left, IExprNode right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        private static TypedValue valueOf(IExprNode node) throws Exception {
            // Leaves built by this parser are TypedValue, so the cast holds for any tree returned
            // by parse.
            return node instanceof Binary ? ((Binary) node).value() : (TypedValue) node;
        }

        TypedValue value() throws Exception {
            return Arithmetic.calculate(this.op, valueOf(this.left), valueOf(this.right));
        }

        public String evaluate(String context) throws Exception {
            return value().evaluate(context);
        }

        /**
         * Derives the type from the children's types without computing the value.
         */
        public int getType() {
            return Arithmetic.resultType(this.op, this.left.getType(), this.right.getType());
        }
    }
}
