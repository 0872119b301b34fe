package RalveLin;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base of the extractors that run a SQL SELECT (the context's "query" input) on the server.
 * prepare parses it with the rewrite rules on, takes the settings' name options and starts the
 * SOQL builder; runStep runs a query step whose rows go to the context, each through postProcess.
 * After a step, the context's rows@next option holds the locator of the next page, or is removed.
 */
public abstract class QueryExtractorBase implements StepBase {
	private static final Pattern USING_SCOPE = Pattern.compile("\\s+USING\\s+SCOPE\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

	protected Statement statement;
	protected ConnectionSettings settings;
	protected SoqlBuilder queryBuilder;
	/** The step's inputs. */
	protected Request options;
	protected Request output;
	/** StripCustomSuffix: custom names without __c. */
	protected boolean mapCustomNames;
	/** UseDisplayNames: the fields' labels as names. */
	protected boolean mapInternalNames;
	/** AggregateCompoundFields. */
	protected boolean includeCompoundFields;
	/** What a step tells of the next page; cleared after each row. */
	protected Request pagingOptions = new Request();

	public abstract String getDescription();

	public abstract void executeQuery(Context ctx) throws ParseException2;

	/** Called for each row a step commits, before the caller sees it. */
	public abstract void postProcess(Request req) throws ParseException2;

	@Override
	public void execute(Context context) throws ParseException2 {
		executeQuery(context);
	}

	protected void prepare(Context ctx) throws ParseException2 {
		settings = ctx.getSettings();
		options = new Request();
		output = ctx.getOutput();
		boolean[] names = MetadataLoader.nameOptions(settings);
		mapInternalNames = names[0];
		mapCustomNames = names[1];
		includeCompoundFields = names[2];
		// SQL has no USING SCOPE clause, so it is taken out before parsing and kept for the SOQL.
		String sql = ctx.getParameter("query");
		Matcher scope = USING_SCOPE.matcher(sql);
		String usingScope = null;
		if (scope.find()) {
			usingScope = scope.group(1);
			sql = sql.substring(0, scope.start()) + sql.substring(scope.end());
		}
		statement = Statement.prepare(sql, new RewriteContext(), new ArrayList<Exception>());
		Schema target = statement.getTarget();
		if (target != null) {
			target.setDefinition((TableDefinition)((StateStore)ctx.getObject("statestore")).get("table:" + target.getName().toLowerCase()));
		}
		queryBuilder = new SoqlBuilder(ctx, statement.getSelect());
		queryBuilder.setUsingScope(usingScope);
	}

	protected boolean hasJoins() {
		return !statement.getSelect().getJoins().isEmpty();
	}

	protected String getLimit() {
		return StringUtil.defaultString(statement.getSelect().getLimit(), "");
	}

	protected String getOffset() {
		return StringUtil.defaultString(statement.getSelect().getOffset(), "");
	}

	/** With mapNames, a label or a name without __c becomes the object's API name. */
	protected String resolveTableName(boolean mapNames, ConnectionSettings settings, String table) throws ParseException2 {
		if (!mapNames) return table;
		TableEntry entry = TableLookup.find(new Context(settings, new Request()), table, true);
		return entry != null && entry.get("internal") != null ? entry.get("internal") : table;
	}

	/**
	 * Runs the step with the options as its inputs; its rows go to ctx through the extractor. A
	 * Bulk API job the step left in the state store is kept there as the "bulkiterator" cursor.
	 */
	protected void runStep(StepBase step, Context ctx, Request options, QueryExtractorBase extractor) throws ParseException2 {
		pagingOptions.reset();
		step.execute(new Context(ctx, options, pagingOptions, extractor));
		ctx.getOptions().set("rows@next", pagingOptions.get("rows@next"));
		StateStore store = (StateStore)ctx.getObject("statestore");
		if (store.get("bulkpageitem") != null) {
			BulkIterator cursor = new BulkIterator();
			cursor.job = (BulkPage)store.get("bulkpageitem");
			cursor.options = options;
			store.put("bulkiterator", cursor);
		}
	}

	/** Reads on in the running Bulk API job with the inputs it was started with. */
	protected void continueBulkQuery(Context ctx, BulkIterator cursor, Request output, int timeout) throws ParseException2 {
		cursor.options.set("BulkQueryTimeout", String.valueOf(timeout));
		runStep(new BulkQueryStep(), ctx, cursor.options, this);
	}
}
