package RalveLin;

/** The functions SOQL knows, in upper case: aggregates, date functions and the field wrappers. */
public class SoqlFunctions {
	public static final String[] NAMES = {"AVG", "COUNT", "COUNT_DISTINCT", "MIN", "MAX", "SUM", "CALENDAR_MONTH",
		"CALENDAR_QUARTER", "CALENDAR_YEAR", "DAY_IN_MONTH", "DAY_IN_WEEK", "DAY_IN_YEAR", "DAY_ONLY", "FISCAL_MONTH",
		"FISCAL_QUARTER", "FISCAL_YEAR", "HOUR_IN_DAY", "WEEK_IN_MONTH", "WEEK_IN_YEAR", "GROUPING", "FORMAT",
		"CONVERTTIMEZONE", "CONVERTCURRENCY", "TOLABEL"};
}
