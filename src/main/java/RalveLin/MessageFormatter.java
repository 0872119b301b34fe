/*
 * Looks up catalog messages by section and key. formatMessage and formatError pass different fixed
 * codes to MessageCatalog.lookup, and both return an empty string when message formatting is
 * disabled.
 */
package RalveLin;

class MessageFormatter {

    public static String formatMessage(String section, String key) {
        return formatMessageWithCode(-2147483646, section, key);
    }

    public static String formatError(String section, String key) {
        return formatMessageWithCode(-2147483647, section, key);
    }

    private static String formatMessageWithCode(int flags, String section, String key) {
        if (TextUtil.isEnabled(FeatureFlags.MESSAGE_FORMATTING)) {
            return MessageCatalog.lookup(flags, section, key);
        } else {
            return "";
        }
    }
}
