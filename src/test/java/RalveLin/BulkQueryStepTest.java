/*
 * Runs BulkQueryStep and BulkV2QueryStep against the bulk server of SalesforceTestBase. The tests
 * check the rows read on each call, the job's operation, concurrency mode, chunk size and state,
 * and the errors raised. Each test starts with no jobs and 10000 rows per result. context builds a
 * signed-in Context whose inputs default to objectname Account and BulkPollingInterval 5; job()
 * fetches the single job a run is expected to leave.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BulkQueryStepTest extends SalesforceTestBase {
    @BeforeEach
    void clear() {
        server.bulk.jobs.clear();
        server.bulk.resultRows = 10000;
    }

    /** A context as a caller makes it: the connection, and the inputs given as name=value. */
    static Context context(String... inputs) {
        ConnectionSettings settings = signIn(new ConnectionSettings());
        Request input = new Request();
        input.set("objectname", "Account");
        input.set("BulkPollingInterval", "5");
        set(input, inputs);
        return new Context(settings, input);
    }

    static List<String> column(Context context, String name) {
        List<String> values = new ArrayList<String>();
        for (Request row : context.getRows()) values.add(row.get(name));
        return values;
    }

    static SalesforceBulkApi.Job job() {
        // Fails if the run left no job or more than one, which is why tests clear jobs between
        // runs.
        assertEquals(1, server.bulk.jobs.size());
        return server.bulk.jobs.values().iterator().next();
    }

    @Test
    void queryReadsTheFirstResultIntoRows() throws Exception {
        // With two rows per result, the first call reads only the first two accounts.
        server.bulk.resultRows = 2;
        Context context = context("query=SELECT Id, Name, NumberOfEmployees FROM Account ORDER BY Id", "bulkQuerySupportsChunking=false",
                "aliasmapping=NumberOfEmployees=Employees");
        new BulkQueryStep().execute(context);
        assertEquals(List.of("Acme, Inc.", "Globex"), column(context, "Name"));
        // aliasmapping renames the NumberOfEmployees column to Employees in the rows.
        assertEquals(List.of("250", "90"), column(context, "Employees"));
        assertEquals("query", job().operation);
        assertEquals("Serial", job().concurrencyMode);
        // The job stays open while results remain to be read.
        assertEquals("Open", job().state);
    }

    @Test
    void laterCallsReadTheNextResultsThenCloseTheJob() throws Exception {
        server.bulk.resultRows = 2;
        Context context = context("query=SELECT Id, Name FROM Account ORDER BY Id", "bulkQuerySupportsChunking=false", "BulkAPIConcurrencyMode=parallel");
        new BulkQueryStep().execute(context);
        new BulkQueryStep().execute(context);
        assertEquals("Open", job().state);
        new BulkQueryStep().execute(context);
        // Three calls read 2 + 2 + 1 = 5 names; the third takes the last result and closes the
        // job.
        assertEquals(List.of("Acme, Inc.", "Globex", "Initech \"Labs\"", "Umbrella", "Hooli"), column(context, "Name"));
        assertEquals("Closed", job().state);
        // The lower-case input value comes back on the job as Parallel.
        assertEquals("Parallel", job().concurrencyMode);
    }

    @Test
    void chunkingSplitsTheQueryByIdUnlessTurnedOff() throws Exception {
        Context context = context("query=SELECT Name FROM Account", "chunkSize=2");
        new BulkQueryStep().execute(context);
        assertEquals(2, job().chunkSize);
        // Five accounts in chunks of two make three completed batches, while the query's own batch
        // stays NotProcessed.
        assertEquals(List.of("NotProcessed", "Completed", "Completed", "Completed"), job().batches.stream().map(b -> b.state).toList());
        assertEquals(List.of("Acme, Inc.", "Globex"), column(context, "Name"));
        new BulkQueryStep().execute(context);
        new BulkQueryStep().execute(context);
        // The two later calls read the remaining three rows, five in all.
        assertEquals(5, context.getRows().size());

        server.bulk.jobs.clear();
        context = context("query=SELECT Name FROM Account", "chunkSize=2", "bulkQuerySupportsChunking=false");
        new BulkQueryStep().execute(context);
        // With chunking off, the job has no chunk size, and one call reads every row because a
        // result holds up to 10000.
        assertEquals(0, job().chunkSize);
        assertEquals(5, context.getRows().size());

        server.bulk.jobs.clear();
        new BulkQueryStep().execute(context("query=SELECT Name FROM Invoice__c", "objectname=Invoice__c"));
        // With no chunkSize given, the Invoice__c job gets 100000.
        assertEquals(100000, job().chunkSize);

        // The first chunk has no inactive account: its "Records not found" result is passed over.
        server.bulk.jobs.clear();
        context = context("query=SELECT Name FROM Account WHERE Active__c = false", "chunkSize=2");
        new BulkQueryStep().execute(context);
        assertEquals(List.of("Initech \"Labs\""), column(context, "Name"));
    }

    @Test
    void archiveModeOrADeletedFilterRunsQueryAll() throws Exception {
        Context context = context("query=SELECT Name FROM Account WHERE Active__c = false ORDER BY Name", "ArchiveMode=true");
        new BulkQueryStep().execute(context);
        // ArchiveMode reads deleted records as well, so Vandelay Industries appears beside
        // Initech.
        assertEquals(List.of("Initech \"Labs\"", "Vandelay Industries"), column(context, "Name"));

        server.bulk.jobs.clear();
        context = context("query=SELECT Name FROM Account WHERE IsDeleted = true");
        new BulkQueryStep().execute(context);
        // An IsDeleted filter alone, without ArchiveMode, also makes the job queryAll.
        assertEquals("queryAll", job().operation);
        assertEquals(List.of("Vandelay Industries"), column(context, "Name"));
    }

    static String error(Context context) {
        return assertThrows(ParseException2.class, () -> new BulkQueryStep().execute(context)).getMessage();
    }

    @Test
    void missingInputsAndServerErrorsAreRaised() {
        // context() with no arguments has no query input.
        assertEquals("The 'query' input attribute must be specified.", error(context()));
        Context noLogin = context("query=SELECT Name FROM Account");
        noLogin.getSettings().set("LoginURL", null);
        assertEquals("The 'loginurl' input attribute must be specified.", error(noLogin));
        // The server's message gives the object name in lower case, and no job is left behind.
        assertTrue(error(context("query=SELECT Name FROM Nowhere", "objectname=Nowhere")).endsWith("Failed to create job: Unable to find object: nowhere"));
        assertTrue(error(context("query=SELECT Bogus FROM Account")).startsWith("InvalidBatch : Failed to process query: Column \"BOGUS\" not found"));
        // Only the Bogus query made a job, so job() finds it, closed after its batch failed.
        assertEquals("Closed", job().state);
    }

    @Test
    void timeoutAndStreamingErrorsAreRaised() throws Exception {
        // A BulkQueryTimeout of 0 stops the wait with this message, and the job is closed
        // afterwards.
        assertEquals("Bulk query timeout expired.", error(context("query=SELECT Name FROM Account", "BulkQueryTimeout=0")));
        assertEquals("Closed", job().state);

        server.bulk.resultRows = 2;
        Context context = context("query=SELECT Name FROM Account", "bulkQuerySupportsChunking=false");
        new BulkQueryStep().execute(context);
        // The server no longer has the job, so reading its next result fails and the result stays queued.
        server.bulk.jobs.clear();
        assertTrue(error(context).contains("Unable to find job"));
        // At two rows per result, five rows make three results. One was read, so two URLs stay in
        // the stored page.
        assertEquals(2, ((BulkPage) ((StateStore) context.getStateStore("statestore")).get("bulkpageitem")).resultUrls.size());
    }

    @Test
    void v2ReadsTheResultsAPageEachCall() throws Exception {
        Context context = context("query=SELECT Id, Name FROM Account ORDER BY Id", "BulkPageSize=2");
        new BulkV2QueryStep().execute(context);
        assertEquals(List.of("Acme, Inc.", "Globex"), column(context, "Name"));
        // Each call sets rows@next while more pages remain. Copying it into the request asks for
        // the next page, until it comes back null.
        while (context.getOption("rows@next") != null) {
            context.getRequest().set("rows@next", context.getOption("rows@next"));
            new BulkV2QueryStep().execute(context);
        }
        assertEquals(List.of("Acme, Inc.", "Globex", "Initech \"Labs\"", "Umbrella", "Hooli"), column(context, "Name"));
        // Every page comes from the same single job.
        assertEquals(1, server.bulk.jobs.size());
        assertTrue(assertThrows(ParseException2.class, () -> new BulkV2QueryStep().execute(context("query=SELECT Bogus FROM Account")))
                .getMessage().contains("Column \"BOGUS\" not found"));
    }
}
