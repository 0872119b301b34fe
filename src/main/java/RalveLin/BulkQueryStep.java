/*
 * Runs a query as an asynchronous bulk API job over REST and hands the streamed result rows to the
 * step output one record at a time. execute keeps a BulkPage in the context's state store so the
 * work spans calls. A call that finds queued result URLs streams one of them and returns.
 * Otherwise it creates a job and a query batch, or resumes pending batches, polls with waitForJob,
 * collects completed batches and their result IDs through the SAX callbacks, and streams results
 * until records arrive. Callbacks cannot throw, so they store the first failure in error and
 * execute throws it.
 */
package RalveLin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class BulkQueryStep extends BulkStepBase implements 
   SaxHandler, ProgressListener, StreamListener, ResultListener, Cacheable
{
    @Override
    public String getCacheKey()
    { return null; }

   
   /**
    * Batch IDs that endElement saw with state Completed and that passed batchFilter; execute
    * clears this at the start of every polling pass.
    */
   private List<String> completedBatchIds = new ArrayList<String>();
   /**
    * Batch IDs that endElement saw as InProgress or Queued during the latest batch-list parse;
    * collectBatchResults copies them into the page.
    */
   private List<String> pendingBatchIds = new ArrayList<String>();
   /**
    * Keys are the batch IDs still pending from the previous pass. While it is non-empty, only
    * those batches count as newly completed, so batches already turned into result URLs are not
    * fetched twice.
    */
   private Hashtable<String,String> batchFilter = new Hashtable<String,String>();
   /**
    * Result IDs from the result elements of one batch's result list; cleared before each
    * fetchBatchResult.
    */
   private List<String> resultIds = new ArrayList<String>();
   /**
    * The last id element seen; a following state element is credited to it, so each batchInfo must
    * list id before state.
    */
   private String currentBatchId = "";
   /**
    * Collects onText output for the element being parsed; endElement reads it and then empties it.
    */
   private StringBuffer textBuffer = new StringBuffer();
   /**
    * The first failure raised inside a callback; later failures are ignored while this is set.
    */
   private ParseException2 error = null;
   private XmlKeyStore xmlParser = null;
   private XmlEventReader xmlReader = null;
   private HashMap headers = new HashMap();
   private Vector resultMessages = new Vector();
   private ByteDecoder binaryReader;
   protected HashMap aliasMap = new HashMap();
   
   /**
    * Set at the start of each result stream so that stream's first record, its header row, is not
    * written out once headers already exist.
    */
   boolean processingBatch = false;
   /**
    * Stays true until onField accepts a value, and it ends the streaming loops in execute.
    */
   boolean noRecordsYet = true;
   /**
    * Set by waitForJob when the job reports failed batches, so that collectBatchResults looks for
    * a failure message.
    */
   private boolean hasBatchFailures = false;
   
   /**
    * The placeholders {0}, {1} and {2} are filled by StringUtil.format in execute with the
    * operation, the object name and the concurrency mode.
    */
   private String jobInfoTemplate = 
      "<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">\r\n" +
      "  <operation>{0}</operation>\r\n" +
      "  <object>{1}</object>\r\n" +
      "  <concurrencyMode>{2}</concurrencyMode>\r\n" +
      "  <contentType>CSV</contentType>\r\n" +
      "</jobInfo>"; 

   /**
    * Lowercase names compared against the lowercased objectname parameter to decide whether
    * chunking is requested.
    */
   private static String[] standardObjects = {"account", "campaign", "campaignmember", "case", "contact", "lead", "loginhistory", "opportunity", "task", "user"};
   
   private int retryCount = 0;
   
   
   /**
    * Both readers get this object as their callback target, which feeds characters, onField and
    * onRecordEnd.
    */
   public BulkQueryStep() 
   {
      this.xmlReader = new XmlEventReader(this);
      this.binaryReader = new ByteDecoder("utf-8", this);
   }

   
   @Override
   public void execute(Context context) throws ParseException2
   {
      // Both checks run before init, so a missing attribute fails before any state or connection
      // is touched.
      if (StringUtil.isBlank(context.getParameter("query")))
         throw ErrorFactory.create("QueryException", "The 'query' input attribute must be specified.", new Object[0]);

      if (StringUtil.isBlank(context.getParameter("loginurl")))
         throw ErrorFactory.create("QueryException", "The 'loginurl' input attribute must be specified.", new Object[0]);

      
      this.context = context;
      
      init(context);
      
      String objectName, batchPath, operation, concurrency;
      RestConnection exchange;
      XmlSerializer serializer;
      RestRequest request;
      
      // A service URL of the form base/Soap/c/V/rest gives base/async/V/job/: the part before
      // /Soap/, then /async/, then the segment between /c/ and the last slash.
      String jobPath = serviceUrl.substring(0, serviceUrl.indexOf("/Soap/")) + "/async/" + 
         serviceUrl.substring(serviceUrl.indexOf("/c/") + 3, serviceUrl.lastIndexOf("/")) + "/job/";

      boolean chunked;
      
      // throttle settings:
      int pollInterval = StringUtil.parseInt(context.getParameter("BulkPollingInterval"), 500);
      // The cast to long comes before multiplying so the product cannot overflow int: the default
      // 25 gives 1,500,000 (milliseconds, as waitForJob measures).
      long timeout = ((long)StringUtil.parseInt(context.getParameter("BulkQueryTimeout"), 25) * 60) * 1000L;
      boolean keepAlive = StringUtil.parseBoolean(this.context.getParameter("usehttpkeepalive"), false);

      // Column aliases are parsed before any streaming starts, because onRecordEnd applies them
      // when it builds the header map.
      this.aliasMap = parseAliasMap(context.getParameter("aliasmapping"));
      
      this.xmlParser = new XmlKeyStore(null, this);
      
      // The page lives in the state store under bulkpageitem, so job ID, pending batches,
      // processed count and queued URLs carry over between calls.
      StateStore store = (StateStore)this.context.getStateStore("statestore");
      BulkPage page = (BulkPage)store.get("bulkpageitem");
      
      try 
      {
         // initialize our state
         if (page == null)
         {
            // A new page is created only on the first call for this step.
            page = new BulkPage();
            page.name = this.context.getName();
            
            StringUtil.initState(this.context.getRequest(), page.name, true);
            store.put("bulkpageitem", page);
         }
         
         // if we have results to fetch:
         if (page.resultUrls.size() > 0) {
            // Only one result URL is consumed per call; later calls drain the rest before any new
            // polling happens.
            readResultStream(page.resultUrls.get(0));
            page.resultUrls.remove(0);
            return;
         }
         
         // Custom objects end in __c and always qualify for chunking; for example "Invoice__c"
         // lowercased to "invoice__c" sets chunked to true.
         objectName = context.getParameter("objectname").toLowerCase();
         chunked = objectName.endsWith("__c");
         
         // check if the object is in the list of standard objects supporting chunking
         if (!chunked) {
            // A standard object qualifies only if it appears in standardObjects; the parameter
            // bulkQuerySupportsChunking can still switch chunking off, and it defaults to true.
            for (int i = 0; i < standardObjects.length; i++) {
               if (standardObjects[i].equals(objectName)) {
                  chunked = true; break;
               }
            }
         }
         // if it does, check if the client wants to support chunking
         if (chunked)
            chunked = StringUtil.parseBoolean(context.getParameter("bulkQuerySupportsChunking"), true);
         
         // now create the request object:
         request = createRequest(chunked, jobPath, "application/xml; charset=UTF-8", context.getRequest());
         // This connection carries the job creation request; batch status checks build their own
         // requests.
         exchange = new RestConnection(request, keepAlive);

         // if we have existing batches to check:
         if (page.pendingBatchIds.size() > 0) {
            // construct batch path and proceed directly to checking status:
            batchPath = jobPath + page.jobId;
         }
         else
         {
            // The query is lowercased only for the queryAll test, so "WHERE IsDeleted = TRUE"
            // matches, while "isDeleted=true" with no spaces does not.
            String query = context.getParameter("query").toLowerCase();
            operation = StringUtil.parseBoolean(context.getParameter("ArchiveMode"), false) || 
               query.contains("isdeleted = true") || query.contains("isarchived = true") ? 
                  "queryAll" : "query";
            
            serializer = new XmlSerializer();
            
            try 
            {
               // Buffering lets the job response be queried by path with select.
               this.xmlParser.setBuffering(true);
               // see what concurrency mode the client wants to use:
               concurrency = StringUtil.orDefault(context.getParameter("BulkAPIConcurrencyMode"), "Serial");
               // Only "parallel", in any letter case, is rewritten to "Parallel"; any other value,
               // such as "serial", is sent as given.
               concurrency = (concurrency.toLowerCase().equals("parallel") ? "Parallel" : concurrency);
               // now send the job creation command to the bulk API
               exchange.write(StringUtil.format(this.jobInfoTemplate, 
                  new String[] {operation, objectName, concurrency}));
               // The created job's ID is read from /jobInfo/id and kept on the page for the batch
               // path and for closing the job.
               this.xmlParser.parse(serializer.send(exchange));
               this.xmlParser.select("/jobInfo/id");
               page.jobId = this.xmlParser.getText();
            }
            catch (Exception e) 
            {
             try
                {
                   // On failure the serializer's fault body is parsed so the server's
                   // exceptionMessage can go into the error text.
                   this.xmlParser.reset();
                   this.xmlParser.parse(serializer.buildFault());
                   this.xmlParser.select("/error/exceptionMessage");
                   throw new ParseException2(
                      "QueryBulk", 
                          "Failed to create job: " + this.xmlParser.getText());
                }
                catch (Exception e2) 
                {
                   throw new ParseException2(
                      "QueryBulk", 
                          "Failed to create job: " + StringUtil.describe(e) +
                             ": " + StringUtil.describe(e2));
                }
            }
            finally {
               // The connection is closed whether job creation succeeded or failed.
               exchange.close();
            }
            
            // construct batch path and proceed to creating a batch:
            batchPath = jobPath + page.jobId;
            
            // only create the batch if the job was successfully created:
            try 
            {
               // now create the batch request object:
               request = 
                  createRequest(chunked, batchPath + "/batch/", "text/csv; charset=UTF-8", context.getRequest());
               
               exchange = new RestConnection(request, keepAlive);
               // The original query text, not the lowercased copy, is posted as the batch body
               // with the CSV content type.
               exchange.write(context.getParameter("query"));
               serializer.send(exchange);
            }
            catch (Exception e) 
            {
               throw new ParseException2(
                  "QueryBulk", 
                     "Failed to create batch: " + StringUtil.describe(e));
            }
            finally {
               exchange.close();
            }
         }

         
         do
         {
            // These collections are reset on every pass because the endElement callbacks only ever
            // append to them.
            this.batchFilter.clear();
            this.completedBatchIds.clear();
            this.pendingBatchIds.clear();
            
            // Batches left pending from an earlier pass become the filter, so this pass picks up
            // only those that have since completed.
            if (page.pendingBatchIds.size() > 0) {
               for(String batchId : page.pendingBatchIds) {
                  this.batchFilter.put(batchId, "");
               }
            }
            
            // now wait for the job to finish:
            waitForJob(batchPath, page.processedCount, pollInterval, timeout);
            
            // go fetch the resulting batch IDs and create streaming requests to pull them down:
            this.resultIds = new ArrayList<String>();
            // This fills page.resultUrls for the newly completed batches and replaces
            // page.pendingBatchIds with the batches still running.
            collectBatchResults(batchPath, page);

            // now, if we have any NEW pending batches, go ahead and stream in at least one:
            while (this.noRecordsYet && page.resultUrls.size() > 0) {
               // Streaming stops as soon as one stream has produced a field value, leaving the
               // remaining URLs for later calls.
               readResultStream(page.resultUrls.get(0));
               page.resultUrls.remove(0);
            }
         }
         while (this.error == null && this.noRecordsYet && page.pendingBatchIds.size() > 0);
         
         // Failures caught inside the callbacks reach the caller here, once the polling loop has
         // stopped.
         if (this.error != null) {
            throw this.error;
         }
         
      }
      // close the job once no batches are left to check or fetch:
      finally {
         // The job is closed only when there are no pending batches and no unread result URLs;
         // otherwise it stays open for the next call.
         if (page.pendingBatchIds.size() == 0 && page.resultUrls.size() == 0 &&
             !StringUtil.isBlank(page.jobId)) {
            closeJob(page.jobId);
         }
      }
      
   }

    
   // Utility methods:
   // ================
   
   private void collectBatchResults(String jobPath, BulkPage page) throws ParseException2
   {
      // The batch list is parsed in callback mode with buffering off, so the endElement callbacks
      // fill completedBatchIds and pendingBatchIds.
      this.xmlParser.reset();
      this.xmlParser.setBuffering(false);
      this.xmlParser.setHandler(this);
      
      RestRequest request = 
         createRequest(false, jobPath + "/batch/", null, this.context.getRequest());
      boolean keepAlive = StringUtil.parseBoolean(this.context.getParameter("usehttpkeepalive"), false);
      RestConnection exchange = new RestConnection(request, keepAlive);
      XmlSerializer serializer = new XmlSerializer();
      String xml;
      try {
         xml = serializer.receive(exchange);
      }
      finally {
         exchange.close();
      }
      
      // A failure message is looked for only when waitForJob reported failed batches; finding one
      // stops the query before any results are collected.
      if (this.hasBatchFailures) {
         String failure = findFailedBatch(xml);
         if (!StringUtil.isBlank(failure)) {
            throw new ParseException2("QueryBulk", failure);
         }
      }
      
      // find out what batches have completed
      this.xmlParser.parse(xml); 
      
      // move all the pending to processed since we are about to process them all:
      page.processedCount += completedBatchIds.size();
      
      // for each batch: 
      // - fetch the result ID(s) so we can do a GET to pull the actual data. 
      // - each result ID represents a record batch which is capable of being parsed as a result set!
      for (String batchId : this.completedBatchIds)
      {
         // resultIds is shared with the callbacks, so it is cleared before each batch's result
         // list is parsed.
         this.resultIds.clear();
         fetchBatchResult(jobPath, batchId);
         
         // and for each result ID, add a record batch for fetching by stepops:
         for (String resultId : this.resultIds) {
            // Each result ID becomes its own URL, for example jobPath/batch/B1/result/R1 for batch
            // B1 and result R1.
            page.resultUrls.add(jobPath + "/batch/" + batchId + "/result/" + resultId);
         }
      }
      
      // The page keeps the batches still pending, which become the filter for the next pass.
      page.pendingBatchIds.clear();
      
      // now let's record the pending batch IDs we found, so we can pick up 
      // where we left in case of error:
      for (String pendingBatchId : this.pendingBatchIds) {
         // The page now holds only the batches still running; it becomes batchFilter on the next
         // pass or the next call.
         page.pendingBatchIds.add(pendingBatchId);
      }
   }

   private void fetchBatchResult(String jobPath, String batchId) throws ParseException2
   {
      // The result list is parsed through the callbacks, where each result element adds its
      // trimmed text to resultIds.
      this.xmlParser.reset();
      this.xmlParser.setBuffering(false);
      this.xmlParser.setHandler(this);

      boolean keepAlive = StringUtil.parseBoolean(this.context.getParameter("usehttpkeepalive"), false);

      // and this code gets that list of IDs into resultIds, a member variable:
      RestRequest request = createRequest(false, jobPath + "/batch/" + batchId + "/result/", null, this.context.getRequest());
      RestConnection exchange = new RestConnection(request, keepAlive);
      
      try
      {
         XmlSerializer serializer = new XmlSerializer();
         this.xmlParser.parse(serializer.receive(exchange));
      }
      finally {
         exchange.close();
      }
   }

   private void readResultStream(String url) throws ParseException2
   {
      // The stream is decoded through this object's listener callbacks, so rows reach onField and
      // onRecordEnd while execute is running.
      boolean keepAlive = StringUtil.parseBoolean(this.context.getParameter("usehttpkeepalive"), false);
      RestRequest request = createRequest(false, url, null, this.context.getRequest());
      RestConnection exchange = new RestConnection(request, keepAlive);
      
      exchange.setListener(this);
      
      try
      {
         // Marking the stream start makes onRecordEnd skip this stream's header row when headers
         // already exist.
         this.processingBatch = true;
         this.retryCount = 0;
         
         // now execute the request which will pull the big result set down and call
         // our onField() and onRecordEnd() overrides below.
         exchange.execute();
      }
      finally {
         exchange.close();
      }
   }

   
   /**
    * Polls the job status until it is no longer InProgress and reports either new completions, a
    * full count or failures; it throws once timeout milliseconds have passed since the call began.
    */
   private void waitForJob(String jobPath, int processed, int pollInterval, long timeout) 
      throws ParseException2
   {
      boolean done = false;
      
      // Buffering lets the state and count elements be read by path after each poll.
      this.xmlParser.setBuffering(true);
      RestRequest request = 
         createRequest(false, jobPath, null, this.context.getRequest());
      boolean keepAlive = StringUtil.parseBoolean(this.context.getParameter("usehttpkeepalive"), false);
      long startTime = DateTimeValue.now().toMillis();
      
      while (!done)
      {
         // The timeout is checked before each poll, so a check that starts before the limit still
         // completes.
         if (DateTimeValue.now().toMillis() - startTime > timeout) {
            throw ErrorFactory.create("QueryException", "Bulk query timeout expired.", new Object[0]);
         }
         
         // A new connection is opened and closed for each poll, reusing the same request.
         RestConnection exchange = new RestConnection(request, keepAlive);
         XmlSerializer serializer = new XmlSerializer();
         this.xmlParser.reset();
         try {
            this.xmlParser.parse(serializer.receive(exchange));
         }
         finally {
            exchange.close();
         }
         // The serializer is reset after each poll response has been parsed.
         serializer.reset();
         
         this.xmlParser.select("/jobInfo/state");
         
         if (!this.xmlParser.getText().equals("InProgress")) 
         {
            this.xmlParser.select("/jobInfo/numberBatchesCompleted");
            // A missing or unreadable count becomes 0.
            int completedBatches = StringUtil.parseInt(this.xmlParser.getText(), 0);
            
            this.xmlParser.select("/jobInfo/numberBatchesFailed");
            int failedBatches = StringUtil.parseInt(this.xmlParser.getText(), 0);

            this.xmlParser.select("/jobInfo/numberBatchesTotal");
            int totalBatches = StringUtil.parseInt(this.xmlParser.getText(), 0);
            
            if (failedBatches > 0) {
               // Any failed batch ends the wait and sets hasBatchFailures so that
               // collectBatchResults looks for the failure message.
               done = true; this.hasBatchFailures = true;
            }
            
            // With processed 2 and total 5, completed 2 keeps waiting, while completed 3 ends it;
            // completed 3 with failed 2 also ends it because they add up to 5.
            if (completedBatches > processed || completedBatches == totalBatches || 
                failedBatches + completedBatches == totalBatches)
            {
               done = true;
            }
            
            else if (processed > totalBatches) {
               // This check is reached only when the job state is not InProgress and none of the
               // completion counts matched; the mismatch is logged at level 3 when a logfile
               // parameter is set.
               String logFile = this.context.getParameter("logfile");
               if (!StringUtil.isBlank(logFile))
                  SqlLogger.getLogger(logFile).log(3, 
                     "Completed batches exceeds total: " + processed + "/" + totalBatches);
               
               done = true;
            }
            else {
               // The step sleeps for pollInterval, 500 by default, only after a poll that finds
               // the job no longer InProgress but not yet done.
               sleep(pollInterval);
            }
         }
      }
   }
   
   /**
    * Ends the job through abortJob; an exception from it is logged to the logfile, if one is set,
    * and is not rethrown, so closing never masks the outcome of execute.
    */
   private void closeJob(String jobId) throws ParseException2
   {
      if (!StringUtil.isBlank(jobId)) {
         String logFile = this.context.getParameter("logfile");
         try {
            abortJob(jobId);
         }
         catch (Exception e) {
            if (!StringUtil.isBlank(logFile)) {
               SqlLogger.getLogger(logFile).log(3, 
                  "Failed to close job: " + StringUtil.describe(e));
            }
         }
      }
   }

   /**
    * Returns the stateMessage of the first batch whose state is "failed" in any letter case. It
    * returns an empty string when there is none, which the caller treats as no failure, and "Batch
    * failed." when parsing throws.
    */
   private String findFailedBatch(String xml) throws ParseException2
   {
      String failure = "";
      try
      {
         this.xmlParser.reset();
         this.xmlParser.setBuffering(true);
         this.xmlParser.parse(xml); 
         this.xmlParser.select("/batchInfoList");
   
         // batchInfo positions are 1-based in the path, so the loop runs from 1 to count
         // inclusive.
         for (int i = 1; i <= this.xmlParser.count(); i++) 
         {
            this.xmlParser.select("/batchInfoList/batchInfo[" + i + "]/state/");
            if (this.xmlParser.getText().toLowerCase().equals("failed")) {
               this.xmlParser.select("../stateMessage/");
               return this.xmlParser.getText();
            }
            else {
               // Selection goes back to the root before the next batch's absolute path is
               // selected.
               this.xmlParser.select("/"); 
            }
         }
      }
      catch (Exception e) {
         failure = "Batch failed.";
      }
      
      return failure;
   }

   /**
    * Turns "Name=FullName;Id=Key" into name→FullName and id→Key; keys are lowercased for the
    * case-insensitive lookup in onRecordEnd, and a blank text gives an empty map.
    */
   protected HashMap parseAliasMap(String text) {
      HashMap map = new HashMap();
      if (!StringUtil.isBlank(text)) {
         String[] pairs = StringUtil.split(text, true, ";");
         String[] keyvalue;
         for (String pair : pairs) {
            keyvalue = StringUtil.split(pair, true, "=");
            map.put(keyvalue[0].toLowerCase(), keyvalue[1]);
         }
      }
      
      return map;
   }
   
   /**
    * Builds each REST call from the step's request, adding the endpoint, an optional content type,
    * the session ID header and, when chunked, a chunking header.
    */
   private RestRequest createRequest(boolean chunked, String url, String contentType, Request request) 
      throws ParseException2 
   {
      RestRequest restRequest = new RestRequest(request);
      restRequest.setEndpoint(url);
      
      if (!StringUtil.isBlank(contentType)) {
         restRequest.setContentType(contentType);
      }
      
      restRequest.setHeader("X-SFDC-Session", sessionId);
      
      if (chunked) {
         // The request option chunkSize sets the size; when it is blank the header is
         // "chunkSize=100000".
         String chunkSize = request.getOption("chunkSize");
         if (StringUtil.isBlank(chunkSize))
            chunkSize = "100000";
         
         restRequest.setHeader("Sforce-Enable-PKChunking", "chunkSize=" + chunkSize);
      }
      
      return restRequest;
   }
   
   // Listener callbacks:
   // =============================================================================================
    
   @Override
   public void onField(String text) 
   { 
      try {
         // The not-found text is ignored only before the first real value, so a result with no
         // rows leaves noRecordsYet true; an empty field is stored as null.
         if (this.error == null && 
            (noRecordsYet == false || !"Records not found for this query".equals(text)))
         {
            this.resultMessages.add("".equals(text) ? null : text);
            this.noRecordsYet = false;
         }
      }
      catch (Exception e) {
         this.error = new WrappedException(e);
      } 
   }
   
   @Override
   public void onRecordEnd() 
   { 
      try {
         // if this is the first section, this is the column names:
         if (error == null)
         {
            // The first record of the first stream fills headers, and later records are written
            // out as rows.
            if (this.headers.size() == 0)
            {
               String currentValue;
               for (int i = 0; i < this.resultMessages.size(); i++) {
                  currentValue = this.resultMessages.get(i).toString();
                  // An alias is used in place of the column name when one is mapped for it,
                  // matched on the lowercased name.
                  if (this.aliasMap.containsKey(currentValue.toLowerCase())) {
                     currentValue = this.aliasMap.get(currentValue.toLowerCase()).toString();
                  }
                  
                  // Each name maps to its column position, for example Id→0 and Name→1, taken from
                  // the map size before insertion.
                  this.headers.put(currentValue, this.headers.size());
               }
            }
            else if (!processingBatch) 
            {
               // Each data record marks the output dirty, passes the header map and the field
               // values, and commits, so rows go out one at a time.
               Request output = context.getOutput();
               output.setDirty(true);
               
               output.putHeaders(headers);
               output.putMessages(this.resultMessages);
               
               context.commit();
            }
            
            // The flag is cleared after the first record of a stream, and a new vector is started
            // so the committed values are not reused.
            this.processingBatch = false;
            this.resultMessages = new Vector();
         }
      }
      // hold on to the error so execute() can throw it after the callback returns:
      catch (ParseException2 exception) {
         this.error = exception;
      }
   }

   @Override 
   public void onWarning(int code, String message) {}
      
   @Override
   public void onNamedMessage(String name, int code, String message) {}
   
   @Override
   public void onStatus(int code, String message) {
      // Any non-zero status code becomes the error, using the code as its text, unless an error is
      // already held.
      if (error == null && code != 0)
         this.error = new ParseException2(code + "", message);
   }

   @Override 
   public void onMessage(int code, String message) {}
   @Override 
   public void onHeader(String name, String value) {}
   @Override 
   public void onProperty(int code, String name, String value) {}
   @Override 
   public void onFlags(String name, boolean[] flags) {}
   @Override 
   public void onBinary(byte[] data, String name, String value, String other, boolean[] flags) {}
   @Override 
   public void onComment(String text) {}
   @Override 
   public void onEntity(String uri, String localName, String qName, String value, String other, boolean flag) {}
   @Override 
   public void onProgress(int code) {}
   @Override 
   public void onNamedStatus(String name, int code, String message) {}
   
   @Override
   public void onEvent(int code) {
      // Event code 1 finishes the XML reader; a failure there is kept as the error.
      if (code == 1 && this.error == null) {
         try { this.xmlReader.finish(); }
         catch (Exception e) {
            this.error = new ParseException2("QueryBulk", StringUtil.describe(e));
         }
      }
   }

   @Override
   public void characters(char[] chars, int start, int length) {
      // Character data goes on to the XML reader only while no error is held.
      try { if (this.error == null) this.xmlReader.write(chars, start, length); }
      catch (Exception e) {
         this.error = new ParseException2(
            "QueryBulk", StringUtil.describe(e));
      }
   }
    
   @Override
   public void onText(String text) 
   {
      // The text is accumulated because one element's content can arrive over several calls.
      this.textBuffer.append(text);
   }

   @Override
   public void onWhitespace(String text) {}
    
   @Override
   public void endElement(String uri, String localName, String qName, boolean consumedText) 
   {
      try {
      
         if (this.error == null) {
            
            if(localName.equals("id"))
               this.currentBatchId = this.textBuffer.toString();
            else if(localName.equals("state") && this.textBuffer.toString().equals("Completed")) {
               // A completed batch counts when no filter is set or when it is one of the
               // previously pending batches.
               if (this.batchFilter.size() == 0 || this.batchFilter.containsKey(this.currentBatchId))
                  this.completedBatchIds.add(this.currentBatchId);
            }
            else if(localName.equals("state") && 
                    (this.textBuffer.toString().equals("InProgress") || 
                     this.textBuffer.toString().equals("Queued")))
               this.pendingBatchIds.add(this.currentBatchId);
            else if(localName.equals("result")) 
               this.resultIds.add(this.textBuffer.toString().trim());
            
            // The buffer is emptied after every element, so each element sees only its own text.
            this.textBuffer.setLength(0);
         }
      }
      catch (Exception e) {
         this.error = new ParseException2(
            "QueryBulk", StringUtil.describe(e));
      }
   }
    
   @Override 
   public void onNamespace(String name, String value) {}
   @Override 
   public void onDocType(String text) {}
   @Override 
   public void onAttributes(String name, String[] values) {}
   @Override 
   public void onDeclaration(String text) {}
   @Override 
   public void onEntityReference(String text) {}
   @Override 
   public void onIgnorable(String text) {}
   @Override 
   public void onPrefixMapping(String name, String value) {}
   @Override 
   public void startElement(String uri, String localName, String qName, boolean consumedText) {}
   
   @Override
   public void onData(int operation, byte[] bytes, int offset, int length)
   {
      // Only operation 1 data is decoded, and only while no error is held.
      if (operation == 1 && this.error == null) {
         try { this.binaryReader.write(bytes, offset, length); }
         catch (Exception e) {
            this.error = new ParseException2("QueryBulk", StringUtil.describe(e));
         }
      }
   }
   
}
