package RalveLin;

/** Finds a server object (describeGlobal) by its API name, its label or its name without "__c". */
public class TableLookup {
    /** The object's entry, with its API name as "internal" and its "label", or null. */
    public static TableEntry find(Context context, String name, boolean ignoreCase) throws ParseException2 {
        for (XmlElement object : context.getSettings().call("<describeGlobal/>").findAll("sobjects")) {
            String internal = ConnectionSettings.text(object, "name");
            String label = ConnectionSettings.text(object, "label");
            String friendly = internal.toLowerCase().endsWith("__c") ? internal.substring(0, internal.length() - 3) : internal;
            for (String candidate : new String[]{internal, label, friendly}) {
                if (ignoreCase ? candidate.equalsIgnoreCase(name) : candidate.equals(name)) {
                    TableEntry entry = new TableEntry();
                    entry.set("internal", internal);
                    entry.set("label", label);
                    return entry;
                }
            }
        }
        return null;
    }
}
