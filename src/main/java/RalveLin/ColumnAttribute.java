package RalveLin;

/** A column that stands for an attribute (name and value) rather than a table field. */
public class ColumnAttribute extends Column {
  private final String attributeName;
  private final String attributeValue;

  public ColumnAttribute(String name, String alias, String attributeName, String attributeValue) {
    super(null, name, alias, null);
    this.attributeName = attributeName;
    this.attributeValue = attributeValue;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public String getAttributeValue() {
    return attributeValue;
  }
}
