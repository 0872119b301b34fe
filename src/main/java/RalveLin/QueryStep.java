package RalveLin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Runs a SOQL query through the SOAP API (query; queryMore with a query locator) and gives one
 * page of rows. A record's fields are flattened: a parent's as Relationship.Field, and each child
 * record of a parent-to-child subquery makes a row of its own with the parent's fields. Result
 * names are renamed by the aliasmapping input ("result=output;...").
 *
 * Run by an extractor (execute), the query is the "query" input and the rows are committed to the
 * context; the options' rows@next then holds the next page's locator. Made with a context and run
 * for page(n), the query starts where Navigation stands, else from the context's "query" input.
 * Either way Navigation then stands at the next page.
 */
public class QueryStep extends AbstractStep implements StepBase
{
   private int page = 0;
   private boolean committing = false;
   private HashMap headers;
   private final List<Vector> values = new ArrayList<Vector>();

   public QueryStep() {}

   public QueryStep(Context context, Request request)
   {
      super(context, request);
   }

   /** The page to give, counted from where the query starts. */
   public QueryStep page(int page)
   {
      this.page = page;
      return this;
   }

   @Override
   public void execute(Context context) throws ParseException2
   {
      init(context, null);
      committing = true;
      try {
         run();
      }
      catch (ParseException2 e) {
         throw e;
      }
      catch (Exception e) {
         throw new ParseException2("Query", StringUtil.getMessage(e), e);
      }
   }

   /** The first page's QueryResult element: the query, or queryMore from where Navigation stands. */
   protected XmlElement first() throws ParseException2
   {
      String location = committing ? null : Navigation.current();
      if (!StringUtil.isNullOrEmpty(location)) return more(location);
      String query = committing ? request.get("query") : context.getParameter("query");
      return context.getSettings().call("<query><queryString>" + StringUtil.escapeXml(query) + "</queryString></query>").child(0);
   }

   protected XmlElement more(String locator) throws ParseException2
   {
      return context.getSettings().call("<queryMore><queryLocator>" + StringUtil.escapeXml(locator) + "</queryLocator></queryMore>").child(0);
   }

   @Override
   protected StepResult fetch() throws Exception
   {
      XmlElement result = first();
      for (int i = 0; i < page && next(result) != null; i++) {
         result = more(next(result));
      }
      StepResult stepResult = new StepResult();
      stepResult.setNext(next(result));
      headers = new HashMap();
      values.clear();
      Map<String, String> aliases = new HashMap<String, String>();
      for (String pair : StringUtil.split(StringUtil.defaultString(request.get("aliasmapping"), ""), ";")) {
         if (pair.indexOf('=') > 0) aliases.put(pair.substring(0, pair.indexOf('=')).toLowerCase(), pair.substring(pair.indexOf('=') + 1));
      }
      for (XmlElement node : result.getChildren()) {
         if (node.hasName("records")) {
            for (Map<String, String> fields : flatten(node, "")) {
               Vector row = new Vector();
               for (Map.Entry<String, String> field : fields.entrySet()) {
                  String name = StringUtil.defaultString(aliases.get(field.getKey().toLowerCase()), field.getKey()).toLowerCase();
                  if (!headers.containsKey(name)) headers.put(name, headers.size());
                  int index = (Integer)headers.get(name);
                  if (row.size() <= index) row.setSize(index + 1);
                  row.set(index, field.getValue());
               }
               values.add(row);
               Request request = new Request();
               request.putHeaders(headers);
               request.putMessages(row);
               stepResult.getRows().add(request);
            }
         }
      }
      return stepResult;
   }

   @Override
   protected StepResult process(StepResult result) throws Exception
   {
      if (committing) {
         for (Vector row : values) {
            Request output = context.getOutput();
            output.putHeaders(headers);
            output.putMessages(row);
            context.commit();
         }
         // Set after the rows, which clear the paging options as they are committed.
         context.getOptions().set("rows@next", result.getNext());
      }
      Navigation.navigate(result.getNext(), false);
      return result;
   }

   @Override
   protected void cleanup() throws Exception {}

   private static String next(XmlElement result)
   {
      String done = ConnectionSettings.text(result, "done");
      return "true".equals(done) ? null : ConnectionSettings.text(result, "queryLocator");
   }

   /**
    * The rows a record gives: its fields by path; a child subquery's records each make a row.
    * A record without the parent or the children of an inner join (JoinTables, IsC2pInnerJoin,
    * IsP2cInnerJoin) gives none.
    */
   private List<Map<String, String>> flatten(XmlElement record, String prefix)
   {
      List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
      rows.add(new LinkedHashMap<String, String>());
      for (XmlElement field : record.getChildren()) {
         if (field.hasName("type")) continue;
         String path = prefix + field.localName();
         boolean nil = isNil(field);
         if (field.childCount() == 0) {
            if (nil && prefix.isEmpty() && innerJoin(field.localName()) != null) {
               if (innerJoin(field.localName())) return new ArrayList<Map<String, String>>();
               continue;
            }
            for (Map<String, String> row : rows) row.put(path, nil ? null : field.text());
         }
         else if (field.child(0).hasName("done")) {
            List<Map<String, String>> children = new ArrayList<Map<String, String>>();
            for (XmlElement c : field.getChildren()) {
               if (c.hasName("records")) children.addAll(flatten(c, path + "."));
            }
            if (children.isEmpty()) {
               if (Boolean.TRUE.equals(innerJoin(field.localName()))) return children;
               continue;
            }
            List<Map<String, String>> product = new ArrayList<Map<String, String>>();
            for (Map<String, String> row : rows) {
               for (Map<String, String> c : children) {
                  Map<String, String> combined = new LinkedHashMap<String, String>(row);
                  combined.putAll(c);
                  product.add(combined);
               }
            }
            rows = product;
         }
         else {
            List<Map<String, String>> parent = flatten(field, path + ".");
            for (Map<String, String> row : rows) row.putAll(parent.get(0));
         }
      }
      return rows;
   }

   /** Whether the relationship's join is inner, so a record without it gives no row; null for no join. */
   private Boolean innerJoin(String relationship)
   {
      for (String join : StringUtil.split(StringUtil.defaultString(request.get("JoinTables"), ""), ";")) {
         if (join.substring(join.indexOf(':') + 1).equalsIgnoreCase(relationship)) {
            return "true".equals(request.get(join.startsWith("p2c:") ? "IsP2cInnerJoin" : "IsC2pInnerJoin"));
         }
      }
      return null;
   }

   /** Whether the element is marked nil="true" (xsi:nil, whatever its prefix). */
   private static boolean isNil(XmlElement element)
   {
      for (String[] a : element.attributes) {
         if (a[0].endsWith(":nil") && "true".equals(a[1])) return true;
      }
      return false;
   }
}
