/*
 * Checks PropertyBag's typed getters, which return a type-specific fallback or a given default
 * when the stored value has another type or is missing. The second test shows that put keeps a
 * key's first value, that putAll overwrites, and that clear empties the bag.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PropertyBagTest {
    static final PropertyKey S = new PropertyKey(), A = new PropertyKey(), B = new PropertyKey(),
        I = new PropertyKey(), N = new PropertyKey();

    @Test
    void typedReadsWithDefaults() {
        PropertyBag bag = new PropertyBag().put(S, "x").put(A, new String[] {"p", "", null, "q"})
            .put(B, true).put(I, 5).put(N, null);
        assertEquals("x", bag.getString(S));
        // A String array read as a string is joined with commas, with the empty and null entries
        // left out.
        assertEquals("p,q", bag.getString(A));
        // A stored non-string value reads as the empty string, or as the given default on the line
        // after.
        assertEquals("", bag.getString(I));
        assertEquals("d", bag.getString(B, "d"));
        // The array itself keeps all 4 entries, including the empty string and null.
        assertEquals(4, bag.getStringArray(A).length);
        assertEquals(0, bag.getStringArray(S).length);
        assertTrue(bag.getBoolean(B));
        assertFalse(bag.getBoolean(S));
        assertEquals(5, bag.getInt(I));
        // A non-integer value reads as -1, just as a missing key does after clear.
        assertEquals(-1, bag.getInt(S));
        assertNull(bag.getObject(N));
        // A key stored with null returns the default from the two-argument getObject.
        assertEquals("d", bag.getObject(N, "d"));
    }

    @Test
    void putKeepsFirstPutAllOverwritesClearEmpties() {
        // The first put wins even when its value is null, so the later "later" is ignored.
        PropertyBag bag = new PropertyBag().put(S, "first").put(S, "second").put(N, null).put(N, "later");
        assertEquals("first", bag.getString(S));
        assertNull(bag.getObject(N));
        // putAll replaces an existing value instead of keeping the first one.
        bag.putAll(new PropertyBag().put(S, "other").put(I, 2));
        assertEquals("other", bag.getString(S));
        assertEquals(2, bag.getInt(I));
        bag.clear();
        assertEquals("", bag.getString(S));
        assertEquals(-1, bag.getInt(I));
    }
}
