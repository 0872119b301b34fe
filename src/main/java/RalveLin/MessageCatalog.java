package RalveLin;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Plain message catalog: section S is the properties resource RalveLin/S.properties on the class
 * path, holding key=text lines. Errors and messages share one table, so the flags do not change
 * the lookup.
 */
class MessageCatalog {

    /** The text of key in section, or "" when the section or key is missing. */
    public static String lookup(int flags, String section, String key) {
        try {
            return ResourceBundle.getBundle("RalveLin." + section).getString(key);
        } catch (MissingResourceException e) {
            return "";
        }
    }
}
