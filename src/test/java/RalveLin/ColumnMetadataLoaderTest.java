/*
 * Drives ColumnMetadataLoader.loadColumns against a signed-in connection and checks the column
 * rows it writes into the Context. The load helper builds fresh settings and a request, sends each
 * name=value string to one of them, runs the loader and hands back the context. The column and
 * names helpers then read the rows by their ColumnName. The tests cover per-field properties on
 * two tables, how connection settings drop, add, rename or reshape columns, compound address
 * fields under the bulk option, reuse of a sign-in across loads, and a failed login surfacing as
 * an error.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ColumnMetadataLoaderTest extends SalesforceTestBase {
    /** Loads the table's columns as a caller does; the extra strings are name=value settings. */
    static Context load(String table, String... properties) throws ParseException2 {
        ConnectionSettings settings = signIn(new ConnectionSettings());
        Request input = new Request();
        input.set("tableName", table);
        // Only IncludeMetadataDescription goes into the request. Every other setting, ColumnName
        // included, goes into the connection settings, so ColumnName=Active__c in a later test is
        // read from there.
        for (String property : properties) {
            set(property.startsWith("IncludeMetadataDescription=") ? input : settings, property);
        }
        // The loader writes its rows into the context rather than returning them, which is why the
        // context is what load hands back.
        Context context = new Context(settings, input);
        new ColumnMetadataLoader().loadColumns(context);
        return context;
    }

    /**
     * Linear search by ColumnName. It returns null when no row has that name, which the tests use
     * to assert that a column is absent.
     */
    static Request column(Context context, String name) {
        for (Request column : context.getColumns()) {
            if (column.get("ColumnName").equals(name)) return column;
        }
        return null;
    }

    /**
     * Keeps the loader's own order, so comparing these lists also checks column order.
     */
    static List<String> names(Context context) {
        List<String> names = new ArrayList<String>();
        for (Request column : context.getColumns()) names.add(column.get("ColumnName"));
        return names;
    }

    @Test
    void loadsOneColumnPerFieldWithItsProperties() throws Exception {
        Context context = load("Account");
        // The expected list fixes the column order. BillingAddress is absent without
        // AggregateCompoundFields while its parts BillingStreet and BillingCity appear, and
        // Location__c follows its Location__Latitude__s part.
        assertEquals(List.of("Id", "Name", "Type", "AnnualRevenue", "NumberOfEmployees", "ParentId", "OwnerId", "BillingStreet",
                "BillingCity", "CreatedDate", "LastActivityDate", "Active__c", "Rating_Score__c", "Name__c", "Tax_Id__c",
                "Location__Latitude__s", "Location__c"), names(context));
        Request id = column(context, "Id");
        assertEquals("true", id.get("IsKey"));
        assertEquals("true", id.get("IsUnique"));
        assertEquals("true", id.get("IsReadOnly"));
        assertEquals("Salesforce", id.get("BaseCatalogName"));
        assertEquals("Account", id.get("TableName"));
        Request name = column(context, "Name");
        assertEquals("string", name.get("DataTypeName"));
        assertEquals("255", name.get("ColumnSize"));
        assertEquals("true", name.get("IsIndexed"));
        // A field that is not unique has no IsUnique entry at all rather than "false". IsNullable,
        // by contrast, is written out as "false".
        assertNull(name.get("IsUnique"));
        assertEquals("false", name.get("IsNullable"));
        assertEquals("Label Account Name corresponds to this field.", name.get("Description"));
        Request type = column(context, "Type");
        assertEquals("255", type.get("ColumnSize"));
        // Picklist entries are indexed properties. getCount gives the number of values, 3 here,
        // and getAt reads entry 2, the third, whose label is Former and which is inactive; entry 0
        // is the default.
        assertEquals(3, type.getCount("picklist_value"));
        assertEquals("Former", type.getAt("picklist_label", 2));
        assertEquals("false", type.getAt("picklist_isactive", 2));
        assertEquals("true", type.getAt("picklist_isdefault", 0));
        Request revenue = column(context, "AnnualRevenue");
        assertEquals("decimal", revenue.get("DataTypeName"));
        assertEquals("true", revenue.get("IsCurrency"));
        assertEquals("18", revenue.get("NumericPrecision"));
        assertEquals("int", column(context, "NumberOfEmployees").get("DataTypeName"));
        assertEquals("8", column(context, "NumberOfEmployees").get("NumericPrecision"));
        Request parent = column(context, "ParentId");
        // A lookup with a single target gets References as [Table].[Id] plus its relationship
        // name. OwnerId has two targets listed in ReferenceTo, so its References and
        // RelationshipName are empty strings, not missing.
        assertEquals("[Account].[Id]", parent.get("References"));
        assertEquals("Parent", parent.get("RelationshipName"));
        Request owner = column(context, "OwnerId");
        assertEquals("Group,User", owner.get("ReferenceTo"));
        assertEquals("", owner.get("References"));
        assertEquals("", owner.get("RelationshipName"));
        Request created = column(context, "CreatedDate");
        assertEquals("datetime", created.get("DataTypeName"));
        // CreatedDate and the custom Active__c both report IsDBGenerated true. The next test shows
        // that DisableIsDBGenerated clears it for the custom field only.
        assertEquals("true", created.get("IsDBGenerated"));
        assertEquals("date", column(context, "LastActivityDate").get("DataTypeName"));
        assertEquals("true", column(context, "Active__c").get("IsDBGenerated"));
        assertEquals("8", column(context, "Rating_Score__c").get("NumericScale"));
        assertEquals("true", column(context, "Rating_Score__c").get("Calculated"));
        assertEquals("11", column(context, "Tax_Id__c").get("ColumnSize"));
        assertEquals("true", column(context, "Tax_Id__c").get("IsUnique"));
        assertEquals("BillingAddress", column(context, "BillingCity").get("CompoundFieldName"));

        // A second table checks that a double field reports its own scale of 2.
        Request used = column(load("Site"), "DailyBandwidthUsed");
        assertEquals("double", used.get("DataTypeName"));
        assertEquals("2", used.get("NumericScale"));
    }

    @Test
    void settingsChangeTheColumns() throws Exception {
        // The table name is given in lower case here, yet Account's fields still load, as the
        // assertions below show.
        Context context = load("account", "SkipFormulaFields=true", "ScaleOverride=4", "DisableIsDBGenerated=true", "GetLabelOnly=true",
                "PseudoColumns=*=*");
        List<String> names = names(context);
        assertFalse(names.contains("Rating_Score__c"));
        // PseudoColumns=*=* appends the pseudo columns after every field, SOQL then
        // ExternalIdColumn. SkipFormulaFields removes the calculated Rating_Score__c.
        assertEquals(List.of("SOQL", "ExternalIdColumn"), names.subList(names.size() - 2, names.size()));
        assertEquals("SOQL", column(context, "SOQL").get("Internal"));
        assertEquals("true", column(context, "SOQL").get("IsPseudoColumn"));
        // ScaleOverride sets NumericScale to 4 on AnnualRevenue. DisableIsDBGenerated turns the
        // flag off on Active__c, yet CreatedDate keeps true. GetLabelOnly turns the Name
        // description into the bare label instead of the sentence seen in the first test.
        assertEquals("4", column(context, "AnnualRevenue").get("NumericScale"));
        assertEquals("false", column(context, "Active__c").get("IsDBGenerated"));
        assertEquals("true", column(context, "CreatedDate").get("IsDBGenerated"));
        assertEquals("Account Name", column(context, "Name").get("Description"));

        // The one field asked for is an address field, left out: the pseudo columns get none of its properties.
        context = load("Account", "ColumnName=BillingAddress", "PseudoColumns=*=*");
        assertEquals(List.of("SOQL", "ExternalIdColumn"), names(context));
        assertNull(column(context, "SOQL").get("TableName"));

        // IncludeMetadataDescription=columns goes into the request and ColumnName narrows the load
        // to one column. The Description is then the field's own text rather than the generated
        // label sentence.
        context = load("Account", "IncludeMetadataDescription=columns", "ColumnName=Active__c");
        assertEquals(List.of("Active__c"), names(context));
        assertEquals("Whether the account trades with us.", column(context, "Active__c").get("Description"));
        // With TablesAndColumns instead, Name__c gets no Description.
        assertNull(column(load("Account", "IncludeMetadataDescription=TablesAndColumns"), "Name__c").get("Description"));
    }

    @Test
    void labelAndFriendlyNames() throws Exception {
        Context context = load("Account", "UseDisplayNames=true");
        // UseDisplayNames names columns by their label and keeps the API name in Internal. Two
        // fields share the label Account Name, so they are told apart by a numeric suffix, and
        // Name__c becomes Account Name1.
        assertEquals("Name", column(context, "Account Name").get("Internal"));
        assertEquals("Name__c", column(context, "Account Name1").get("Internal"));

        // StripCustomSuffix drops __c only where no other field would collide. Name__c keeps its
        // name because Name already exists, while Tax_Id__c becomes Tax_Id.
        context = load("account", "StripCustomSuffix=true");
        assertEquals("Name__c", column(context, "Name__c").get("Internal"));
        assertEquals("Tax_Id__c", column(context, "Tax_Id").get("Internal"));

        context = load("Invoice", "StripCustomSuffix=true");
        // On Invoice the stripped names are Account and Amount. The lookup still points at the
        // Account table's Id.
        assertEquals(List.of("Id", "Name", "Account", "Amount"), names(context));
        assertEquals("Invoice", column(context, "Amount").get("TableName"));
        assertEquals("[Account].[Id]", column(context, "Account").get("References"));
    }

    @Test
    void addressFieldsAndTheBulkReplay() throws Exception {
        // Without AggregateCompoundFields the address compound column is left out.
        assertNull(column(load("Account"), "BillingAddress"));
        Context context = load("Account", "AggregateCompoundFields=true");
        assertEquals("true", column(context, "BillingAddress").get("IsAddressCompoundField"));
        List<String> plain = names(context);

        // With UseBulkAPI, the same settings give the plain list minus the compound columns
        // BillingAddress and Location__c, in the same order.
        List<String> bulk = names(load("Account", "AggregateCompoundFields=true", "UseBulkAPI=true"));
        plain.removeAll(List.of("BillingAddress", "Location__c"));
        assertEquals(plain, bulk);
    }

    @Test
    void theSignInIsReusedForSessionTimeoutMinutes() throws Exception {
        ConnectionSettings settings = signIn(new ConnectionSettings());
        Request input = new Request();
        input.set("tableName", "Account");
        // Counts the sessions opened so far, so the later asserts measure only what these loads
        // add.
        int logins = server.sessions.size();
        new ColumnMetadataLoader().loadColumns(new Context(settings, input));
        new ColumnMetadataLoader().loadColumns(new Context(settings, input));
        // Two loads sharing one settings object open only one new session; the second reuses the
        // first sign-in.
        assertEquals(logins + 1, server.sessions.size());
        // With SessionTimeout at 0 the kept sign-in is not reused, so the third load opens a
        // second new session.
        settings.set("SessionTimeout", "0");
        new ColumnMetadataLoader().loadColumns(new Context(settings, input));
        assertEquals(logins + 2, server.sessions.size());
    }

    @Test
    void aFailedLoginIsAnError() {
        // A wrong SecurityToken makes the login fail, and the server's fault code comes back
        // through getCode.
        ParseException2 e = assertThrows(ParseException2.class, () -> load("Account", "SecurityToken=WRONG"));
        assertEquals("sf:INVALID_LOGIN", e.getCode());
    }
}
