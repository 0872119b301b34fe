package RalveLin;

/**
 * A script element that is handed each of its child elements once all handlers are set.
 */
public interface ElementContainer {
    /**
     * @param child child element, its handler already set
     * @throws ScriptDefinitionException if the child is not allowed there
     */
    void addChild(XmlElement child) throws ScriptDefinitionException;
}
