/*
 * Turns a parsed SELECT into a SOQL query string, picks a query step (standard, query-more, bulk
 * v1 or bulk v2) and runs it, then post-processes each request it is handed. executeQuery resolves
 * the table name, detects joins and aggregation, and either builds the WHERE, GROUP BY, HAVING,
 * ORDER BY, LIMIT and OFFSET clauses or appends a SOQL option verbatim. It stores the query and
 * related settings in options before running the step. isJoin, eventRelation and originalTableName
 * are set in executeQuery and read by postProcess, so executeQuery must run first. Step errors are
 * checked for known required-filter messages before being rethrown or ignored.
 */
package RalveLin;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class SoqlQueryExtractor extends QueryExtractorBase implements Identifiable, StepBase {
	private boolean isJoin = false;
	private boolean hasAggregation = false;
	/**
	 * Stays true only when a generated query has no WHERE, ORDER BY, LIMIT or OFFSET; a bulk v1
	 * step receives it as bulkQuerySupportsChunking.
	 */
	private boolean unfiltered = true;
	private boolean isP2cInnerJoin = false;
	private boolean isC2pInnerJoin = false;
	private Schema eventRelation = null;
	/**
	 * Built on the first postProcess call that needs name mapping, then reused for later calls.
	 */
	private HashMap fieldMap;
	private String originalTableName;
	
	@Override
	public String getDescription() {
		return "";
	}
	
	@Override
	public void executeQuery(Context ctx) throws ParseException2 {
		prepare(ctx);
		// Rejected before any query work; only table targets are accepted.
		if (statement.getType() == StatementType.CREATEVIEW || statement.getType() == StatementType.ALTERVIEW) throw ErrorFactory.create("300", "Only Tables can be used as DDL targets.", new Object[0]);
		String soql = ctx.getOption("SOQL");
		if (statement != null) {
			// A SOQL option on the target definition overrides the one from the context.
			if (!StringUtil.isNullOrEmpty(SchemaHelper.getOption(statement.getTarget().getDefinition(), "SOQL"))) {
				soql = SchemaHelper.getOption(statement.getTarget().getDefinition(), "SOQL");
			}
		}
		String fromClause = statement.getSelect().getTableName();
		boolean isBulk = StringUtil.toBoolean(settings.getProperty("usebulkapi"), false);
		// Bulk v1 and v2 exclude each other: usebulkapi=true with BulkAPIVersion=V2 gives isBulkV2
		// true, and the next line clears isBulk, so isBulk means v1 only.
		boolean isBulkV2 = isBulk && StringUtil.equalsIgnoreCase(settings.getProperty("BulkAPIVersion"), "v2");
		isBulk = isBulk && (!isBulkV2);
		boolean supportsEnhancedSQL = StringUtil.toBoolean(settings.getProperty("SupportEnhancedSQL"), true);
		if (ctx.getOption("OriginalTableName") != null) {
			fromClause = ctx.getOption("OriginalTableName");
			// With mapCustomNames a trailing "__c" is cut, so "Invoice__c" becomes "Invoice";
			// resolveTableName maps it back further down.
			if (mapCustomNames && fromClause.toLowerCase().endsWith("__c")) fromClause = fromClause.substring(0, fromClause.length() - 3);
			originalTableName = fromClause;
			queryBuilder.setTableName(fromClause);
		}
		eventRelation = findEventRelation();
		if (eventRelation != null) {
			// IsAllDayEvent is added to the select list so postProcess can read it; if the event
			// schema lacks it, eventRelation is cleared and no date trimming happens.
			if (SchemaHelper.getAttributes(ctx, "event").indexOf("IsAllDayEvent", null) > -1) {
				queryBuilder.getSelectColumns().getItems().add(new ColumnDefinition(eventRelation, "IsAllDayEvent"));
			} else {
				eventRelation = null;
			}
		}
		if (isBulk) {
			// A bulk job saved in the state store is resumed instead of issuing a new query; if it
			// has stopped running, nothing further is done.
			BulkIterator cursor = (BulkIterator)((StateStore)ctx.getObject("statestore")).get("bulkiterator");
			int timeout = ((RsbConnectionSettings)settings).getInt("BulkQueryTimeout", 25);
			if (cursor != null && cursor.job != null) {
				if (cursor.job.isRunning()) {
					continueBulkQuery(ctx, cursor, output, timeout);
				}
				return;
			}
		}
		isJoin = hasJoins();
		if (isJoin) {
			isP2cInnerJoin = queryBuilder.isParentToChildInnerJoin();
			isC2pInnerJoin = queryBuilder.isChildToParentInnerJoin();
		}
		queryBuilder.setAlwaysConvertCurrency(StringUtil.toBoolean(settings.getProperty("AlwaysConvertCurrency"), false));
		String selectList = queryBuilder.buildSelectList();
		String aliasMap = queryBuilder.buildAliasMap();
		if (isJoin) {
			options.set("IsJoin", "true");
			options.set("IsP2cInnerJoin", isP2cInnerJoin + "");
			options.set("IsC2pInnerJoin", isC2pInnerJoin + "");
			String joinClause = queryBuilder.buildJoinTables();
			options.set("JoinTables", joinClause);
			fromClause = queryBuilder.buildFromClause(fromClause);
			((RsbConnectionSettings)settings).log("Parsing State: JoinRelations='" + joinClause + "'AliasMap='" + aliasMap + "'IsP2cInnerJoin='" + isP2cInnerJoin + "'IsC2pInnerJoin='" + isC2pInnerJoin + "'", 4);
		} else {
			((RsbConnectionSettings)settings).log("Parsing State: AliasMap='" + aliasMap + "'", 4);
			options.set("IsJoin", "false");
		}
		String scope = settings.getProperty("FilterScope");
		// Keeps the name before resolution; the attribute lookup further down uses it.
		String tableName = fromClause;
		fromClause = resolveTableName(mapCustomNames || mapInternalNames, settings, fromClause);
		String baseQuery = "SELECT " + selectList + " FROM " + fromClause;
		String query;
		// Without a SOQL option each clause is built from the statement; with one, its text is
		// appended after FROM and any USING SCOPE.
		if (soql == null || soql.equals("")) {
			String where = queryBuilder.buildWhere();
			String orderBy = queryBuilder.buildOrderBy();
			String groupBy = queryBuilder.buildGroupBy();
			String having = queryBuilder.buildHaving();
			String limit = getLimit();
			String offset = getOffset();
			// USING SCOPE must precede WHERE, so it is appended to the base query first.
			query = appendUsingScope(baseQuery, queryBuilder.getUsingScope(), scope);
			if (where != null && !where.equals("")) query = query + " WHERE " + where;
			if (groupBy != null && !groupBy.equals("")) query = query + " GROUP BY " + groupBy;
			if (having != null && !having.equals("")) query = query + " HAVING " + having;
			if (orderBy != null && !orderBy.equals("")) query = query + " ORDER BY " + orderBy;
			boolean hasFunction = false;
			String queryUpper = query.toUpperCase();
			// Scans the upper-cased query for any function name followed by "(". CONVERTCURRENCY
			// and TOLABEL are skipped, so they alone never mark the query as aggregated.
			for(String function : SoqlFunctions.NAMES) {
				if(function.equals("CONVERTCURRENCY") || function.equals("TOLABEL")) {
					continue;
				}
				else if(queryUpper.contains(function + "(")) {
					hasFunction = true;
					break;
				}
			}
			hasAggregation = !StringUtil.isNullOrEmpty(groupBy + having) || hasFunction;
			//the limit is only applied when there are no aggregate functions or when there is a GROUP BY
			if ( (!StringUtil.isNullOrEmpty(limit)) && ( (!hasFunction) || (!StringUtil.isNullOrEmpty(groupBy) ) )  ) query = query + " LIMIT " + limit;
			// A non-numeric or zero offset converts to 0 and is omitted.
			if (StringUtil.toInt(offset, 0) != 0) query = query + " OFFSET " + offset;
			unfiltered = StringUtil.isNullOrEmpty(where + orderBy + limit + offset);	
		} else {
			query = appendUsingScope(baseQuery, null, scope) + " " + soql;
		}
		// Every step receives a batch size of 2000.
		options.set("batchsize", "2000");
		options.set("query", query);
		if (!StringUtil.isNullOrEmpty(aliasMap)) {
			options.set("aliasmapping", aliasMap);
		}
		AttributeList attributes = SchemaHelper.getAttributes(ctx, tableName);
		// XML compound field names are always copied; plain compound names follow only when
		// includeCompoundFields is set.
		copyAggregatedFields(attributes, options, "xmlcompoundfieldname", "xmlaggregatedfields");
		if (includeCompoundFields) {
			copyAggregatedFields(attributes, options, "compoundfieldname", "aggregatedfields");
		}
		if (isBulk || isBulkV2) {
			//any base64 field switches off the bulk query
			if (!isJoin && !hasAggregation ) {
				for (Column column : statement.getSelect().getColumns()) {
					if (column instanceof ColumnDefinition) {
						int idx = attributes.indexOf(column.getName(),column.getTableAlias());
						if (idx > -1) {
							Attribute attr = attributes.get(idx);
							if (StringUtil.equalsIgnoreCase(attr.getProperty("int_DSType"), "xsd:base64Binary")) {
								isBulk = false;
								isBulkV2 = false;
								break;
							}
						}
					}
				}
			}
		}
		
		StepBase step;
		// Joins and aggregation force the standard path even when bulk is enabled; a rows@next
		// value switches it to QueryMoreStep with that value as the query locator.
		if ((!isBulk && !isBulkV2) || isJoin || hasAggregation) {
			step = new QueryStep();
			if (ctx.getOption("rows@next") != null) {
				options.set("querylocator", ctx.getOption("rows@next"));
				step = new QueryMoreStep();
			}
		} else if (isBulk) {
			options.set("chunksize", settings.getProperty("ChunkSize"));
			options.set("rows@next", ctx.getOption("rows@next"));
			options.set("objectname", fromClause);
			options.set("bulkQuerySupportsChunking", unfiltered + "");
			// Bulk v1 results need internal names mapped too, so internal=name pairs are appended
			// to the alias map.
			if (mapCustomNames) { //rename fields for aliasmapping.
				options.set("aliasmapping", buildInternalMapping(aliasMap, queryBuilder.getTables(), settings));
			}
			step = new BulkQueryStep();
		} else {
			options.set("rows@next", ctx.getOption("rows@next"));
			step = new BulkV2QueryStep();
		}
		
		try {
			runStep(step, ctx, options, this);
		} catch (ParseException2 e) {
			String errorMessage = StringUtil.getMessage(e);
			// Throws RequiredFilterException for recognised messages; for anything else it returns
			// and the checks below decide.
			throwQueryError(errorMessage);
			//with enhanced SQL, invalid id field errors are ignored
			if(supportsEnhancedSQL) {
				String lowerMessage = errorMessage.toLowerCase();
				if(lowerMessage.contains("invalid id field:") || lowerMessage.contains("invalid_id_field")) {
					// Invalid id field errors end the call without rethrowing when enhanced SQL is
					// on.
					return;
				}
			}
			throw e; 
		}
	}

	@Override
	public void postProcess(Request req) throws ParseException2 {
		// Result column keys are renamed once from internal names to attribute names; with an
		// original table name only that table's attributes are used.
		if ((mapCustomNames || mapInternalNames) && fieldMap == null) {
			fieldMap = req.getColumnIndexes();
			if (StringUtil.isNullOrEmpty(originalTableName)) {
				for (Schema table : queryBuilder.getTables()) {
					renameMapKeys(fieldMap, SchemaHelper.getTableAttributes(settings, table.getName()), "internal", isJoin, table.getAlias());
				}
			} else {
				renameMapKeys(fieldMap, SchemaHelper.getTableAttributes(settings, originalTableName), "internal", isJoin, originalTableName);
			}
		}
		if (eventRelation != null) {
			//for all day events, keep only the date portion of the values.
			if ("true".equals(req.get("IsAllDayEvent"))) {
				convertDateTimeField(req, "StartDateTime");
				convertDateTimeField(req, "EndDateTime");
			} else if ("true".equals(req.get(eventRelation.getAlias() + ".IsAllDayEvent"))) {
				convertDateTimeField(req, eventRelation.getAlias() + ".StartDateTime");
				convertDateTimeField(req, eventRelation.getAlias() + ".EndDateTime");
			}
		}
		// Paging options are reset after every processed request.
		pagingOptions.reset();
	}
	
	private static String appendUsingScope(String query, String usingScope, String filterScope) {
		// A scope from the query wins over the FilterScope setting.
		String scope = StringUtil.firstNonEmpty(usingScope, filterScope);
		if (!StringUtil.isNullOrEmpty(scope)) {
			query += " USING SCOPE " + scope;
		}
		return query;
	}
	
	private static void convertDateTimeField(Request req, String currField) throws ParseException2 {
		String currValue = req.get(currField);
		if (!StringUtil.isNullOrEmpty(currValue)) {
			// Keeps only the text before 'T' and reparses it as yyyy-MM-dd, so the time part of
			// the value is dropped.
			req.set(currField, DateTimeValue.parse(currValue.substring(0, currValue.indexOf('T')), "yyyy-MM-dd", false).toString());
		}
	}
		
	/**
	 * Builds "alias;internal=name;..." from aliasMap plus every attribute whose internal name
	 * differs from its name, then drops the final ';'. For aliasMap "a=b" and an attribute XY with
	 * internal "X_y" the result is "a=b;X_y=XY"; with nothing at all it is "".
	 */
	private static String buildInternalMapping(String aliasMap, ColumnList<Schema> tables, ConnectionSettings settings) throws ParseException2 {
		StringBuilder aliasBuilder = new StringBuilder(aliasMap);
		if (aliasBuilder.length() > 0 && aliasBuilder.charAt(aliasBuilder.length() - 1) != ';') aliasBuilder.append(';');
		AttributeList attributes;
		for (Schema table : tables) {
			attributes = SchemaHelper.getTableAttributes(settings, table.getName());
			for (Attribute attr : attributes.getAll()) {
				if (!StringUtil.isNullOrEmpty(attr.getProperty("internal")) && !StringUtil.equalsIgnoreCase(attr.getName(), attr.getProperty("internal"))) aliasBuilder.append(attr.getProperty("internal")).append("=").append(attr.getName()).append(";");
			}
		}
		return aliasBuilder.length() > 0 ? aliasBuilder.substring(0, aliasBuilder.length() - 1) : "";
	}
		
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void copyAggregatedFields(AttributeList attributes, Request req, String groupingName, String optionName) throws ParseException2 {
		StringBuilder values = new StringBuilder();
		// The map's keys act as a set, so each compound name is written once; every entry ends in
		// ';', giving e.g. "A;B;".
		HashMap dedupMap = new HashMap();
		Object blank = new Object();
		for (Attribute attr : attributes.getAll()) {
			if (!StringUtil.isNullOrEmpty(attr.getProperty(groupingName))) dedupMap.put(attr.getProperty(groupingName), blank); //hack to dedup aggregated fields
		}
		if (dedupMap.size() > 0) {
			Enumeration iter = StringUtil.keys(dedupMap);
			while (iter.hasMoreElements()) {
				String item = (String)iter.nextElement();
				values.append(item).append(";");
			}
			req.set(optionName, values.toString());
		}
	}

	private Schema findEventRelation() { //get the relation for event in case it is used elsewhere in query
		SelectStatement selectElement = statement.getSelect();
		// The main table is checked before the joins; the first join on event wins.
		if (StringUtil.equalsIgnoreCase(selectElement.getTableName(), "event")) return selectElement.getTable();
		else {
			Iterator joins = selectElement.getJoins().iterator();
			while (joins.hasNext()) {
				TableJoin join = (TableJoin)joins.next();
				if (StringUtil.equalsIgnoreCase(join.getTable().getName(), "event")) return join.getTable();
			}
		}
		return null;
	}

	/**
	 * For each attribute with an optionName value, '/' becomes '_' and the key is lowercased,
	 * prefixed with the table on joins: "Acct/Name" looks up "acct_name". A found index is moved
	 * to the lowercased attribute name. When that name is already taken, the internal key stays
	 * and the name is written after the loop, overwriting the earlier index.
	 */
	public static void renameMapKeys(HashMap fieldMap, AttributeList attributes, String optionName, boolean isJoin, String tableName) {
		Hashtable tempTable = new Hashtable();
		for (Attribute attr : attributes.getAll()) {
			String fieldName = attr.getName().toLowerCase();
			String internal = (isJoin ? tableName + "." : "") + StringUtil.replace(attr.getProperty(optionName), "/", "_");
			if (!StringUtil.isNullOrEmpty(internal)) {
				internal = internal.toLowerCase();
				if (fieldMap.containsKey(internal)) {
					Integer val = (Integer)fieldMap.get(internal);
					String name = (isJoin ? StringUtil.normalizeName(tableName) + "." : "") + fieldName;
					if (!fieldMap.containsKey(name)) { //name not used
						fieldMap.remove(internal);
						fieldMap.put(name, val);
					} else tempTable.put(name, val); //stored and put into the map after the loop
				}
			}
		}
		Enumeration iter = tempTable.keys();
		while (iter.hasMoreElements()) {
			String currKey = (String)iter.nextElement();
			fieldMap.put(currKey, tempTable.get(currKey));
		}
	}
	private void throwQueryError(String s) throws ParseException2 {
		int malformed = s.indexOf("[sf:MALFORMED_QUERY]");
		int selectUnsupported = s.indexOf("[sf:EXTERNAL_OBJECT_UNSUPPORTED_EXCEPTION]");
		if (malformed >= 0) {
			int where = s.indexOf("column is required");
			if (where >= 0) {
				s = s.substring(where);
				// Takes the comma list between the first brackets after "column is required", so
				// "[A,B]" gives {"A","B"}.
				s = s.substring(s.indexOf("[")+1, s.indexOf("]"));
				throw new RequiredFilterException("500", StringUtil.split(s, ","));
			} else if (StringUtil.contains(s, "Implementation restriction: When querying the Vote object, you must filter using the following syntax", true)) {
				throw new RequiredFilterException("500", new String[]{"ParentId", "ParentType", "Id"});
			}
		} else if (selectUnsupported >= 0) {
			int where = s.indexOf("Where clauses should contain");
			if (where >= 0) {
				// 29 skips "Where clauses should contain" (28 characters) and the space after it;
				// the last two characters are cut off.
				s = s.substring(where+29,s.length()-2);
				throw new RequiredFilterException("500", StringUtil.split(s, ","));
			} else {
				where = s.indexOf("The WHERE clause must contain a ");
				if (where >= 0) {
					// 32 is the length of "The WHERE clause must contain a "; the field list ends
					// where "field expression" begins.
					s = s.substring(where+32,s.indexOf("field expression"));
					throw new RequiredFilterException("500", StringUtil.split(s, ","));
				}
			}
		}
	}
}
