package RalveLin;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * This class contains a bunch of properties used to hold behavioral information.
 */
public class PropertyBag {
    private HashMap<PropertyKey, Object> values = new HashMap<PropertyKey, Object>();

    /**
     * Marks that a certain property is to be set to the passed value,
     * unless a value is already present for the key.
     *
     * @param key   the key for the value to be set
     * @param value the value to set for the given key
     * @return this instance of the property bag, for chaining
     */
    public PropertyBag put(PropertyKey key, Object value) {
        // A key already present keeps its value, even when that stored value is null.
        putIfAbsent(key, value);
        return this;
    }

    /**
     * Gets a property value on a key as a String.
     * Given requested value does not exist, an empty string will be returned.
     *
     * @param key the key for the value
     * @return the property value if stored as string or empty string
     */
    public String getString(PropertyKey key) {
        return getString(key, "");
    }

    /**
     * Gets a property value on a key as a String.
     * Given requested value does not exist, the given default value will be used.
     *
     * @param key          the key for the value
     * @param defaultValue the default value that will be used in case of a value for the given key is not present
     * @return a property value for the given key, stored as String,
     * or the default value in case the value is not present
     */
    public String getString(PropertyKey key, String defaultValue) {
        Object value = lookup(key);

        // A String[] is joined with commas; any other type gives the default rather than a
        // conversion.
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof String[]) {
            return Utilities.join(",", (String[]) value, true);
        }

        return defaultValue;
    }

    /**
     * Gets a property value on a key as a String array.
     * Given requested value does not exist, an empty array will be returned.
     *
     * @param key the key for the value
     * @return the property value if stored as string array or empty array
     */
    public String[] getStringArray(PropertyKey key) {
        // A new empty array is returned on each call, so callers never share a default.
        return getStringArray(key, new String[0]);
    }

    /**
     * Gets a property value on a key as a String array.
     * Given requested value does not exist, the given default value will be used.
     *
     * @param key          the key for the value
     * @param defaultValue the default value that will be used in case of a value for the given key is not present
     * @return a property value for the given key, stored as String array,
     * or the default value in case the value is not present
     */
    public String[] getStringArray(PropertyKey key, String[] defaultValue) {
        Object value = lookup(key);

        if (value instanceof String[]) {
            return (String[]) value;
        }

        return defaultValue;
    }

    /**
     * Gets a property value on a key as a boolean.
     * Given requested value does not exist, false will be returned.
     *
     * @param key the key for the value
     * @return the property value if stored as boolean or false
     */
    public boolean getBoolean(PropertyKey key) {
        return getBoolean(key, false);
    }

    /**
     * Gets a property value on a key as a boolean.
     * Given requested value does not exist, the given default value will be used.
     *
     * @param key          the key for the value
     * @param defaultValue the default value that will be used in case of a value for the given key is not present
     * @return a property value for the given key, stored as boolean,
     * or the default value in case the value is not present
     */
    public boolean getBoolean(PropertyKey key, boolean defaultValue) {
        Object value = lookup(key);

        // No conversion: a stored "true" String still gives the default.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        return defaultValue;
    }

    /**
     * Gets a property value on a key as an Integer.
     * Given requested value does not exist, -1 will be returned.
     *
     * @param key the key for the value
     * @return the property value if stored as integer or -1
     */
    public int getInt(PropertyKey key) {
        return getInt(key, -1);
    }

    /**
     * Gets a property value on a key as an Integer.
     * Given requested value does not exist, the given default value will be used.
     *
     * @param key          the key for the value
     * @param defaultValue the default value that will be used in case of a value for the given key is not present
     * @return a property value for the given key, stored as Integer,
     * or the default value in case the value is not present
     */
    public int getInt(PropertyKey key, int defaultValue) {
        Object value = lookup(key);

        // No conversion: a stored "5" String still gives the default.
        if (value instanceof Integer) {
            return (Integer) value;
        }

        return defaultValue;
    }

    /**
     * Gets a property value on a key as an Object.
     * Given requested value does not exist, null will be returned.
     *
     * @param key the key for the value
     * @return the property value if stored as Object or null
     */
    public Object getObject(PropertyKey key) {
        // Returns null both for a missing key and for a key stored with null.
        return lookup(key);
    }

    /**
     * Gets a property value on a key as an Object.
     * Given requested value does not exist, the given default value will be used.
     *
     * @param key          the key for the value
     * @param defaultValue the default value that will be used in case of a value for the given key is not present
     * @return a property value for the given key, stored as Object,
     * or the default value in case the value is not present
     */
    public Object getObject(PropertyKey key, Object defaultValue) {
        Object value = lookup(key);

        // A key stored with null also yields the default.
        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    /**
     * <p>
     * Clears all data that was added to the PropertyBag.
     * </p>
     */
    public void clear() {
        values.clear();
    }

    /**
     * <p>
     * Adds all values from another PropertyBag instance to this bag, overwriting existing values.
     * </p>
     *
     * @param otherBag The other PropertyBag that is copied to this instance.
     */
    public void putAll(PropertyBag otherBag) {
        Enumeration<PropertyKey> keys = Utilities.keys(otherBag.values);

        while (keys.hasMoreElements()) {
            PropertyKey key = keys.nextElement();
            // Overwrites existing keys and copies value references, not the values themselves.
            values.put(key, otherBag.values.get(key));
        }
    }

    private void putIfAbsent(PropertyKey key, Object value) {
        if (!values.containsKey(key)) {
            values.put(key, value);
        }
    }

    private Object lookup(PropertyKey key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }

        return null;
    }
}
