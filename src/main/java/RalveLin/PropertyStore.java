package RalveLin;

import java.util.Hashtable;

/**
 * Reads and writes named properties in a table.
 */
class PropertyStore
{
    public static Object get(Hashtable table, String name)
    {
        return table.get(name);
    }

    public static void set(Hashtable table, String name, String value)
    {
        table.put(name, value);
    }
}
