package RalveLin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The context one operation runs in: its parameters (the input item, then the connection
 * properties) and options, the connection settings, the output item and the rows and columns it
 * commits, a state store kept across calls, and running one operation from another. A context made
 * by execute for the inner operation shares its committed rows, columns and stored objects.
 */
public class Context implements MetadataDescriptionProvider {
    private final ConnectionSettings settings;
    private final Request input;
    private final Request options;
    private final List<Request> rows;
    private final List<Request> columns;
    private final Map<String, Object> objects;
    private String name = "";
    private Request output = new Request();
    private Request column = new Request();
    private QueryExtractorBase rowHandler;

    public Context(ConnectionSettings settings, Request input) {
        this(settings, input, new Request(), new ArrayList<Request>(), new ArrayList<Request>(), new HashMap<String, Object>());
        objects.put("statestore", new StateStore());
    }

    private Context(ConnectionSettings settings, Request input, Request options, List<Request> rows,
                    List<Request> columns, Map<String, Object> objects) {
        this.settings = settings;
        this.input = input;
        this.options = options;
        this.rows = rows;
        this.columns = columns;
        this.objects = objects;
    }

    /**
     * A context for a step run from the parent: its own input and options, the parent's settings,
     * rows and stored objects; each row committed goes through the row handler's postProcess.
     */
    public Context(Context parent, Request input, Request options, QueryExtractorBase rowHandler) {
        this(parent.settings, input, options, parent.rows, parent.columns, parent.objects);
        this.name = parent.name;
        this.rowHandler = rowHandler;
    }

    public ConnectionSettings getSettings() {
        return settings;
    }

    /** The connection properties as an item. */
    public Request getConfig() {
        return settings;
    }

    /** The operation's request: its input item. */
    public Request getRequest() {
        return input;
    }

    /** The input's value of the name, else the connection property of that name. */
    public String getParameter(String name) {
        String value = input.get(name);
        return value != null ? value : settings.getProperty(name);
    }

    public Request getOptions() {
        return options;
    }

    public String getOption(String name) {
        return options.get(name);
    }

    public String getName() {
        return name;
    }

    public Object getObject(String name) {
        return objects.get(name);
    }

    /** The state store kept under the name, made on first use. */
    public Object getStateStore(String name) {
        return objects.computeIfAbsent(name, k -> new StateStore());
    }

    /** The row being filled; commit adds it to the committed rows and starts the next. */
    public Request getOutput() {
        return output;
    }

    public void commit() throws ParseException2 {
        if (rowHandler != null) {
            rowHandler.postProcess(output);
        }
        rows.add(output);
        output = new Request();
    }

    public List<Request> getRows() {
        return rows;
    }

    /** The context writes the columns itself. */
    public Context getColumnWriter() {
        return this;
    }

    /** Drops the properties of a column not committed and starts a new one. */
    public void startColumn(String columnName) {
        column = new Request();
        if (columnName != null) {
            column.set("ColumnName", columnName);
        }
    }

    public void setColumnProperty(String name, String value) {
        column.set(name, value);
    }

    public void setIndexedColumnProperty(String name, String value, int index) {
        column.setAt(name, value, index);
    }

    /**
     * Commits the column being written, named columnName unless a ColumnName property was set,
     * with internal as its Internal name unless set, and starts the next.
     */
    public void commitColumn(String columnName, String internal) {
        if (column.get("ColumnName") == null) {
            column.set("ColumnName", columnName);
        }
        if (column.get("Internal") == null) {
            column.set("Internal", internal);
        }
        columns.add(column);
        column = new Request();
    }

    public List<Request> getColumns() {
        return columns;
    }

    /**
     * Runs the describer as an inner operation with its own input and options; a column it left
     * uncommitted (a field the loader skipped) is dropped when it returns.
     */
    public void execute(FieldDescriber describer, Request input, MetadataLoader loader, Request options) throws ParseException2 {
        Context inner = new Context(settings, input, options, rows, columns, objects);
        inner.name = "FieldDescriber";
        describer.describe(inner, loader);
        column = new Request();
    }

    /** Fills the field descriptions of the objects named in the description from the Metadata API. */
    @Override
    public void loadDescriptions(MetadataDescription description, Request input) throws ParseException2 {
        StringBuilder names = new StringBuilder();
        for (Object objectName : description.getNames()) {
            names.append("<fullNames>").append(StringUtil.escapeXml(objectName.toString())).append("</fullNames>");
        }
        for (XmlElement record : settings.callMetadata("<readMetadata><type>CustomObject</type>" + names + "</readMetadata>")
                .findAll("records")) {
            for (XmlElement field : record.findAll("fields")) {
                description.setDescription(ConnectionSettings.text(record, "fullName"),
                        ConnectionSettings.text(field, "fullName"), ConnectionSettings.text(field, "description"));
            }
        }
    }
}
