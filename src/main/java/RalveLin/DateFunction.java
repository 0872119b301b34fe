/*
 * Implements a one-argument DATE function. It takes a date-time value, converting any other input
 * through ValueConverter, and returns a new DateTimeValue that keeps only the year, month and day.
 */
package RalveLin;

public class DateFunction extends FunctionBase2 {
    public DateFunction() {
        super("DATE", java.sql.Types.DATE, 1, 1);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] arguments) throws Exception {
        validateArgs(arguments);

        DateTimeValue dateTime;

        if (arguments[0] instanceof DateTimeValue) {
            dateTime = (DateTimeValue) arguments[0];
        } else {
            dateTime = ValueConverter.convert(arguments[0], new DateTimeValue());
        }
        return new DateTimeValue(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
    }
}
