package RalveLin;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An element of an XML tree: its qualified name (prefix kept, as written), its attributes in
 * document order as {name, value} pairs, the line it starts on, the handler the owner of the tree
 * hangs on it, its child elements in order and the text directly inside it.
 * {@link #parse(String, boolean)} builds the tree from XML text with the JDK's parser.
 */
public class XmlElement {
    public String name;
    public Vector<String[]> attributes = new Vector<>();
    public int position;
    public Object handler;
    /** How much of its parent's text comes before this element. */
    int textOffset;

    private final Vector<XmlElement> children = new Vector<>();
    private final StringBuilder text = new StringBuilder();

    public XmlElement(String name, int position) {
        this.name = name;
        this.position = position;
    }

    /**
     * @return the child elements, in document order
     */
    public Vector<XmlElement> getChildren() {
        return this.children;
    }

    public void removeChild(XmlElement child) {
        this.children.removeElement(child);
    }

    /**
     * @param name attribute name
     * @return the attribute's value, or null if the element has no such attribute
     */
    public String getAttribute(String name) {
        for (String[] a : this.attributes) {
            if (a[0].equals(name)) {
                return a[1];
            }
        }
        return null;
    }

    public int childCount() {
        return this.children.size();
    }

    public XmlElement child(int index) {
        return this.children.elementAt(index);
    }

    /**
     * @param name a name with or without its prefix
     * @return true if this element has that qualified name, or that local name when no prefix is
     * given
     */
    public boolean hasName(String name) {
        return this.name.equals(name) || name.indexOf(':') < 0 && this.name.endsWith(":" + name);
    }

    /**
     * @param name a name, matched as in {@link #hasName(String)}
     * @return the first element below this one with that name, depth first, or null
     */
    public XmlElement find(String name) {
        for (XmlElement c : this.children) {
            XmlElement found = c.hasName(name) ? c : c.find(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @param name a name, matched as in {@link #hasName(String)}
     * @return every element below this one with that name, in document order
     */
    public Vector<XmlElement> findAll(String name) {
        Vector<XmlElement> found = new Vector<>();
        for (XmlElement c : this.children) {
            if (c.hasName(name)) {
                found.addElement(c);
            }
            found.addAll(c.findAll(name));
        }
        return found;
    }

    /**
     * @return the name without its prefix
     */
    public String localName() {
        return this.name.substring(this.name.indexOf(':') + 1);
    }

    /**
     * @return the text directly inside this element, child elements left out
     */
    public String text() {
        return this.text.toString();
    }

    /**
     * Parses XML text into a tree of elements.
     *
     * @param xml    the XML text
     * @param secure true to refuse documents with a DOCTYPE (and so any entity declarations)
     * @return the root element
     * @throws ParseException2 with code "xml" if the text is not well-formed XML
     */
    public static XmlElement parse(String xml, boolean secure) throws ParseException2 {
        final Vector<XmlElement> open = new Vector<>();
        final XmlElement[] root = new XmlElement[1];
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            if (secure) {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
                private Locator locator;

                @Override
                public void setDocumentLocator(Locator locator) {
                    this.locator = locator;
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    XmlElement e = new XmlElement(qName, this.locator == null ? 0 : this.locator.getLineNumber());
                    for (int i = 0; i < atts.getLength(); i++) {
                        e.attributes.addElement(new String[] {atts.getQName(i), atts.getValue(i)});
                    }
                    if (open.isEmpty()) {
                        root[0] = e;
                    } else {
                        e.textOffset = open.lastElement().text.length();
                        open.lastElement().children.addElement(e);
                    }
                    open.addElement(e);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    open.removeElementAt(open.size() - 1);
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    if (!open.isEmpty()) {
                        open.lastElement().text.append(ch, start, length);
                    }
                }
            });
        } catch (Exception ex) {
            throw new ParseException2("xml", StringUtil.getMessage(ex));
        }
        return root[0];
    }
}
