package RalveLin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the query through the Bulk API 2.0: creates a query job, polls it every
 * BulkPollingInterval ms until it is complete (BulkQueryTimeout minutes at most) and reads its
 * CSV results BulkPageSize records a call, the page kept in the state store so the next call reads
 * the next page at the server's locator. The rows reach the context's output as in BulkQueryStep.
 */
public class BulkV2QueryStep extends BulkQueryStep
{
   private String locator = null;

   @Override
   public void execute(Context context) throws ParseException2
   {
      if (StringUtil.isBlank(context.getParameter("query")))
         throw ErrorFactory.create("QueryException", "The 'query' input attribute must be specified.", new Object[0]);
      init(context);
      this.aliasMap = parseAliasMap(context.getParameter("aliasmapping"));
      String jobsUrl = apiUrl("/data/v") + "/jobs/query/";
      String pageSize = "?maxRecords=" + StringUtil.parseInt(context.getParameter("BulkPageSize"), 2000);
      StateStore store = (StateStore)context.getStateStore("statestore");
      BulkPage page = (BulkPage)store.get("bulkv2pageitem");
      if (page == null) {
         page = new BulkPage();
         store.put("bulkv2pageitem", page);
      }
      if (page.pendingBatches.isEmpty()) {
         String reply;
         try {
            reply = call(jobsUrl, "{\"operation\":\"query\",\"query\":\"" + 
               context.getParameter("query").replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
         }
         catch (ParseException2 e) {
            throw new ParseException2("QueryBulk", "Failed to create job: " + e.getMessage());
         }
         page.jobId = json(reply, "id");
         int pollInterval = StringUtil.parseInt(context.getParameter("BulkPollingInterval"), 500);
         long timeout = StringUtil.parseInt(context.getParameter("BulkQueryTimeout"), 25) * 60000L;
         long startTime = DateTimeValue.now().toMillis();
         for (String state = json(reply, "state"); !"JobComplete".equals(state); state = json(reply, "state")) {
            if ("Failed".equals(state) || "Aborted".equals(state))
               throw new ParseException2("QueryBulk", StringUtil.orDefault(json(reply, "errorMessage"), "Job " + state + "."));
            if (DateTimeValue.now().toMillis() - startTime > timeout)
               throw ErrorFactory.create("QueryException", "Bulk query timeout expired.", new Object[0]);
            sleep(pollInterval);
            reply = call(jobsUrl + page.jobId, null);
         }
         page.pendingBatches.add(jobsUrl + page.jobId + "/results" + pageSize);
      }
      // As in BulkQueryStep, the page's URL is dropped only once it was read.
      RestConnection exchange = new RestConnection(request(page.pendingBatches.get(0), null), false);
      exchange.setListener(this);
      try {
         this.processingBatch = true;
         exchange.execute();
      }
      finally {
         exchange.close();
      }
      page.pendingBatches.remove(0);
      if (this.locator != null && !this.locator.equals("null"))
         page.pendingBatches.add(jobsUrl + page.jobId + "/results" + pageSize + "&locator=" + this.locator);
   }

   private RestRequest request(String url, String contentType)
   {
      RestRequest request = new RestRequest(this.context.getRequest());
      request.setEndpoint(url);
      if (contentType != null)
         request.setContentType(contentType);
      request.setHeader("Authorization", "Bearer " + this.sessionId);
      return request;
   }

   /** POSTs the JSON body, or GETs without one; an error reply raises the server's message. */
   private String call(String url, String body) throws ParseException2
   {
      RestConnection exchange = new RestConnection(request(url, "application/json; charset=UTF-8"), false);
      try {
         exchange.write(body);
         return new HttpClient().send(exchange);
      }
      catch (ParseException2 e) {
         String reply = exchange.getErrorBody();
         throw reply == null ? e : new ParseException2("QueryBulk", StringUtil.orDefault(json(reply, "message"), reply));
      }
      finally {
         exchange.close();
      }
   }

   /** A string member of the JSON reply, or null. */
   private static String json(String reply, String name)
   {
      Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(reply);
      return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
   }

   @Override
   public void onHeader(String name, String value)
   {
      if (name.equalsIgnoreCase("Sforce-Locator"))
         this.locator = value;
   }
}
