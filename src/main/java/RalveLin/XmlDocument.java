package RalveLin;

/**
 * An XML document read and walked by path as in XmlKeyStore. The selected element's attributes are
 * its fields (size, nameAt, valueAt); its child elements are counted and named by childCount and
 * qualifiedNameAt.
 */
public class XmlDocument extends XmlKeyStore {

    public XmlDocument() {
        super(null, null);
    }

    /** The number of attributes of the selected element. */
    public int size() {
        return selected().attributes.size();
    }

    public String nameAt(int index) {
        return selected().attributes.get(index)[0];
    }

    public String valueAt(int index) {
        return selected().attributes.get(index)[1];
    }

    public int childCount() {
        return count();
    }

    /** The name, prefix included, of the selected element's child at the index. */
    public String qualifiedNameAt(int index) {
        return selected().child(index).name;
    }

    public String textValue() {
        return getText();
    }

    /** The selected element, itself included, written out as XML text. */
    public String innerXml() {
        StringBuilder sb = new StringBuilder();
        write(selected(), sb);
        return sb.toString();
    }

    private static void write(XmlElement element, StringBuilder sb) {
        sb.append('<').append(element.name);
        for (String[] attribute : element.attributes) {
            sb.append(' ').append(attribute[0]).append("=\"").append(StringUtil.escapeXml(attribute[1])).append('"');
        }
        sb.append('>');
        // Text and child elements in document order: each child where its parent's text had got to.
        String text = element.text();
        int from = 0;
        for (XmlElement child : element.getChildren()) {
            sb.append(StringUtil.escapeXml(text.substring(from, child.textOffset)));
            from = child.textOffset;
            write(child, sb);
        }
        sb.append(StringUtil.escapeXml(text.substring(from))).append("</").append(element.name).append('>');
    }
}
