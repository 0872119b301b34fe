package RalveLin;

import java.util.TreeMap;

/** A column's description: its name, SQL type code, whether it may be null, and named properties (names ignore case). */
public class Attribute
{
    private final String name;
    private final int type;
    private final boolean nullable;
    private final TreeMap<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public Attribute(String name, int type, boolean nullable)
    {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public String getProperty(String name)
    {
        return properties.get(name);
    }

    public void setProperty(String name, String value)
    {
        properties.put(name, value);
    }
}
