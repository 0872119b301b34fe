package RalveLin;

import java.util.List;

/**
 * Base of the loaders that commit an object's columns to a Context. initialize takes the context's
 * input and settings and the name options: label names, friendly names without the custom suffix
 * (StripCustomSuffix) and address fields (AggregateCompoundFields). No property table lists a
 * setting for label names; UseDisplayNames is the name this library reads for it. nameOptions
 * reads the three for QueryExtractorBase too.
 */
public abstract class MetadataLoader {
    protected Request input;
    protected ConnectionSettings settings;
    protected boolean useLabelNames;
    protected boolean useFriendlyNames;
    protected boolean includeAddressFields;

    public abstract String getPrefix();

    public abstract void loadColumns(Context context) throws ParseException2;

    /** Called by FieldDescriber for each field of the object. */
    public abstract void addColumn(Request field) throws ParseException2;

    public void initialize(Context context) {
        input = context.getRequest();
        settings = context.getSettings();
        boolean[] names = nameOptions(settings);
        useLabelNames = names[0];
        useFriendlyNames = names[1];
        includeAddressFields = names[2];
    }

    /** UseDisplayNames, StripCustomSuffix and AggregateCompoundFields, in that order (false when unset). */
    static boolean[] nameOptions(ConnectionSettings settings) {
        return new boolean[] {StringUtil.toBoolean(settings.getProperty("UseDisplayNames"), false),
                StringUtil.toBoolean(settings.getProperty("StripCustomSuffix"), false),
                StringUtil.toBoolean(settings.getProperty("AggregateCompoundFields"), false)};
    }

    /** True for a custom name, which ends in "__c". */
    public boolean hasCustomSuffix(String name) {
        return name.toLowerCase().endsWith("__c");
    }

    /**
     * The name, or else the first fallback, not yet in used (lowercase names); failing both, the
     * name with the first number that makes it unique, e.g. "Name1".
     */
    protected String uniqueName(List<String> used, String name, String... fallbacks) {
        if (!used.contains(name.toLowerCase())) {
            return name;
        }
        for (String fallback : fallbacks) {
            if (!used.contains(fallback.toLowerCase())) {
                return fallback;
            }
        }
        for (int n = 1; ; n++) {
            if (!used.contains((name + n).toLowerCase())) {
                return name + n;
            }
        }
    }
}
