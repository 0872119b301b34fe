package RalveLin;

/**
 * Returns the last day of the quarter for the passed in date.
 */
public class QuarterEndFunction extends BuiltinFunction {
    /**
     * Constructor
     */
    public QuarterEndFunction() {
        super("LDQUARTER", java.sql.Types.TIMESTAMP, 1, 2);
    }

    /**
     * Invokes the function.
     */
    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
        // LDQUARTER([date])
        validateArguments(args);

        DateTimeValue date = converter.toDateTime(args[0], DateTimeValue.now());
        int dateQuarter = 0;

        // optionally get corresponding quarter month
        if (args.length >= 2) {
            dateQuarter = converter.toInt(args[1], 0);
            // The second argument shifts by whole quarters, e.g. 1 adds 3 months and -1 subtracts
            // 3.
            date.addMonths(dateQuarter * 3);
        }

        // get last month for quarter
        int qEndMonth = 2 - ((date.getMonth() - 1) % QUARTER_DIVIDER);
        date.addMonths(qEndMonth);

        // calculate through correct constructor
        return new DateTimeValue(date.getYear(), date.getMonth(), date.getDaysInMonth());
    }

    private static final int QUARTER_DIVIDER = 3;
}
