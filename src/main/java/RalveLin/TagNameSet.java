package RalveLin;

/**
 * The names one script tag goes by, with and without a prefix.
 */
public class TagNameSet {
    private final String[] names;

    public TagNameSet(String... names) {
        this.names = names;
    }

    /**
     * @param element element
     * @return the name of the set the element has, or null if it has none of them
     */
    public String match(XmlElement element) {
        for (String n : this.names) {
            if (n.equals(element.name)) {
                return n;
            }
        }
        return null;
    }

    /**
     * @param tagName a tag name such as rsb:try
     * @param name    a name without prefix
     * @return name under the prefix of tagName, such as rsb:finally
     */
    public static String qualify(String tagName, String name) {
        int colon = tagName.indexOf(':');
        return colon < 0 ? name : tagName.substring(0, colon + 1) + name;
    }
}
