package RalveLin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Describes the object named by the objectname parameter on the server (describeSObject) and hands
 * each field, or only the one named by the fieldname parameter, to the loader's addColumn. A field
 * item holds each attribute under its name; a nested list such as picklistValues is kept as
 * multi-valued items named list_attribute, e.g. picklistValues_label.
 */
public class FieldDescriber {
    public void describe(Context context, MetadataLoader loader) throws ParseException2 {
        String only = context.getParameter("fieldname");
        NodeList fields = context.getSettings().call("<describeSObject><sObjectType>"
                + StringUtil.escapeXml(context.getParameter("objectname")) + "</sObjectType></describeSObject>")
                .getElementsByTagNameNS("*", "fields");
        for (int i = 0; i < fields.getLength(); i++) {
            Request field = new Request();
            for (Node node = fields.item(i).getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    boolean nested = false;
                    for (Node inner = node.getFirstChild(); inner != null; inner = inner.getNextSibling()) {
                        if (inner instanceof Element) {
                            field.add(node.getLocalName() + "_" + inner.getLocalName(), inner.getTextContent());
                            nested = true;
                        }
                    }
                    if (!nested) {
                        field.add(node.getLocalName(), node.getTextContent());
                    }
                }
            }
            if (StringUtil.isNullOrEmpty(only) || only.equalsIgnoreCase(field.get("name"))) {
                loader.addColumn(field);
            }
        }
    }
}
