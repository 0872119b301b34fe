/*
 * Implements the EXPR function, which evaluates either one expression string or one binary
 * operation given as operator, left and right operands. evaluate runs the operation through
 * ValueConverter2 and Arithmetic.calculate, or parses the string with ExprParser. compile only
 * predicts the result type, from the operator and the operand kinds, for the ExprInfo it returns.
 * Null arguments are accepted and become NULL-typed operands, and a NULL result comes back as Java
 * null.
 */
package RalveLin;

public class ExprFunction extends FunctionBase2
{
    public static final String NAME = "EXPR";
    
    private boolean preserveNulls;
    
    public ExprFunction()
    {
        this(false);
    }
    
    /**
     * preserveNulls is stored only so that isPreserveNulls can report it.
     */
    public ExprFunction(boolean preserveNulls)
    {
        super(NAME, -99, 1, 3);
        
        this.preserveNulls = preserveNulls;
    }
    
    @Override
    public boolean isPreserveNulls()
    {
        return this.preserveNulls;
    }
    
    /**
     * The operator text must match one of seven symbols exactly, with no trimming; anything else,
     * including an empty string, throws the invalid-syntax error. A null argument throws a
     * NullPointerException at the first equals.
     */
    public static Operator parseOperator(String operator) throws Exception
    {
        if (operator.equals("||"))
        {
            return Operator.CONCAT;
        }
        else if (operator.equals("+"))
        {
            return Operator.PLUS;
        }
        else if (operator.equals("-"))
        {
            return Operator.MINUS;
        }
        else if (operator.equals("*"))
        {
            return Operator.MULTIPLY;
        }
        else if (operator.equals("/"))
        {
            return Operator.DIVIDE;
        }
        else if (operator.equals("%"))
        {
            return Operator.MODULUS;
        }
        else if (operator.equals("&"))
        {
            return Operator.BitwiseAND;
        }
        
        throw ErrorFactory.create("Function", ErrorFactory.create("Invalid expression syntax {0}.", new Object[]{operator}), new Object[0]);
    }
    
    @Override
    public boolean acceptsNullArgs()
    {
        return true;
    }
    
    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception
    {
        validateArgs(args);
        
        if (args.length == 3)
        {
            // A null operator argument is turned into an empty string, so it fails with the syntax
            // error rather than a NullPointerException.
            Operator op = parseOperator(args[0] != null ? args[0] + "" : "");
            
            TypedValue left;
            
            if (isNull(args[1]))
            {
                left = new TypedValue(DataType.NULL, null);
            }
            else
            {
                left = ValueConverter2.convert(args[1]);
            }
            
            TypedValue right;
            
            if (isNull(args[2]))
            {
                right = new TypedValue(DataType.NULL, null);
            }
            else
            {
                right = ValueConverter2.convert(args[2]);
            }

            TypedValue result = Arithmetic.calculate(op, left, right);
            // A NULL-typed result is returned as Java null, not as a TypedValue.
            if (result.getType() == DataType.NULL)
            {
                return null;
            }
            
            return result.getValue();
        }
        else if (args[0] instanceof String)
        {
            String expression = (String)args[0];
        
            if (StringUtil.isEmpty(expression))
            {
                // An empty expression is returned as it is, without parsing.
                return expression;
            }
            
            try
            {
                return ExprParser.parse(expression).evaluate(null);
            }
            catch (ParseException ex)
            {
                String message = "";

                // The message points at the error: the quoted expression, then position minus one
                // spaces, then a caret, so position 3 puts two spaces before the ^. A position of
                // 0 or less leaves the message empty.
                if (ex.getPosition() > 0)
                {
                    message += StringUtil.QUOTE + expression + StringUtil.QUOTE;
                    
                    for (int i=0; i<ex.getPosition() - 1; i++)
                    {
                        message += " ";
                    }
                    
                    message += "^";
                }
                
                throw ErrorFactory.create("Function", ErrorFactory.create("Invalid expression syntax {0}.", new Object[]{message}), new Object[0]);
            }
        }
        
        return args[0];
    }

    @Override
    public ExprArgument compile(ExprArgument[] args) throws Exception
    {
        int type = -99;
        
        // The type is predicted only for three arguments whose operator is a constant value;
        // otherwise it stays -99 unless the single-argument case below applies.
        if (args.length == 3 && args[0].getValue() != null)
        {
            Operator op;

            try
            {
                op = parseOperator(args[0].getValue().evaluate(null));
            }
            catch(Exception e)
            {
                // Operator errors at compile time are rewrapped as ParseException2 carrying only
                // the message text.
                throw new ParseException2("", StringUtil.getMessage(e));
            }
            
            if (op == Operator.CONCAT)
            {
                type = DataType.STRING;
            }
            else if (op == Operator.PLUS)
            {
                // Plus yields STRING when either operand is a constant string or a function typed
                // STRING, so 'a' + 1 compiles as STRING; otherwise plus, and every operator other
                // than concat, yields NUMBER.
                if ((args[1].getValue() != null && args[1].getValue().getType() == DataType.STRING) ||
                    (args[2].getValue() != null && args[2].getValue().getType() == DataType.STRING))
                {
                    type = DataType.STRING;
                }
                else if (args[1].getFunction() != null && args[1].getFunction().getType() == DataType.STRING)
                {
                    type = DataType.STRING;
                }
                else if (args[2].getFunction() != null && args[2].getFunction().getType() == DataType.STRING)
                {
                    type = DataType.STRING;
                }
                else
                {
                    type = DataType.NUMBER;
                }
            }
            else
            {
                type = DataType.NUMBER;
            }
        }
        else if (args.length == 1 && args[0].getFunction() != null)
        {
            type = args[0].getFunction().getType();
        }
        
        ExprInfo info = new ExprInfo(
            -1,
            "",
            "",
            "",
            "",
            this.getName(),
            this.getName(),
            type,
            0,
            0,
            0,
            0,
            false,
            false,
            false,
            true,
            true,
            false,
            false,
            null,
            null,
            null);
        
        return new ExprResult(info, null);    
    }        
}
