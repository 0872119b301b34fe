package RalveLin;

/**
 * A script element that is written wrongly; the code is the tag it concerns.
 */
public class ScriptDefinitionException extends ParseException2 {
    public ScriptDefinitionException(String tagName, String message, XmlElement element) {
        super(tagName, message);
    }
}
