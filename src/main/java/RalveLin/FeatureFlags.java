package RalveLin;

/** Names of the feature flags; a flag is on when the system property of its name is "true". */
class FeatureFlags {
    public static final String MESSAGE_FORMATTING = "RalveLin.messageFormatting";
}
