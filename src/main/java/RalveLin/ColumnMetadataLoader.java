/*
 * Turns field descriptions of one table into column metadata on a Context. loadColumns must run
 * first: it stores the context, reads the table name and setting flags, and resolves the internal
 * object name when label or friendly names are used. It can also load descriptions, and then runs
 * a FieldDescriber with this loader. addColumn maps one field's properties, such as key, name,
 * references, data type, size, read-only and description, onto the current column and commits it.
 * In bulk mode it only buffers the field, and loadColumns replays the buffer after the describer
 * run and after any pseudo columns are added.
 */
package RalveLin;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Loads the column metadata
 */
public class ColumnMetadataLoader extends MetadataLoader implements Identifiable, Cacheable {
    @Override
    public String getPrefix() {
        return "";
    }


    /**
     * Loads the columns for sforce table metadata.
     *
     * @param context - metadata context
     * @throws ParseException2 if anything goes wrong
     */
    @Override
    public void loadColumns(Context context) throws ParseException2 {
        // Stored first, because addColumn writes every column property through this field.
        metadata = context;
        initialize(context);

        // tableName keeps its original case for the TableName property; the lower-case copy is
        // used for lookups and the site check, and stays null when no tableName is given.
        tableNameLower = tableName = this.input.get("tableName");
        tableNameLower = (tableNameLower != null) ? tableNameLower.toLowerCase() : tableNameLower;

        String userColName = context.getParameter("ColumnName");
        objectName = tableNameLower;
        this.input.set("fieldname", userColName);

        useBulkApi = Utilities.toBoolean(this.settings.getProperty("usebulkapi"), false);
        disableDbGenerated = Utilities.toBoolean(this.settings.getProperty("disableisdbgenerated"), false);
        // Formula fields are skipped only when skipformulafields is true and _skipformulafields is
        // not false; for example true plus false gives false.
        skipFormulaFields = Utilities.toBoolean(this.settings.getProperty("skipformulafields"), false)
                && Utilities.toBoolean(this.settings.getProperty("_skipformulafields"), true);
        // -1 means no override; getScale applies the value only when it is above zero, so 0 also
        // means none.
        scaleOverride = Utilities.toInt(this.settings.getProperty("scaleoverride"), -1);

        // With label or friendly names the given table name may not be the internal one, so a
        // lookup entry with an internal value replaces objectName.
        if (useLabelNames || useFriendlyNames) {
            TableEntry item = TableLookup.find(context, this.tableNameLower, true);
            if (item != null && item.get("internal") != null) {
                this.objectName = item.get("internal");
            }
        }

        // Set after the lookup so that the describer receives the resolved internal name.
        this.input.set("objectname", this.objectName);

        boolean includeColumnMetadataDescription = false;

        // Descriptions are loaded only for Columns or TablesAndColumns, compared
        // case-insensitively; any other value, including null, leaves metadataDescription null,
        // and addColumn then falls back to label text.
        if (Utilities.equalsIgnoreCase(this.input.get("IncludeMetadataDescription"), "Columns")
                || Utilities.equalsIgnoreCase(this.input.get("IncludeMetadataDescription"), "TablesAndColumns")) {
            includeColumnMetadataDescription = true;
        }

        if (includeColumnMetadataDescription) {
            ArrayList objectNames = new ArrayList();
            objectNames.add(this.objectName);
            this.metadataDescription = new MetadataDescription(objectNames);

            context.loadDescriptions(this.metadataDescription, this.input);
        }

        context.execute(new FieldDescriber(), this.input, this, context.getOptions());

        // pseudo columns
        String pseudoColumns = this.settings.getProperty("pseudocolumns");

        // Pseudo columns are added only for the exact value "*=*"; any other value adds none.
        if (pseudoColumns != null && pseudoColumns.equals("*=*")) {
            context.setColumnProperty("ColumnName", "SOQL");
            context.setColumnProperty("IsKey", "false");
            context.setColumnProperty("IsNullable", "true");
            context.setColumnProperty("ColumnSize", "2000");
            context.setColumnProperty("NumericScale", "0");
            context.setColumnProperty("DataTypeName", "String");
            context.setColumnProperty("IsPseudoColumn", "true");
            context.setColumnProperty("IsReadOnly", "false");
            context.setColumnProperty("Description",
                    "Specifies the SOQL query to execute against the Salesforce servers. " +
                            "If this pseudo column is set from the WHERE clause it will take " +
                            "precedence over the original query.");
            context.commitColumn("SOQL", "SOQL");

            context.setColumnProperty("ColumnName", "ExternalIdColumn");
            context.setColumnProperty("IsKey", "false");
            context.setColumnProperty("IsNullable", "true");
            context.setColumnProperty("ColumnSize", "2000");
            context.setColumnProperty("NumericScale", "0");
            context.setColumnProperty("DataTypeName", "String");
            context.setColumnProperty("IsPseudoColumn", "true");
            context.setColumnProperty("IsReadOnly", "false");
            context.setColumnProperty("Description",
                    "Specifies the external Id column to use if performing an insert. " +
                            "If this value is specified, upsert will be used when the INSERT command is called.");
            context.commitColumn("ExternalIdColumn", "ExternalIdColumn");
        }

        // if useBulkApi is checked, we need to go through the accumulated info
        // and add any columns not  added yet
        if (this.useBulkApi) {
            // Cleared before the replay so that addColumn writes columns instead of buffering
            // again; buffering would add to pendingFields while the loop iterates over it and fail
            // with ConcurrentModificationException.
            this.useBulkApi = false;

            // An address or location field is skipped when another field named it as its
            // compoundFieldName. For example, field Addr of type address is skipped if some field
            // has compoundFieldName Addr, while that component field is still added.
            for (Request field : this.pendingFields) {
                // check if we already added the compound field
                if (this.compoundFieldNames.containsKey(field.get("name"))
                        && (Utilities.defaultString(field.get("type"), "").equals("address")
                        || Utilities.defaultString(field.get("type"), "").equals("location")
                )) {
                    // Already added
                } else {
                    addColumn(field);
                }
            }
        }
    }


    /**
     * Adds a single column's information
     *
     * @param field - table information
     * @throws ParseException2 if anything goes wrong
     */
    @Override
    public void addColumn(Request field) throws ParseException2 {
        String soapType;
        String type;

        // In bulk mode nothing is written yet; compound names are recorded so that loadColumns can
        // skip the matching compound fields during replay.
        if (this.useBulkApi) {
            // if we have a compound field name, keep track of it, we need it later

            if (!Utilities.isNullOrEmpty(field.get("compoundFieldName"))) {
                this.compoundFieldNames.put(field.get("compoundFieldName"), "");
            }

            // store the field info as we may need it later

            this.pendingFields.add(field);

            return;
        }

        this.metadata.getColumnWriter().startColumn(null);

        // Returning here leaves the field without a committed column.
        if (this.skipFormulaFields && Utilities.toBoolean(field.get("calculated"), false)) {
            return;
        }

        this.metadata.setColumnProperty("relationshipnames", field.get("relationshipnames"));
        this.metadata.setColumnProperty("childtableRelatedFields", field.get("childtableRelatedFields"));
        this.metadata.setColumnProperty("childtables", field.get("childtables"));

        this.metadata.setColumnProperty("compoundfieldname", field.get("compoundFieldName"));

        this.metadata.setColumnProperty("BaseCatalogName", this.settings.getCatalog());
        this.metadata.setColumnProperty("BaseSchemaName", this.settings.getSchema());
        this.metadata.setColumnProperty("TableName", this.tableName);

        String columnName = field.get("name");

        // Only a field named ID, in any case, is marked key, indexed and unique.
        if (columnName.equalsIgnoreCase("ID")) {
            this.metadata.setColumnProperty("iskey", "true");
            this.metadata.setColumnProperty("isindexed", "true");
            this.metadata.setColumnProperty("isunique", "true");
        } else {
            this.metadata.setColumnProperty("iskey", "false");
        }

        String uniqueColumnName;

        // The label is made unique against earlier names, and the result is stored lower-cased in
        // usedColumnNames.
        if (useLabelNames) {
            uniqueColumnName = this.uniqueName(this.usedColumnNames, field.get("label"));
            this.metadata.setColumnProperty("columnname", uniqueColumnName);
            this.usedColumnNames.add(uniqueColumnName.toLowerCase());
        } else if (useFriendlyNames) {
            // When hasCustomSuffix accepts the name, its last three characters are dropped before
            // uniqueName is applied; for example "Rating__c" becomes "Rating".
            if (hasCustomSuffix(columnName)) {
                uniqueColumnName = this.uniqueName(this.usedColumnNames,
                        columnName.substring(0, columnName.length() - 3), columnName);
                this.metadata.setColumnProperty("columnname", uniqueColumnName);
                this.usedColumnNames.add(uniqueColumnName.toLowerCase());
            } else {
                this.metadata.setColumnProperty("columnName", columnName);
                this.usedColumnNames.add(columnName.toLowerCase());
            }
        } else {
            // With neither naming mode, the field name is used as is and usedColumnNames is not
            // updated.
            this.metadata.setColumnProperty("columnname", columnName);
        }

        // Targets are joined with commas: ["A"] gives "A" and references "[A].[Id]", while
        // ["A","B"] gives "A,B" and empty references.
        int size = field.getCount("referenceto");
        StringBuilder referenceTo = new StringBuilder();

        for (int index = 0; index < size; index++) {
            if (index > 0) {
                referenceTo.append(",");
            }

            referenceTo.append(field.getAt("referenceto", index));
        }

        this.metadata.setColumnProperty("referenceto", referenceTo.toString());

        if (referenceTo.length() > 0 && referenceTo.indexOf(",") == -1) {
            referenceTo = new StringBuilder("[" + referenceTo + "].[Id]");
            this.metadata.setColumnProperty("references", referenceTo.toString());
        } else {
            this.metadata.setColumnProperty("references", "");
        }

        String relationshipName = field.get("relationshipname");

        if (relationshipName == null) {
            relationshipName = "";
        }

        this.metadata.setColumnProperty("namepointing", field.get("namepointing"));

        boolean isNamePointing = Utilities.toBoolean(field.get("namepointing"), false);
        boolean isPolymorphicForeignKey = Utilities.toBoolean(field.get("polymorphicForeignKey"), false);

        // When exactly one of namepointing and polymorphicForeignKey is true, the relationship
        // name is dropped for a field that references more than one table, unless the field is
        // FolderId.
        if ((isNamePointing && !isPolymorphicForeignKey) || (!isNamePointing && isPolymorphicForeignKey)) {
            if (!Utilities.isNullOrEmpty(relationshipName) && referenceTo.toString().indexOf(',') > -1
                    && !columnName.equals("FolderId")) {
                relationshipName = "";
            }
        }

        this.metadata.setColumnProperty("relationshipName", relationshipName);

        soapType = field.get("soaptype");
        type = field.get("type");

        // Address fields return before commit when includeAddressFields is off, so no column is
        // produced for them.
        if (type.equalsIgnoreCase("address")) {
            if (!this.includeAddressFields) {
                return;
            }

            this.metadata.setColumnProperty("isaddresscompoundfield", "true");
        } else if (type.equalsIgnoreCase("complexvalue")) {
            this.metadata.setColumnProperty("xmlcompoundfieldname", columnName);
        }

        this.metadata.setColumnProperty("sf_type", type);
        this.metadata.setColumnProperty("int_DSType", soapType);
        // Normalised to "true" or "false"; a missing value gives "false".
        this.metadata.setColumnProperty("calculated", (Utilities.toBoolean(field.get("calculated"), false) + "").toLowerCase());
        this.metadata.setColumnProperty("calculatedformula", field.get("calculatedformula"));

        // The picklist lists are read by one shared index, and their count is taken from
        // picklistvalues_value.
        size = field.getCount("picklistvalues_value");

        for (int index = 0; index < size; index++) {
            this.metadata.setIndexedColumnProperty("picklist_isactive", field.getAt("picklistvalues_active", index), index);
            this.metadata.setIndexedColumnProperty("picklist_isdefault", field.getAt("picklistvalues_defaultvalue", index), index);
            this.metadata.setIndexedColumnProperty("picklist_label", field.getAt("picklistvalues_label", index), index);
            this.metadata.setIndexedColumnProperty("picklist_value", field.getAt("picklistvalues_value", index), index);
        }

        boolean isString = false;

        // The SOAP type picks the data type; a currency double becomes decimal, and any unmatched
        // type becomes string.
        if (soapType.equalsIgnoreCase("xsd:double")) {
            this.metadata.setColumnProperty("DataTypeName", "double");
            this.metadata.setColumnProperty("NumericPrecision", field.get("precision"));
            this.metadata.setColumnProperty("NumericScale", this.getScale(field));

            if ("currency".equals(type)) {
                this.metadata.setColumnProperty("iscurrency", "true");
                this.metadata.setColumnProperty("DataTypeName", "decimal");
            }
        } else if (soapType.equalsIgnoreCase("xsd:boolean")) {
            this.metadata.setColumnProperty("DataTypeName", "boolean");
        } else if (soapType.equalsIgnoreCase("xsd:int")) {
            this.metadata.setColumnProperty("DataTypeName", "int");
            this.metadata.setColumnProperty("NumericPrecision", field.get("digits"));
            this.metadata.setColumnProperty("NumericScale", field.get("scale"));
        } else if (soapType.equalsIgnoreCase("xsd:date")) {
            this.metadata.setColumnProperty("DataTypeName", "date");
        } else if (soapType.equalsIgnoreCase("xsd:datetime")) {
            this.metadata.setColumnProperty("DataTypeName", "datetime");
        } else if (soapType.equalsIgnoreCase("xsd:time")) {
            this.metadata.setColumnProperty("DataTypeName", "time");
            this.metadata.setColumnProperty("datatype", "time");
        } else {
            this.metadata.setColumnProperty("DataTypeName", "string");
            isString = true;
        }

        String maskType = field.get("masktype");

        // Without a length or mask type, strings always get the length as their size, picklists
        // always get 255, and other types get a size only when the length is not "0".
        if (Utilities.isNullOrEmpty(field.get("length")) || Utilities.isNullOrEmpty(maskType)) {
            String length = field.get("length");

            if (isString || !"0".equals(length)) {
                if (type.equalsIgnoreCase("picklist")) {
                    this.metadata.setColumnProperty("columnsize", "255");
                } else {
                    this.metadata.setColumnProperty("columnsize", length);
                }
            }
        } else {
            // Masked fields get minimum widths: for example an ssn with length 9 becomes 11. An
            // unparsable length defaults to 2000.
            int maxLength = Utilities.toInt(field.get("length"), 2000);

            if ((maskType.equals("ssn") || maskType.equals("sin")) && maxLength < 11) {
                maxLength = 11;
            } else if (maskType.equals("creditCard") && maxLength < 19) {
                maxLength = 19;
            } else if (maskType.equals("nino") && maxLength < 13) {
                maxLength = 13;
            }

            this.metadata.setColumnProperty("columnsize", "" + maxLength);
        }

        String isUpdateable = field.get("updateable");
        String isNullable = field.get("nillable");
        String isCreateable = field.get("createable");

        // A column is read-only only when neither updateable nor createable is "true", ignoring
        // case.
        if (isUpdateable != null && isUpdateable.equalsIgnoreCase("true")) {
            this.metadata.setColumnProperty("isreadonly", "false");
        } else if (isCreateable != null && isCreateable.equalsIgnoreCase("true")) {
            this.metadata.setColumnProperty("isreadonly", "false");
        } else {
            this.metadata.setColumnProperty("isreadonly", "true");
        }

        this.metadata.setColumnProperty("iscreateable", isCreateable);

        boolean isDbGenerated = Utilities.toBoolean(field.get("defaultedOnCreate"), false);

        // With disableisdbgenerated, a defaulted field stays DB-generated only when updateable and
        // nillable are both exactly "false"; updateable "true" makes it false.
        if (isDbGenerated && this.disableDbGenerated) {
            isDbGenerated = "false".equals(isUpdateable) && "false".equals(isNullable);
        }

        this.metadata.setColumnProperty("isdbgenerated", "" + isDbGenerated);

        if (isNullable != null && isNullable.equalsIgnoreCase("true")) {
            this.metadata.setColumnProperty("isnullable", "true");
        } else {
            this.metadata.setColumnProperty("isnullable", "false");
        }

        String description;
        // Description precedence: GetLabelOnly set to true gives the label, then loaded
        // descriptions, then a formatted label sentence.
        String getLabelOnly = this.settings.getProperty("GetLabelOnly");

        if (getLabelOnly != null && getLabelOnly.toLowerCase().equals("true")) {
            description = field.get("label");
        } else if (this.metadataDescription != null) {
            description = this.metadataDescription.getDescription(this.objectName,
                    field.get("name"));
        } else {
            description = Localizer.format("Label {0} corresponds to this field.",
                    new Object[]{field.get("label")});
        }

        this.metadata.setColumnProperty("description", description);

        this.metadata.setColumnProperty("label", field.get("label"));
        this.metadata.setColumnProperty("internal", columnName);
        this.metadata.setColumnProperty("isgroupable", field.get("groupable"));
        this.metadata.setColumnProperty("filterable", field.get("filterable"));
        this.metadata.setColumnProperty("sortable", field.get("sortable"));

        // override the data type of the usage fields of the site table

        if (this.tableNameLower.equals("site")) {
            if (columnName.toLowerCase().equals("dailybandwidthused")
                    || columnName.toLowerCase().equals("dailyrequesttimeused")) {
                this.metadata.setColumnProperty("DataTypeName", "double");
                this.metadata.setColumnProperty("NumericPrecision", "10");
                this.metadata.setColumnProperty("NumericScale", "2");
            }
        }

        // Name, unique or auto-number fields are indexed, but only unique fields are also marked
        // unique.
        if (Utilities.toBoolean(field.get("nameField"), false)
                || Utilities.toBoolean(field.get("unique"), false)
                || Utilities.toBoolean(field.get("autoNumber"), false)
        ) {
            if (Utilities.toBoolean(field.get("unique"), false)) {
                this.metadata.setColumnProperty("isunique", "true");
            }

            this.metadata.setColumnProperty("isindexed", "true");
        }

        // The field name is used for both arguments even when columnname was set to a label or
        // friendly name.
        this.metadata.commitColumn(columnName, columnName);
    }

    /**
     * Gets the scale for the field, considering high scale numbers and the scale override.
     *
     * @param field - table information
     * @return scale for the field
     * @throws ParseException2 if anything goes wrong
     */
    private String getScale(Request field) throws ParseException2 {
        // highScaleNumber forces 8, and a positive override wins over both; for example scale "2",
        // high scale and override 4 give "4".
        String scale = field.get("scale");

        if (Utilities.toBoolean(field.get("highScaleNumber"), false)) {
            scale = "8";
        }

        if (this.scaleOverride > 0) {
            scale = "" + this.scaleOverride;
        }

        return scale;
    }


    // private member fields
    private Hashtable compoundFieldNames = new Hashtable();
    /**
     * Set by loadColumns; addColumn writes through it.
     */
    private Context metadata;
    /**
     * True while fields are buffered instead of written; loadColumns clears it before the replay.
     */
    private Boolean useBulkApi = false;
    private Integer scaleOverride = -1;
    /**
     * Lower-cased names already used, checked by uniqueName in the label and friendly naming
     * modes.
     */
    private List<String> usedColumnNames = new ArrayList<String>();

    /**
     * Fields buffered in bulk mode, in arrival order, replayed once by loadColumns.
     */
    private ArrayList<Request> pendingFields = new ArrayList<Request>();
    private String tableName = "";
    private String tableNameLower = "";
    private String objectName;
    private boolean disableDbGenerated = false;
    private boolean skipFormulaFields;
    /**
     * Null unless column descriptions were requested.
     */
    private MetadataDescription metadataDescription;
}
