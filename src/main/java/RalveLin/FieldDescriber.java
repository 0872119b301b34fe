package RalveLin;

/**
 * Describes the object named by the objectname parameter on the server (describeSObject) and hands
 * each field, or only the one named by the fieldname parameter, to the loader's addColumn. A field
 * item holds each attribute under its name; a nested list such as picklistValues is kept as
 * multi-valued items named list_attribute, e.g. picklistValues_label.
 */
public class FieldDescriber {
    public void describe(Context context, MetadataLoader loader) throws ParseException2 {
        String only = context.getParameter("fieldname");
        for (XmlElement element : context.getSettings().call("<describeSObject><sObjectType>"
                + StringUtil.escapeXml(context.getParameter("objectname")) + "</sObjectType></describeSObject>")
                .findAll("fields")) {
            Request field = new Request();
            for (XmlElement node : element.getChildren()) {
                for (XmlElement inner : node.getChildren()) {
                    field.add(node.localName() + "_" + inner.localName(), inner.text());
                }
                if (node.childCount() == 0) {
                    field.add(node.localName(), node.text());
                }
            }
            if (StringUtil.isNullOrEmpty(only) || only.equalsIgnoreCase(field.get("name"))) {
                loader.addColumn(field);
            }
        }
    }
}
