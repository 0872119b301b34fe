package RalveLin;

/** The server refused a query that lacks a filter on one of the required columns. */
public class RequiredFilterException extends ParseException2 {
	private final String[] columns;

	public RequiredFilterException(String code, String[] columns) {
		super(code, "The query must filter on: " + String.join(", ", columns) + ".");
		this.columns = columns;
	}

	public String[] getColumns() {
		return columns;
	}
}
