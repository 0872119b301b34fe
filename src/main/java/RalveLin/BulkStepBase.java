package RalveLin;

/**
 * The base of the Bulk API steps: the context, and the signed-in session's SOAP service URL and
 * id, from which the Bulk API's URLs are made.
 */
public abstract class BulkStepBase implements StepBase
{
   protected Context context;
   /** The SOAP server URL of the session, of the form .../services/Soap/c/<version>/<org id>. */
   protected String serviceUrl;
   protected String sessionId;

   /** Signs in, or reuses the session, through the context's connection settings. */
   protected void init(Context context) throws ParseException2
   {
      this.context = context;
      this.serviceUrl = context.getSettings().getServiceUrl();
      this.sessionId = context.getSettings().getSessionId();
   }

   /**
    * The server part of serviceUrl, then the API path given, then the API version the URL names:
    * ".../services/Soap/c/N/org" with "/async/" gives ".../services/async/N", as in BulkQueryStep.
    */
   protected String apiUrl(String apiPath)
   {
      return this.serviceUrl.substring(0, this.serviceUrl.indexOf("/Soap/")) + apiPath + 
         this.serviceUrl.substring(this.serviceUrl.indexOf("/c/") + 3, this.serviceUrl.lastIndexOf("/"));
   }

   protected void sleep(int milliseconds)
   {
      try {
         Thread.sleep(milliseconds);
      }
      catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }

   /** Closes the Bulk API job, so the server takes no more batches for it. */
   protected void abortJob(String jobId) throws ParseException2
   {
      RestRequest request = new RestRequest(this.context.getRequest());
      request.setEndpoint(apiUrl("/async/") + "/job/" + jobId);
      request.setContentType("application/xml; charset=UTF-8");
      request.setHeader("X-SFDC-Session", this.sessionId);
      RestConnection exchange = new RestConnection(request, false);
      try {
         exchange.write("<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\"><state>Closed</state></jobInfo>");
         new XmlSerializer().send(exchange);
      }
      finally {
         exchange.close();
      }
   }
}
