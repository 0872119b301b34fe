package RalveLin;

/** An operation that runs against a Context: a query step, or an extractor that chooses one. */
public interface StepBase {
	void execute(Context context) throws ParseException2;
}
