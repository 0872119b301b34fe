// Part of the Salesforce stand-in (not the real service): the SOAP API's query and queryMore on the stand-in's records.
package RalveLin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the Salesforce stand-in (not the real service): the SOAP API's query and queryMore. The
 * SOQL is turned into SQL on the stand-in's records in its H2 database: a relationship path such
 * as Account__r.Name becomes a LEFT JOIN on the reference field that names the relationship; a
 * (SELECT ... FROM Children__r) subquery runs once a parent record, on the child object and field
 * the parent's Id field names (childtables, childtableRelatedFields, relationshipnames); = null is
 * IS NULL; text values become the SQL's parameters; convertCurrency and toLabel give the value itself; USING SCOPE is accepted. Results come
 * a page of pageSize records at a time, the rest kept under a query locator. An object whose data
 * has requiredFilter answers MALFORMED_QUERY unless the WHERE names one of those fields, and an Id
 * or reference field compared with text that is no record id answers invalid ID field.
 */
class SoqlEngine {
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String[] CLAUSES = {"SELECT", "FROM", "USING SCOPE", "WHERE", "GROUP BY", "HAVING", "ORDER BY", "LIMIT", "OFFSET"};
    private static final Pattern PATH = Pattern.compile("(?<![\\w.])([A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)*)(?![\\w(])");
    private static final Pattern ID_FILTER = Pattern.compile("([A-Za-z_][\\w.]*)\\s*(?:=|!=|IN\\s*\\()\\s*'([^']*)'", Pattern.CASE_INSENSITIVE);
    private static final String KEYWORDS = " AND OR NOT IN LIKE NULL TRUE FALSE ASC DESC NULLS FIRST LAST IS ";

    private final Map<String, Element> objects;
    private final Connection db;
    private final Map<String, List<String>> cursors = new ConcurrentHashMap<String, List<String>>();
    /** The most records one page of a query holds. */
    int pageSize = 2000;

    SoqlEngine(Map<String, Element> objects, Connection db) {
        this.objects = objects;
        this.db = db;
    }

    /** The inner XML of a query's result: its first page. */
    String query(String soql) throws SalesforceStandIn.Fault {
        List<String> records;
        try {
            records = run(soql, null, null);
        } catch (SQLException e) {
            throw new SalesforceStandIn.Fault("MALFORMED_QUERY", "MALFORMED_QUERY: " + e.getMessage());
        }
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 15);
        // Locators stay in this map for the life of the engine and are never removed, unlike
        // Salesforce, where a query locator expires after a period without use.
        cursors.put(id, records);
        return page(id, 0);
    }

    String queryMore(String locator) throws SalesforceStandIn.Fault {
        int dash = locator == null ? -1 : locator.lastIndexOf('-');
        if (dash < 0 || !cursors.containsKey(locator.substring(0, dash))) {
            throw new SalesforceStandIn.Fault("INVALID_QUERY_LOCATOR", "INVALID_QUERY_LOCATOR: invalid query locator");
        }
        return page(locator.substring(0, dash), Integer.parseInt(locator.substring(dash + 1)));
    }

    private String page(String id, int from) {
        List<String> records = cursors.get(id);
        int to = Math.min(records.size(), from + pageSize);
        boolean done = to >= records.size();
        StringBuilder out = new StringBuilder("<done>" + done + "</done>");
        out.append(done ? "<queryLocator xsi:nil=\"true\"/>" : "<queryLocator>" + id + "-" + to + "</queryLocator>");
        for (String record : records.subList(from, to)) {
            out.append(record);
        }
        return out.append("<size>").append(records.size()).append("</size>").toString();
    }

    /** Each record of the query as XML; a subquery (fk set) keeps to the children of parentId. */
    private List<String> run(String soql, String fk, String parentId) throws SQLException, SalesforceStandIn.Fault {
        Map<String, String> c = clauses(soql);
        String objectName = c.get("FROM").trim();
        Element object = objects.get(objectName.toLowerCase());
        if (object == null) {
            throw new SalesforceStandIn.Fault("INVALID_TYPE", "INVALID_TYPE: sObject type '" + objectName + "' is not supported.");
        }
        String where = c.get("WHERE");
        check(object, where);
        Query q = new Query(object);
        List<String> names = new ArrayList<String>();
        List<String[]> subqueries = new ArrayList<String[]>();
        StringBuilder select = new StringBuilder("t0.Id");
        int expr = 0;
        boolean aggregate = c.containsKey("GROUP BY");
        for (String item : split(c.get("SELECT"))) {
            if (item.startsWith("(")) {
                subqueries.add(child(object, item.substring(1, item.length() - 1)));
                continue;
            }
            Matcher aliased = Pattern.compile("(?s)(.*\\))\\s+(\\w+)").matcher(item);
            String expression = aliased.matches() ? aliased.group(1) : item;
            // format() is unwrapped like convertCurrency and toLabel, so it also gives the stored
            // value, unlike Salesforce, which formats numbers, dates and currency for the user's
            // locale.
            Matcher wrapped = Pattern.compile("(?i)(?:convertCurrency|toLabel|format)\\(\\s*([\\w.]+)\\s*\\)").matcher(expression);
            String name = aliased.matches() ? aliased.group(2) : wrapped.matches() ? wrapped.group(1)
                    : expression.matches("[\\w.]+") ? expression : "expr" + expr++;
            // A bare SELECT COUNT() here yields one AggregateResult record holding the count under
            // expr0, with size 1. Salesforce instead returns no records and puts the count in
            // size.
            aggregate |= expression.matches("(?is)(COUNT|COUNT_DISTINCT|SUM|AVG|MIN|MAX)\\s*\\(.*");
            names.add(name);
            select.append(", ").append(q.sql(expression));
        }
        if (aggregate) {
            select.replace(0, 5, "NULL");
        }
        StringBuilder sql = new StringBuilder(" FROM PUBLIC.").append(object.getAttribute("name")).append(" t0");
        StringBuilder tail = new StringBuilder();
        List<String> conditions = new ArrayList<String>();
        if (where != null) {
            conditions.add("(" + q.sql(where) + ")");
        }
        if (fk != null) {
            conditions.add("t0." + fk + " = ?");
            q.values.add(parentId);
        }
        if (!conditions.isEmpty()) {
            tail.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        for (String clause : new String[]{"GROUP BY", "HAVING", "ORDER BY"}) {
            if (c.containsKey(clause)) {
                tail.append(' ').append(clause).append(' ').append(q.sql(c.get(clause)));
            }
        }
        // LIMIT and OFFSET pass to the SQL with no range check, unlike Salesforce, which rejects
        // an OFFSET above 2000.
        for (String clause : new String[]{"LIMIT", "OFFSET"}) {
            if (c.containsKey(clause)) {
                tail.append(' ').append(clause).append(' ').append(Integer.parseInt(c.get(clause).trim()));
            }
        }
        for (Map.Entry<String, String> join : q.joins.entrySet()) {
            select.append(", ").append(join.getValue()).append(".Id");
        }
        List<String> records = new ArrayList<String>();
        try (PreparedStatement st = db.prepareStatement("SELECT " + select + sql + q.from + tail)) {
            for (int i = 0; i < q.values.size(); i++) {
                st.setString(i + 1, q.values.get(i));
            }
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                Map<String, Object> tree = new LinkedHashMap<String, Object>();
                for (int i = 0; i < names.size(); i++) {
                    put(tree, aggregate ? names.get(i).substring(names.get(i).lastIndexOf('.') + 1) : names.get(i), rs.getObject(i + 2), q, rs, names.size() + 2);
                }
                StringBuilder out = new StringBuilder("<records xsi:type=\"sf:").append(aggregate ? "AggregateResult" : "sObject").append("\">");
                if (!aggregate) {
                    out.append("<type>").append(object.getAttribute("name")).append("</type>");
                }
                render(tree, out);
                for (String[] sub : subqueries) {
                    List<String> children = run(sub[1], sub[2], rs.getString(1));
                    out.append('<').append(sub[0]);
                    if (children.isEmpty()) {
                        out.append(" xsi:nil=\"true\"/>");
                    } else {
                        // A child result always holds every child, with done true and no locator,
                        // unlike Salesforce, which may page a large child set behind its own
                        // locator.
                        out.append(" xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/>");
                        children.forEach(out::append);
                        out.append("<size>").append(children.size()).append("</size></").append(sub[0]).append('>');
                    }
                }
                records.add(out.append("</records>").toString());
            }
        }
        return records;
    }

    /** The relationship name, the child query and its reference field, from the parent's Id field. */
    private String[] child(Element parent, String soql) throws SalesforceStandIn.Fault {
        Map<String, String> c = clauses(soql);
        String relationship = c.get("FROM").trim();
        Element id = field(parent, "Id");
        String[] names = id == null ? new String[0] : id.getAttribute("relationshipnames").split(",");
        for (int i = 0; i < names.length; i++) {
            if (names[i].trim().equalsIgnoreCase(relationship)) {
                String table = id.getAttribute("childtables").split(",")[i].trim();
                String fk = id.getAttribute("childtableRelatedFields").split(",")[i].trim();
                return new String[]{relationship, soql.replaceFirst("(?i)\\bFROM\\s+" + Pattern.quote(relationship) + "\\b", "FROM " + table), fk};
            }
        }
        throw new SalesforceStandIn.Fault("INVALID_TYPE", "INVALID_TYPE: Didn't understand relationship '" + relationship + "' in FROM part of query call.");
    }

    /** The filters the object's data requires, and the record ids that Id and reference fields take. */
    private void check(Element object, String where) throws SalesforceStandIn.Fault {
        String required = object.getAttribute("requiredFilter");
        if (!required.isEmpty()) {
            boolean found = false;
            for (String name : required.split(",")) {
                found |= where != null && Pattern.compile("(?i)\\b" + Pattern.quote(name.trim()) + "\\b").matcher(where.replaceAll("'[^']*'", "")).find();
            }
            if (!found) {
                throw new SalesforceStandIn.Fault("MALFORMED_QUERY", "MALFORMED_QUERY: A filter on a reified column is required [" + required + "]");
            }
        }
        Matcher m = ID_FILTER.matcher(where == null ? "" : where);
        while (m.find()) {
            Element field = field(object, m.group(1));
            String type = field == null ? "" : field.getAttribute("type");
            if ((type.equals("id") || type.equals("reference")) && !m.group(2).matches("[a-zA-Z0-9]{15}([a-zA-Z0-9]{3})?")) {
                throw new SalesforceStandIn.Fault("INVALID_QUERY_FILTER_OPERATOR", "INVALID_QUERY_FILTER_OPERATOR: invalid ID field: " + m.group(2));
            }
        }
    }

    /** Puts the value under its path; a parent whose joined record is missing is nil. */
    private static void put(Map<String, Object> tree, String path, Object value, Query q, ResultSet rs, int firstJoin) throws SQLException {
        String[] parts = path.split("\\.");
        Map<String, Object> node = tree;
        String key = "";
        for (int i = 0; i < parts.length - 1; i++) {
            key += (key.isEmpty() ? "" : ">") + parts[i].toLowerCase();
            int index = new ArrayList<String>(q.joins.keySet()).indexOf(key);
            if (index >= 0 && rs.getObject(firstJoin + index) == null) {
                node.put(parts[i], null);
                return;
            }
            if (!(node.get(parts[i]) instanceof Map)) {
                Map<String, Object> parent = new LinkedHashMap<String, Object>();
                parent.put("type", q.types.get(key));
                node.put(parts[i], parent);
            }
            node = (Map<String, Object>) node.get(parts[i]);
        }
        node.put(parts[parts.length - 1], value == null ? null : value.toString());
    }

    private static void render(Map<String, Object> tree, StringBuilder out) {
        for (Map.Entry<String, Object> e : tree.entrySet()) {
            if (e.getValue() == null) {
                out.append('<').append(e.getKey()).append(" xsi:nil=\"true\"/>");
            } else if (e.getValue() instanceof Map) {
                out.append('<').append(e.getKey()).append(" xsi:type=\"sf:sObject\">");
                render((Map<String, Object>) e.getValue(), out);
                out.append("</").append(e.getKey()).append('>');
            } else {
                out.append('<').append(e.getKey()).append('>').append(SalesforceStandIn.escape(e.getValue().toString())).append("</").append(e.getKey()).append('>');
            }
        }
    }

    /** The text of each clause, by keyword, where it stands outside parentheses and quotes. */
    static Map<String, String> clauses(String soql) {
        Map<String, String> found = new LinkedHashMap<String, String>();
        String current = null;
        int start = 0, depth = 0;
        boolean quoted = false;
        for (int i = 0; i <= soql.length(); i++) {
            char ch = i < soql.length() ? soql.charAt(i) : ' ';
            if (ch == '\'') quoted = !quoted;
            if (quoted) continue;
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            String keyword = null;
            if (depth == 0 && (i == 0 || Character.isWhitespace(soql.charAt(i - 1)))) {
                for (String k : CLAUSES) {
                    if (soql.regionMatches(true, i, k, 0, k.length()) && (i + k.length() == soql.length() || Character.isWhitespace(soql.charAt(i + k.length())))) {
                        keyword = k;
                    }
                }
            }
            if (keyword != null || i == soql.length()) {
                if (current != null) {
                    found.put(current, soql.substring(start, i).trim());
                }
                if (keyword != null) {
                    current = keyword;
                    start = i + keyword.length();
                }
            }
        }
        return found;
    }

    /** The items of a list, split at the commas outside parentheses and quotes. */
    static List<String> split(String list) {
        List<String> items = new ArrayList<String>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < list.length(); i++) {
            char ch = list.charAt(i);
            quoted ^= ch == '\'';
            depth += quoted ? 0 : ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if (ch == ',' && depth == 0 && !quoted) {
                items.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(list.substring(start).trim());
        return items;
    }

    static Element field(Element object, String name) {
        NodeList fields = object.getElementsByTagName("field");
        for (int i = 0; i < fields.getLength(); i++) {
            if (((Element) fields.item(i)).getAttribute("name").equalsIgnoreCase(name)) {
                return (Element) fields.item(i);
            }
        }
        return null;
    }

    /** One query's joins (relationship path to table alias) as its expressions are turned into SQL. */
    private class Query {
        final Element object;
        final Map<String, String> joins = new LinkedHashMap<String, String>();
        final Map<String, String> types = new LinkedHashMap<String, String>();
        final StringBuilder from = new StringBuilder();
        /** The text values of the SQL's parameters, in the order they stand in it. */
        final List<String> values = new ArrayList<String>();

        Query(Element object) {
            this.object = object;
        }

        String sql(String soql) throws SalesforceStandIn.Fault {
            StringBuilder out = new StringBuilder();
            String[] parts = soql.split("'", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i % 2 == 1) {
                    out.append('?');
                    values.add(parts[i]);
                    continue;
                }
                String text = parts[i].replaceAll("(?i)\\b(convertCurrency|toLabel|format)\\s*\\(", "(")
                        .replaceAll("(?i)\\bCOUNT_DISTINCT\\s*\\(", "COUNT(DISTINCT ")
                        .replaceAll("(?i)!=\\s*null\\b", " IS NOT NULL").replaceAll("(?i)=\\s*null\\b", " IS NULL");
                Matcher m = PATH.matcher(text);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    m.appendReplacement(sb, Matcher.quoteReplacement(path(m.group(1))));
                }
                m.appendTail(sb);
                out.append(sb);
            }
            return out.toString();
        }

        /** A field of the object, or through its relationships, as alias.Field; other words stay. */
        private String path(String path) throws SalesforceStandIn.Fault {
            // Date literals such as TODAY are not fields, so they come back unchanged and reach
            // the SQL as written, unlike SOQL, which resolves them to date ranges.
            if (KEYWORDS.contains(" " + path.toUpperCase() + " ")) {
                return path;
            }
            String[] parts = path.split("\\.");
            Element current = object;
            String alias = "t0", key = "";
            for (int i = 0; i < parts.length - 1; i++) {
                Element reference = null;
                NodeList fields = current.getElementsByTagName("field");
                for (int f = 0; f < fields.getLength(); f++) {
                    if (((Element) fields.item(f)).getAttribute("relationshipName").equalsIgnoreCase(parts[i])) {
                        reference = (Element) fields.item(f);
                    }
                }
                if (reference == null) {
                    throw new SalesforceStandIn.Fault("INVALID_FIELD", "INVALID_FIELD: Didn't understand relationship '" + parts[i] + "' in field path.");
                }
                Element target = objects.get(reference.getAttribute("referenceTo").split(",")[0].toLowerCase());
                key += (key.isEmpty() ? "" : ">") + parts[i].toLowerCase();
                if (!joins.containsKey(key)) {
                    String join = "j" + joins.size();
                    joins.put(key, join);
                    types.put(key, target.getAttribute("name"));
                    from.append(" LEFT JOIN PUBLIC.").append(target.getAttribute("name")).append(' ').append(join)
                            .append(" ON ").append(alias).append('.').append(reference.getAttribute("name")).append(" = ").append(join).append(".Id");
                }
                alias = joins.get(key);
                current = target;
            }
            Element field = field(current, parts[parts.length - 1]);
            if (field == null) {
                if (parts.length > 1) {
                    throw new SalesforceStandIn.Fault("INVALID_FIELD", "INVALID_FIELD: No such column '" + parts[parts.length - 1] + "' on entity '" + current.getAttribute("name") + "'.");
                }
                return path;
            }
            return alias + "." + field.getAttribute("name");
        }
    }
}
