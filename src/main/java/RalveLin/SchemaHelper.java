package RalveLin;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A table's attributes, from the column metadata the server describes (ColumnMetadataLoader), each
 * with the column's properties (internal, int_DSType, compoundfieldname and the others); and the
 * options of a table's definition. Attributes are loaded once per connection settings and table.
 */
public class SchemaHelper {
	private static final Map<ConnectionSettings, Map<String, AttributeList>> cache = new WeakHashMap<ConnectionSettings, Map<String, AttributeList>>();

	public static AttributeList getAttributes(Context ctx, String table) throws ParseException2 {
		return getTableAttributes(ctx.getSettings(), table);
	}

	public static AttributeList getTableAttributes(ConnectionSettings settings, String table) throws ParseException2 {
		Map<String, AttributeList> tables;
		synchronized (cache) {
			tables = cache.computeIfAbsent(settings, k -> new HashMap<String, AttributeList>());
		}
		AttributeList list = tables.get(table.toLowerCase());
		if (list != null) return list;
		Request input = new Request();
		input.set("tableName", table);
		Context metadata = new Context(settings, input);
		new ColumnMetadataLoader().loadColumns(metadata);
		list = new AttributeList();
		for (Request column : metadata.getColumns()) {
			Attribute attr = new Attribute(column.get("ColumnName"), sqlType(column.get("DataTypeName")), "true".equals(column.get("isnullable")));
			for (String name : column.names()) attr.setProperty(name, column.get(name));
			list.getAll().add(attr);
		}
		tables.put(table.toLowerCase(), list);
		return list;
	}

	/** The option of the table's definition, or null without a definition. */
	public static String getOption(TableDefinition table, String name) {
		return table == null ? null : table.getOptions().get(name);
	}

	private static int sqlType(String dataTypeName) {
		switch (StringUtil.defaultString(dataTypeName, "string")) {
			case "int": return Types.INTEGER;
			case "double": return Types.DOUBLE;
			case "decimal": return Types.DECIMAL;
			case "boolean": return Types.BOOLEAN;
			case "date": return Types.DATE;
			case "datetime": return Types.TIMESTAMP;
			case "time": return Types.TIME;
			default: return Types.VARCHAR;
		}
	}
}
