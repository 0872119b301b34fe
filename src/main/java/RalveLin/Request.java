package RalveLin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * An item of named values, such as an operation's inputs, options or an output row. Names are
 * matched ignoring case; a name may hold several values, read by position with getCount and getAt.
 */
public class Request {
    private final LinkedHashMap<String, List<String>> values = new LinkedHashMap<String, List<String>>();
    private HashMap columnIndexes = new HashMap();
    private boolean dirty;

    /** The first value of the name, or null. */
    public String get(String name) {
        return getAt(name, 0);
    }

    /** The value at the index, or null past the last. */
    public String getAt(String name, int index) {
        List<String> list = values.get(key(name));
        return list == null || index >= list.size() ? null : list.get(index);
    }

    public int getCount(String name) {
        List<String> list = values.get(key(name));
        return list == null ? 0 : list.size();
    }

    /** Replaces all values of the name with this one; null removes the name. */
    public void set(String name, String value) {
        if (value == null) {
            values.remove(key(name));
        } else {
            values.put(key(name), new ArrayList<String>(List.of(value)));
        }
    }

    /** Sets the value at the index, filling the positions before it with null. */
    public void setAt(String name, String value, int index) {
        List<String> list = values.computeIfAbsent(key(name), k -> new ArrayList<String>());
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    /** Adds one more value to the name. */
    public void add(String name, String value) {
        values.computeIfAbsent(key(name), k -> new ArrayList<String>()).add(value);
    }

    public void put(String name, String value) {
        set(name, value);
    }

    public String getOption(String name) {
        return get(name);
    }

    /** The names held, lowercase, in the order first set. */
    public Set<String> names() {
        return values.keySet();
    }

    /** A row's values by position: each header name maps to its index in the messages. */
    public void putHeaders(HashMap headers) {
        columnIndexes = new HashMap();
        for (Object name : headers.keySet()) {
            columnIndexes.put(key(name.toString()), headers.get(name));
        }
    }

    public void putMessages(Vector messages) {
        for (Object name : columnIndexes.keySet()) {
            int index = (Integer) columnIndexes.get(name);
            set(name.toString(), index < messages.size() && messages.get(index) != null ? messages.get(index).toString() : null);
        }
    }

    /** Lowercase column name to the column's position in the row. */
    public HashMap getColumnIndexes() {
        return columnIndexes;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    private static String key(String name) {
        return name.toLowerCase();
    }
}
