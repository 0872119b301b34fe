package RalveLin;

public class DateFunction extends FunctionBase2 {
    public DateFunction() {
        super("DATE", 91, 1, 1);
    }

    /**
     * Converts the single argument to a date-time if needed, then keeps only year, month and day,
     * dropping the time part.
     */
    @Override
    public Object evaluate(EvaluationContext context, Object[] arguments) throws Exception {
        validateArgs(arguments);

        DateTimeValue dateTime1;

        if (arguments[0] instanceof DateTimeValue) {
            dateTime1 = (DateTimeValue) arguments[0];
        } else {
            dateTime1 = ValueConverter.convert(arguments[0], new DateTimeValue());
        }
        return new DateTimeValue(dateTime1.getYear(), dateTime1.getMonth(), dateTime1.getDay());
    }
}
