package RalveLin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the query through the Bulk API 2.0: creates a query job, polls it every
 * BulkPollingInterval ms until it is complete (BulkQueryTimeout minutes at most) and reads its
 * CSV results BulkPageSize records a call. While a page follows, the options' rows@next names the job
 * and the server's locator, and a call handed it reads that page. The rows reach the context's
 * output as in BulkQueryStep.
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
      // rows@next, "<job id>/<locator>", names the job's page to read; without it a new job starts.
      String next = context.getParameter("rows@next");
      String jobId;
      String url;
      if (next == null) {
         String reply;
         try {
            reply = call(jobsUrl, "{\"operation\":\"query\",\"query\":\"" + 
               context.getParameter("query").replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
         }
         catch (ParseException2 e) {
            throw new ParseException2("QueryBulk", "Failed to create job: " + e.getMessage());
         }
         jobId = json(reply, "id");
         int pollInterval = StringUtil.parseInt(context.getParameter("BulkPollingInterval"), 500);
         long timeout = StringUtil.parseInt(context.getParameter("BulkQueryTimeout"), 25) * 60000L;
         long startTime = DateTimeValue.now().toMillis();
         for (String state = json(reply, "state"); !"JobComplete".equals(state); state = json(reply, "state")) {
            if ("Failed".equals(state) || "Aborted".equals(state))
               throw new ParseException2("QueryBulk", StringUtil.orDefault(json(reply, "errorMessage"), "Job " + state + "."));
            if (DateTimeValue.now().toMillis() - startTime > timeout)
               throw ErrorFactory.create("QueryException", "Bulk query timeout expired.", new Object[0]);
            sleep(pollInterval);
            reply = call(jobsUrl + jobId, null);
         }
         url = jobsUrl + jobId + "/results" + pageSize;
      }
      else {
         jobId = next.substring(0, next.indexOf('/'));
         url = jobsUrl + jobId + "/results" + pageSize + "&locator=" + next.substring(next.indexOf('/') + 1);
      }
      RestConnection exchange = new RestConnection(request(url, null), false);
      exchange.setListener(this);
      try {
         this.processingBatch = true;
         exchange.execute();
      }
      finally {
         exchange.close();
      }
      // Set after the rows, which clear the paging options as they are committed.
      boolean more = this.locator != null && !this.locator.equals("null");
      context.getOptions().set("rows@next", more ? jobId + "/" + this.locator : null);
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
