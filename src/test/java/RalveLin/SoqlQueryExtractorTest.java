package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SoqlQueryExtractorTest extends SalesforceTestBase {
    /** A context for the SQL as a caller makes it; the extra strings are name=value settings. */
    static Context context(String sql, String... properties) {
        RsbConnectionSettings settings = signIn(new RsbConnectionSettings());
        set(settings, properties);
        Request input = new Request();
        input.set("query", sql);
        return new Context(settings, input);
    }

    /** Runs the query and gives each row new since the last call as its columns' values joined by '|'. */
    static List<String> run(Context ctx, String... columns) throws ParseException2 {
        // Rows accumulate on the context across calls. Counting them first lets the sublist hold
        // only this call's rows; for example, 2 before and 5 after yields 3.
        int before = ctx.getRows().size();
        new SoqlQueryExtractor().executeQuery(ctx);
        List<String> rows = new ArrayList<String>();
        for (Request row : ctx.getRows().subList(before, ctx.getRows().size())) {
            List<String> values = new ArrayList<String>();
            // A column absent from the row gives null, which String.join writes as "null". The
            // LEFT JOIN case relies on this with "Hooli|null".
            for (String column : columns) values.add(row.get(column));
            rows.add(String.join("|", values));
        }
        return rows;
    }

    @Test
    void selectWithWhereAndOrderBy() throws Exception {
        Context ctx = context("SELECT Name, Type AS kind FROM Account WHERE Type = 'Customer' AND AnnualRevenue IS NOT NULL ORDER BY Name DESC");
        assertEquals(List.of("Umbrella|Customer", "Acme, Inc.|Customer"), run(ctx, "Name", "kind"));
        // All matching rows fit on one page, so rows@next is not set.
        assertNull(ctx.getOption("rows@next"));
    }

    @Test
    void sameSelectThroughBulkApiV1AndV2() throws Exception {
        String sql = "SELECT Name, Type AS kind FROM Account WHERE Type = 'Customer' ORDER BY Name";
        for (String version : new String[] {"v1", "v2"}) {
            Context ctx = context(sql, "UseBulkAPI=true", "BulkAPIVersion=" + version, "BulkPollingInterval=1");
            // Bulk API v1 and v2 return the same rows, and the quotes inside Initech "Labs"
            // survive.
            assertEquals(List.of("Acme, Inc.|Customer", "Initech \"Labs\"|Customer", "Umbrella|Customer"), run(ctx, "Name", "kind"), version);
        }
        // A v1 job with more than one result is continued by the next call on the same context.
        server.bulk.resultRows = 2;
        try {
            Context ctx = context(sql, "UseBulkAPI=true", "BulkPollingInterval=1");
            assertEquals(List.of("Acme, Inc.|Customer", "Initech \"Labs\"|Customer"), run(ctx, "Name", "kind"));
            assertEquals(List.of("Umbrella|Customer"), run(ctx, "Name", "kind"));
            assertEquals(List.of(), run(ctx, "Name", "kind"));
        } finally {
            server.bulk.resultRows = 10000;
        }
    }

    @Test
    void bulkApiV2PagesAreFollowedThroughRowsNext() throws Exception {
        // BulkPageSize=4 over six Site rows gives a first page of 4 with rows@next set, then a
        // page of 2 with it cleared. The job count shows the second page reused the first job
        // rather than starting another.
        Context ctx = context("SELECT Name FROM Site ORDER BY Name", "UseBulkAPI=true", "BulkAPIVersion=v2", "BulkPollingInterval=1", "BulkPageSize=4");
        assertEquals(List.of("Site 1", "Site 2", "Site 3", "Site 4"), run(ctx, "Name"));
        assertNotNull(ctx.getOption("rows@next"));
        assertEquals(List.of("Site 5", "Site 6"), run(ctx, "Name"));
        assertNull(ctx.getOption("rows@next"));
        assertEquals(1, server.bulk.jobs.values().stream().filter(job -> job.object.equals("Site")).count());
    }

    @Test
    void joinsAggregatesAndBase64FieldsStayOnTheSoapApiUnderBulk() throws Exception {
        // A join, an aggregate and a query reading the base64 field Agenda__c all run with
        // UseBulkAPI=true. Each still returns its expected first value, and none leaves
        // "bulkpageitem" in the state store, which shows bulk was not used.
        String[][] cases = {
            {"SELECT i.Name, a.Name FROM Invoice__c i JOIN Account a ON i.Account__c = a.Id ORDER BY i.Name", "i.Name", "INV-0001"},
            {"SELECT Type, COUNT(Id) AS n FROM Account GROUP BY Type ORDER BY Type", "n", "3"},
            {"SELECT Subject, Agenda__c FROM Event ORDER BY Subject", "Agenda__c", "SGVsbG8="}};
        for (String[] c : cases) {
            Context ctx = context(c[0], "UseBulkAPI=true");
            assertEquals(c[2], run(ctx, c[1]).get(0), c[0]);
            assertNull(((StateStore)ctx.getObject("statestore")).get("bulkpageitem"), c[0]);
        }
    }

    @Test
    void customNamesAndAllDayEventsComeBackUnderTheirOriginalNames() throws Exception {
        // Under StripCustomSuffix, the query names Active and the rows come back keyed by Active.
        // In the Event query, Offsite's start and end are plain dates, while Review's are full
        // timestamps in UTC.
        Context ctx = context("SELECT Name, Active FROM Account WHERE Active = false", "StripCustomSuffix=true");
        assertEquals(List.of("Initech \"Labs\"|false"), run(ctx, "Name", "Active"));
        ctx = context("SELECT Subject, StartDateTime, EndDateTime FROM Event ORDER BY Subject");
        assertEquals(List.of("Offsite|2024-05-02|2024-05-03", "Review|2024-05-06T14:30:00.000Z|2024-05-06T15:00:00.000Z"),
                run(ctx, "Subject", "StartDateTime", "EndDateTime"));
    }

    @Test
    void labelNamesAndAnOriginalTableNameWithoutItsCustomSuffix() throws Exception {
        // UseDisplayNames lets quoted labels such as "Account Name" stand in for fields, in both
        // the select list and WHERE. The rows are keyed by those labels.
        Context ctx = context("SELECT \"Account Name\", \"Active\" FROM Account WHERE \"Active\" = false", "UseDisplayNames=true");
        assertEquals(List.of("Initech \"Labs\"|false"), run(ctx, "Account Name", "Active"));
        ctx = context("SELECT Name, Amount FROM Bills WHERE Amount > 100 ORDER BY Name", "StripCustomSuffix=true");
        // OriginalTableName names the real object, Invoice__c, while the SQL uses Bills. Its Name
        // and Amount values come back under the names used in the SQL.
        ctx.getOptions().set("OriginalTableName", "Invoice__c");
        assertEquals(List.of("INV-0001|1500.5", "INV-0002|320.0"), run(ctx, "Name", "Amount"));
    }

    @Test
    void alwaysConvertCurrencyConvertsCurrencyFields() throws Exception {
        SoqlQueryExtractor extractor = new SoqlQueryExtractor();
        extractor.executeQuery(context("SELECT Name, AnnualRevenue FROM Account", "AlwaysConvertCurrency=true"));
        // The extractor keeps the SOQL it built under "query" in its options.
        // AlwaysConvertCurrency wraps AnnualRevenue in convertCurrency but leaves Name as it is.
        assertEquals("SELECT Name, convertCurrency(AnnualRevenue) FROM Account", extractor.options.get("query"));
    }

    @Test
    void childToParentJoin() throws Exception {
        // The ON condition ties each Invoice__c to its parent Account, and the WHERE on a.Type
        // filters by a field of that parent.
        Context ctx = context("SELECT i.Name, a.Name AS account FROM Invoice__c i INNER JOIN Account a ON i.Account__c = a.Id WHERE a.Type = 'Customer' ORDER BY i.Name");
        assertEquals(List.of("INV-0001|Acme, Inc.", "INV-0003|Acme, Inc."), run(ctx, "i.Name", "account"));
    }

    @Test
    void parentToChildJoinKeepsParentsWithoutChildrenUnlessInner() throws Exception {
        String sql = "SELECT a.Name, i.Amount__c FROM Account a %s JOIN Invoice__c i ON i.Account__c = a.Id WHERE a.Type = 'Partner' ORDER BY a.Name";
        // LEFT keeps Hooli, which has no invoice, with a null amount; INNER drops it.
        assertEquals(List.of("Globex|320.0", "Hooli|null"), run(context(String.format(sql, "LEFT")), "a.Name", "i.Amount__c"));
        assertEquals(List.of("Globex|320.0"), run(context(String.format(sql, "INNER")), "a.Name", "i.Amount__c"));
    }

    @Test
    void aggregateWithGroupBy() throws Exception {
        // HAVING keeps only types with more than one account, and LIMIT 1 takes the first by Type.
        // The unaliased MAX column is read under its expression text.
        Context ctx = context("SELECT Type, COUNT(Id) AS n, MAX(NumberOfEmployees) FROM Account GROUP BY Type HAVING COUNT(Id) > 1 ORDER BY Type LIMIT 1");
        assertEquals(List.of("Customer|3|1200"), run(ctx, "Type", "n", "MAX(NumberOfEmployees)"));
    }

    @Test
    void soqlOptionOfTheCallerOrOfTheTable() throws Exception {
        Context ctx = context("SELECT Name FROM Account");
        // The caller's SOQL option supplies the WHERE and ORDER BY text. In the second case, the
        // caller sets no SOQL option, and a TableDefinition stored under "table:account" in the
        // state store supplies it instead.
        ctx.getOptions().set("SOQL", "WHERE NumberOfEmployees > 500 ORDER BY Name");
        assertEquals(List.of("Hooli", "Umbrella"), run(ctx, "Name"));
        ctx = context("SELECT Name FROM Account");
        TableDefinition table = new TableDefinition("Account");
        table.getOptions().set("SOQL", "WHERE Type = 'Partner' ORDER BY Name DESC");
        ((StateStore)ctx.getObject("statestore")).put("table:account", table);
        assertEquals(List.of("Hooli", "Globex"), run(ctx, "Name"));
    }

    @Test
    void nextPagesThroughRowsAtNextAndRetrieveBatchStep() throws Exception {
        // With a page size of 2 over five accounts, the pages hold 2, 2 and 1 rows. rows@next
        // carries the location of the next page and is cleared after the last one.
        server.soqlEngine.pageSize = 2;
        try {
            Context ctx = context("SELECT Name FROM Account ORDER BY Name");
            assertEquals(List.of("Acme, Inc.", "Globex"), run(ctx, "Name"));
            String second = ctx.getOption("rows@next");
            assertNotNull(second);
            assertEquals(List.of("Hooli", "Initech \"Labs\""), run(ctx, "Name"));
            assertNotNull(ctx.getOption("rows@next"));
            assertEquals(List.of("Umbrella"), run(ctx, "Name"));
            assertNull(ctx.getOption("rows@next"));

            Request location = new Request();
            location.set("location", second);
            // RetrieveBatchStep fetches the page at the given location, so the saved second
            // location yields Hooli again. With an empty location it returned Umbrella's page and
            // no next location.
            StepResult page = new RetrieveBatchStep().init(ctx, location).run();
            assertEquals("Hooli", page.getRows().get(0).get("Name"));
            location.set("location", "");
            page = new RetrieveBatchStep().init(ctx, location).run();
            assertEquals("Umbrella", page.getRows().get(0).get("Name"));
            assertNull(page.getNext());
        } finally {
            server.soqlEngine.pageSize = 2000;
        }
    }

    @Test
    void viewsAreRefused() {
        // A CREATE VIEW statement is refused with error code "300".
        ParseException2 e = assertThrows(ParseException2.class, () -> run(context("CREATE VIEW v AS SELECT Name FROM Account")));
        assertEquals("300", e.getCode());
    }

    @Test
    void missingFilterRaisesTheRequiredColumns() {
        // A ContentDocumentLink query without a filter raises RequiredFilterException, which names
        // the two columns a filter must use.
        RequiredFilterException e = assertThrows(RequiredFilterException.class, () -> run(context("SELECT Id FROM ContentDocumentLink")));
        assertArrayEquals(new String[] {"ContentDocumentId", "LinkedEntityId"}, e.getColumns());
    }

    @Test
    void invalidIdEndsWithNoRowsUnderEnhancedSql() throws Exception {
        // An Id value that is not a valid record id yields no rows by default. With
        // SupportEnhancedSQL=false, the same query throws instead.
        assertEquals(List.of(), run(context("SELECT Name FROM Account WHERE Id = 'nope'"), "Name"));
        assertThrows(ParseException2.class, () -> run(context("SELECT Name FROM Account WHERE Id = 'nope'", "SupportEnhancedSQL=false")));
    }
}
