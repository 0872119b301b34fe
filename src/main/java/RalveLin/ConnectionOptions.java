package RalveLin;

/** A connection's properties read as options, with the date settings they give. */
public class ConnectionOptions extends ConnectionSettings {
  public boolean getBoolean(String name, boolean defaultValue) {
    return StringUtil.toBoolean(getProperty(name), defaultValue);
  }

  public DateFormatSettings getPrimaryDateSettings() {
    return ValueType.createDateSettings(this);
  }

  public DateFormatSettings getSecondaryDateSettings() {
    return ValueType.createTimeSettings(this);
  }
}
