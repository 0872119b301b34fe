package RalveLin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
    private Vector messages;

    /** The first value of the name, or null. */
    public String get(String name) {
        return getAt(name, 0);
    }

    /** The value at the index, or null past the last. */
    public String getAt(String name, int index) {
        Integer position = position(name);
        if (position != null) {
            return index > 0 || position >= messages.size() || messages.get(position) == null ? null : messages.get(position).toString();
        }
        List<String> list = values.get(key(name));
        return list == null || index >= list.size() ? null : list.get(index);
    }

    public int getCount(String name) {
        if (position(name) != null) {
            return 1;
        }
        List<String> list = values.get(key(name));
        return list == null ? 0 : list.size();
    }

    /** Replaces all values of the name with this one; null removes the name. */
    public void set(String name, String value) {
        Integer position = position(name);
        if (position != null) {
            if (messages.size() <= position) {
                messages.setSize(position + 1);
            }
            messages.set(position, value);
        } else if (value == null) {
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

    public String getString(String name) {
        return get(name);
    }

    public String getOption(String name) {
        return get(name);
    }

    /** The names held, lowercase: a row's header names by position, then the others in the order first set. */
    public Set<String> names() {
        if (messages == null) {
            return values.keySet();
        }
        String[] headers = new String[columnIndexes.size()];
        for (Object name : columnIndexes.keySet()) {
            int index = (Integer) columnIndexes.get(name);
            if (index < headers.length) {
                headers[index] = name.toString();
            }
        }
        Set<String> names = new LinkedHashSet<String>();
        for (String name : headers) {
            if (name != null) {
                names.add(name);
            }
        }
        names.addAll(values.keySet());
        return names;
    }

    /**
     * A row's values by position: each header name maps to its index in the messages. Rows of one
     * result share the map (its names are made lowercase in place), so a name changed in it is
     * changed for each of them.
     */
    public void putHeaders(HashMap headers) {
        for (Object name : new ArrayList<Object>(headers.keySet())) {
            if (!name.equals(key(name.toString()))) {
                headers.put(key(name.toString()), headers.remove(name));
            }
        }
        columnIndexes = headers;
    }

    public void putMessages(Vector messages) {
        this.messages = new Vector(messages);
    }

    /** The first value of each name, in the order the names were first set. */
    public Iterator<String> getInputs() {
        List<String> inputs = new ArrayList<String>();
        for (List<String> list : values.values()) {
            inputs.add(list.isEmpty() ? null : list.get(0));
        }
        return inputs.iterator();
    }

    /** Removes all values. */
    public void reset() {
        values.clear();
        messages = null;
    }

    private Integer position(String name) {
        return messages == null ? null : (Integer) columnIndexes.get(key(name));
    }

    /** Lowercase column name to the column's position in the row. */
    public HashMap getColumnIndexes() {
        return columnIndexes;
    }

    /** Marks the item as changed since it was last filled. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    private static String key(String name) {
        return name.toLowerCase();
    }
}
