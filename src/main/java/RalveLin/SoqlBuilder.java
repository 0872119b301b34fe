/*
 * Turns a parsed SELECT into the texts of SOQL clauses, with one build method for each clause or
 * join description. relations() works out the table list once, on the first call that needs it,
 * from each join's ON condition and the field metadata, and caches it. setTableName therefore
 * counts only if it is called before then. collect fills both the select list and the alias map,
 * so buildSelectList and buildAliasMap each run it again and discard the output they don't need.
 * Conditions, GROUP BY and ORDER BY are reparsed with JSqlParser and printed by SoqlDeParser,
 * which maps each column to its SOQL path.
 */
package RalveLin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;

/**
 * Builds the parts of a SOQL query from a parsed SELECT. Column names become the fields' internal
 * (API) names from the column metadata; a joined table becomes a relationship: child-to-parent
 * (main.Fk = parent.Id) as Relationship.Field, parent-to-child (child.Fk = main.Id) as a
 * (SELECT ... FROM Relationship) subquery. The alias map tells the query step the output name of
 * each result field: its SQL alias, or in joins the table alias and field, e.g. Account__r.Name=a.Name.
 */
public class SoqlBuilder {
	private final Context ctx;
	private final SelectStatement select;
	/**
	 * Name under which the main table's metadata is read; it starts as the statement's table name.
	 */
	private String tableName;
	private String usingScope;
	/**
	 * When true, currency fields of the main and child-to-parent tables are wrapped in
	 * convertCurrency(...) in the select list.
	 */
	private boolean alwaysConvertCurrency;
	/**
	 * Cache for relations(): null until the tables are worked out, and set back to null when a
	 * join has no relationship, so the next call starts over.
	 */
	private List<Relation> relations;

	/** A table of the query: the main one (relationship null) or a joined one. */
	private static class Relation {
		Schema table;
		String alias;
		/**
		 * Null only for the main table; for a join it is the path prefix or the subquery's FROM.
		 */
		String relationship;
		boolean parentToChild;
		boolean inner;
		AttributeList attributes;
		/**
		 * Fields of a parent-to-child table, gathered by collect for its subquery.
		 */
		final List<String> fields = new ArrayList<String>();
	}

	public SoqlBuilder(Context ctx, SelectStatement select) {
		this.ctx = ctx;
		this.select = select;
		this.tableName = select.getTableName();
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setUsingScope(String usingScope) {
		this.usingScope = usingScope;
	}

	public String getUsingScope() {
		return usingScope;
	}

	public void setAlwaysConvertCurrency(boolean alwaysConvertCurrency) {
		this.alwaysConvertCurrency = alwaysConvertCurrency;
	}

	public ColumnList<Column> getSelectColumns() {
		return select.getColumns();
	}

	/** The main table, then each joined one, with its alias (its name when it has none). */
	public ColumnList<Schema> getTables() throws ParseException2 {
		ColumnList<Schema> tables = new ColumnList<Schema>();
		for (Relation r : relations()) tables.getItems().add(new Schema(r.table.getName(), r.alias));
		return tables;
	}

	/**
	 * Only joined tables count here, because the main table has no relationship.
	 */
	public boolean isParentToChildInnerJoin() throws ParseException2 {
		for (Relation r : relations()) if (r.relationship != null && r.parentToChild && r.inner) return true;
		return false;
	}

	public boolean isChildToParentInnerJoin() throws ParseException2 {
		for (Relation r : relations()) if (r.relationship != null && !r.parentToChild && r.inner) return true;
		return false;
	}

	/** The joined tables' relationships, each as c2p:Name or p2c:Name, separated by ';'. */
	public String buildJoinTables() throws ParseException2 {
		List<String> names = new ArrayList<String>();
		// For example, a child-to-parent join through Account and a parent-to-child join through
		// Contacts give c2p:Account;p2c:Contacts, in join order.
		for (Relation r : relations()) if (r.relationship != null) names.add((r.parentToChild ? "p2c:" : "c2p:") + r.relationship);
		return String.join(";", names);
	}

	/** The object the query reads: the main table, which parent-to-child subqueries live in. */
	public String buildFromClause(String fromClause) {
		return fromClause;
	}

	public String buildSelectList() throws ParseException2 {
		List<String> items = new ArrayList<String>();
		Map<String, String> aliases = new LinkedHashMap<String, String>();
		// The alias map that collect fills is thrown away here; buildAliasMap runs collect again
		// to get it.
		collect(items, aliases);
		return String.join(", ", items);
	}

	/** result=output pairs separated by ';', for the fields whose output name differs. */
	public String buildAliasMap() throws ParseException2 {
		Map<String, String> aliases = new LinkedHashMap<String, String>();
		// The select items are thrown away. The LinkedHashMap keeps the aliases in select order.
		collect(new ArrayList<String>(), aliases);
		StringBuilder map = new StringBuilder();
		for (Map.Entry<String, String> e : aliases.entrySet()) {
			if (map.length() > 0) map.append(';');
			map.append(e.getKey()).append('=').append(e.getValue());
		}
		return map.toString();
	}

	public String buildWhere() throws ParseException2 {
		return condition(select.getWhere());
	}

	public String buildHaving() throws ParseException2 {
		return condition(select.getHaving());
	}

	public String buildGroupBy() throws ParseException2 {
		if (select.getGroupBy() == null) return "";
		List<String> items = new ArrayList<String>();
		// Prefixing SELECT lets the parser read the stored GROUP BY text as a list, so each
		// comma-separated item is printed on its own.
		for (SelectItem<?> item : parseSelect("SELECT " + select.getGroupBy()).getSelectItems()) items.add(soql(item.getExpression()));
		return String.join(", ", items);
	}

	public String buildOrderBy() throws ParseException2 {
		if (select.getOrderBy() == null) return "";
		List<String> items = new ArrayList<String>();
		// SELECT 1 ORDER BY wraps the stored text so that the parser yields order elements;
		// ASC/DESC and NULLS ordering are appended only when the SQL wrote them.
		for (OrderByElement o : parseSelect("SELECT 1 ORDER BY " + select.getOrderBy()).getOrderByElements()) {
			String item = soql(o.getExpression()) + (o.isAscDescPresent() ? (o.isAsc() ? " ASC" : " DESC") : "");
			if (o.getNullOrdering() != null) item += o.getNullOrdering() == OrderByElement.NullOrdering.NULLS_FIRST ? " NULLS FIRST" : " NULLS LAST";
			items.add(item);
		}
		return String.join(", ", items);
	}

	private void collect(List<String> items, Map<String, String> aliases) throws ParseException2 {
		List<Relation> rels = relations();
		// Clearing the lists stops a second collect (select list, then alias map) from adding the
		// same subquery fields twice.
		for (Relation r : rels) r.fields.clear();
		// With more than one table, unaliased fields still get an alias.field output name so that
		// the caller can tell the tables apart.
		boolean join = rels.size() > 1;
		// Numbers the unaliased function columns that SOQL names expr0, expr1, and so on, in
		// select order.
		int expr = 0;
		for (Column col : select.getColumns()) {
			// A computed column is printed whole through SoqlDeParser; its alias, if any, follows
			// the expression.
			if (col instanceof ComputedColumn) {
				Expression e = parse(col.getName());
				String text = soql(e);
				if (col.getAlias() != null) {
					items.add(text + " " + col.getAlias());
				} else {
					items.add(text);
					String function = ((ComputedColumn)col).getFunction();
					// Only functions other than TOLABEL, CONVERTCURRENCY and FORMAT advance the
					// counter. For example, COUNT(*) and then SUM(Amount) map expr0=COUNT(*) and
					// expr1=SUM(Amount).
					if (function != null && !function.equals("TOLABEL") && !function.equals("CONVERTCURRENCY") && !function.equals("FORMAT")) aliases.put("expr" + expr++, col.getName());
				}
				continue;
			}
			List<Relation> tables = new ArrayList<Relation>();
			// An unqualified * spans every table; a qualified * or a named column resolves to one
			// table, and to the main table when unqualified.
			if (col.getSchema() == null && "*".equals(col.getName())) tables.addAll(rels);
			else tables.add(relation(col.getTableAlias()));
			for (Relation r : tables) {
				List<String> names = new ArrayList<String>();
				if ("*".equals(col.getName())) {
					// * expands to every attribute in that table's metadata.
					for (Attribute a : r.attributes.getAll()) names.add(a.getName());
				} else {
					names.add(col.getName());
				}
				for (String name : names) {
					Attribute attr = r.attributes.find(name);
					String field = internal(r, name);
					// A child-to-parent field is reached by path: relationship Account and field
					// Name give Account.Name.
					String result = r.relationship == null ? field : r.relationship + "." + field;
					// A parent-to-child field goes only into that table's subquery, not into the
					// top-level list, but it still gets an alias entry.
					if (r.parentToChild) {
						r.fields.add(field);
					} else {
						// A field is converted only if its iscurrency property is the text true,
						// so a field missing from the metadata is never converted.
						boolean convert = alwaysConvertCurrency && attr != null && "true".equals(attr.getProperty("iscurrency"));
						items.add(convert ? "convertCurrency(" + result + ")" : result);
					}
					// An SQL alias wins over the join-derived name; with a single table and no
					// alias, no entry is added.
					if (col.getAlias() != null) aliases.put(result, col.getAlias());
					else if (join) aliases.put(result, r.alias + "." + field);
				}
			}
		}
		for (Relation r : rels) {
			// Subqueries follow all plain items, one for each parent-to-child table that gathered
			// fields, e.g. (SELECT Id, LastName FROM Contacts).
			if (r.parentToChild && !r.fields.isEmpty()) items.add("(SELECT " + String.join(", ", r.fields) + " FROM " + r.relationship + ")");
		}
	}

	/** The tables of the query, the joins worked out from their ON conditions and the metadata. */
	private List<Relation> relations() throws ParseException2 {
		// Later calls return the cached list without reading the metadata again.
		if (relations != null) return relations;
		List<Relation> rels = new ArrayList<Relation>();
		Relation main = new Relation();
		main.table = select.getTable();
		main.alias = main.table.getAlias() != null ? main.table.getAlias() : main.table.getName();
		// The metadata is read by tableName, which may differ from the parsed table's name after
		// setTableName.
		main.attributes = SchemaHelper.getAttributes(ctx, tableName);
		rels.add(main);
		relations = rels;
		for (TableJoin join : select.getJoins()) {
			Relation r = new Relation();
			r.table = join.getTable();
			r.alias = r.table.getAlias() != null ? r.table.getAlias() : r.table.getName();
			r.attributes = SchemaHelper.getAttributes(ctx, r.table.getName());
			// Any join type other than INNER, such as LEFT, is treated as outer.
			r.inner = "INNER".equals(join.getType());
			Expression on = join.getCondition() == null ? null : parse(join.getCondition());
			// Only an ON condition of two columns joined by a binary operator is read; any other
			// form leaves relationship null and fails below.
			if (on instanceof BinaryExpression && ((BinaryExpression)on).getLeftExpression() instanceof net.sf.jsqlparser.schema.Column
					&& ((BinaryExpression)on).getRightExpression() instanceof net.sf.jsqlparser.schema.Column) {
				net.sf.jsqlparser.schema.Column left = (net.sf.jsqlparser.schema.Column)((BinaryExpression)on).getLeftExpression();
				net.sf.jsqlparser.schema.Column right = (net.sf.jsqlparser.schema.Column)((BinaryExpression)on).getRightExpression();
				String prefix = left.getTable() == null ? null : left.getTable().getUnquotedName();
				// The side whose prefix names the joined table, by alias or by name, is the joined
				// column; otherwise the right side is taken. An unqualified left column therefore
				// counts as the main table's.
				boolean leftJoined = r.alias.equalsIgnoreCase(prefix) || r.table.getName().equalsIgnoreCase(prefix);
				net.sf.jsqlparser.schema.Column joined = leftJoined ? left : right, other = leftJoined ? right : left;
				String joinedField = internal(r, joined.getUnquotedColumnName());
				String mainField = internal(main, other.getUnquotedColumnName());
				// Joined side is Id, so the main table holds the foreign key (child-to-parent).
				// The name comes from that field's relationshipName property: main.AccountId =
				// a.Id uses the AccountId field's relationshipName.
				if (joinedField.equalsIgnoreCase("Id")) {
					Attribute fk = main.attributes.find(other.getUnquotedColumnName());
					r.relationship = fk == null ? null : StringUtil.defaultString(fk.getProperty("relationshipName"), null);
				} else if (mainField.equalsIgnoreCase("Id")) {
					r.parentToChild = true;
					r.relationship = childRelationship(main, r, joinedField);
				}
			}
			// A join where neither side is Id, or whose metadata has no match, fails here.
			// Clearing the cache stops the next call from returning the part-built list.
			if (StringUtil.isNullOrEmpty(r.relationship)) {
				relations = null;
				throw ErrorFactory.create("300", "No relationship joins {0} to {1}.", new Object[] {r.table.getName(), tableName});
			}
			rels.add(r);
		}
		return rels;
	}

	/** The child relationship of the main table's Id that the child's field refers from. */
	private String childRelationship(Relation main, Relation child, String childField) {
		// The Id attribute's childtables, childtableRelatedFields and relationshipnames are
		// parallel comma lists; entry i pairs a child table, its referring field and the
		// relationship name.
		Attribute id = main.attributes.find("Id");
		if (id == null || id.getProperty("childtables") == null) return null;
		String[] tables = StringUtil.split(id.getProperty("childtables"), ",");
		String[] fields = StringUtil.split(StringUtil.defaultString(id.getProperty("childtableRelatedFields"), ""), ",");
		String[] names = StringUtil.split(StringUtil.defaultString(id.getProperty("relationshipnames"), ""), ",");
		String childName = child.table.getName();
		// The search stops at the end of the shortest list, so entries past it are never matched.
		for (int i = 0; i < tables.length && i < fields.length && i < names.length; i++) {
			// A child named Invoice also matches the entry Invoice__c, so a custom object can be
			// joined without its suffix.
			boolean sameTable = tables[i].equalsIgnoreCase(childName) || tables[i].equalsIgnoreCase(childName + "__c");
			if (sameTable && fields[i].equalsIgnoreCase(childField)) return names[i];
		}
		return null;
	}

	private Relation relation(String tableAlias) throws ParseException2 {
		// This reads the cached field directly, so relations() must have run first; collect and
		// soql() call it beforehand.
		List<Relation> rels = relations;
		if (tableAlias == null) return rels.get(0);
		// Aliases are tried before table names, so an alias that equals another table's name takes
		// precedence.
		for (Relation r : rels) if (tableAlias.equalsIgnoreCase(r.alias)) return r;
		for (Relation r : rels) if (tableAlias.equalsIgnoreCase(r.table.getName())) return r;
		throw ErrorFactory.create("300", "Unknown table {0}.", new Object[] {tableAlias});
	}

	/** The field's internal name from the metadata, or the name as given. */
	private static String internal(Relation r, String name) {
		Attribute a = r.attributes.find(name);
		// For example, a field Foo with no metadata, or with an empty internal property, stays
		// Foo.
		return a == null || StringUtil.isNullOrEmpty(a.getProperty("internal")) ? name : a.getProperty("internal");
	}

	private String condition(String text) throws ParseException2 {
		return text == null ? "" : soql(parse(text));
	}

	private String soql(Expression e) throws ParseException2 {
		// Works out the relations before the deparser resolves columns through relation().
		relations();
		SoqlDeParser deParser = new SoqlDeParser();
		e.accept(deParser, null);
		return deParser.getBuilder().toString();
	}

	private static Expression parse(String text) throws ParseException2 {
		try {
			return CCJSqlParserUtil.parseCondExpression(text);
		} catch (JSQLParserException e) {
			throw new ParseException2("300", "SQL syntax error: " + text, e);
		}
	}

	private static PlainSelect parseSelect(String text) throws ParseException2 {
		try {
			return (PlainSelect)CCJSqlParserUtil.parse(text);
		} catch (JSQLParserException e) {
			throw new ParseException2("300", "SQL syntax error: " + text, e);
		}
	}

	/** Prints an expression in SOQL: fields by path, IS [NOT] NULL as = null / != null, COUNT(*) as COUNT(Id). */
	private class SoqlDeParser extends ExpressionDeParser {
		@Override
		public <S> StringBuilder visit(net.sf.jsqlparser.schema.Column column, S context) {
			String name = column.getUnquotedColumnName();
			// An unqualified true, false or null parses as a column and is printed as written.
			if (column.getTable() == null && (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false") || name.equalsIgnoreCase("null"))) {
				return builder.append(name);
			}
			try {
				Relation r = relation(column.getTable() == null ? null : column.getTable().getUnquotedName());
				String field = internal(r, name);
				// Fields of the main and parent-to-child tables print bare; child-to-parent fields
				// get the relationship prefix, e.g. Account.Name.
				return builder.append(r.relationship == null || r.parentToChild ? field : r.relationship + "." + field);
			} catch (ParseException2 e) {
				// An unknown table qualifier does not stop the printing; the column is written as
				// it appeared.
				return builder.append(column.getFullyQualifiedName());
			}
		}

		@Override
		public <S> StringBuilder visit(IsNullExpression e, S context) {
			e.getLeftExpression().accept(this, context);
			return builder.append(e.isNot() ? " != null" : " = null");
		}

		@Override
		public <S> StringBuilder visit(NotEqualsTo e, S context) {
			// Both <> and != are printed as !=.
			e.getLeftExpression().accept(this, context);
			builder.append(" != ");
			return e.getRightExpression().accept(this, context);
		}

		@Override
		public <S> StringBuilder visit(Function f, S context) {
			// Any all-columns function is rewritten with Id, so COUNT(*) becomes COUNT(Id).
			if (f.isAllColumns()) return builder.append(f.getName()).append("(Id)");
			return super.visit(f, context);
		}
	}
}
