/*
 * Tests SortableKey, which wraps a ColumnDef built here by the key helper. The tests cover loading
 * a value from a CommandContext by column name and a value that can only be set once. They also
 * cover adjust working on a copy of the column, the natural and ORDER orderings, and equality by
 * table and name regardless of case.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class SortableKeyTest {
    private static SortableKey key(String name, String table, int index, int order, boolean isKey) {
        return new SortableKey(new ColumnDef(new Attribute(name, 12, true), table, index, order, isKey));
    }

    @Test
    void loadsValueFromContextOnlyForKnownColumns() throws Exception {
        // The context's attribute NAME matches the key's Name despite the case difference, so
        // loadValue succeeds and the key holds 4. Other has no match, so loadValue returns false
        // and the value stays UNSET.
        CommandContext ctx = new CommandContext(List.of(new Attribute("NAME", 4, true)));
        SortableKey known = key("Name", "Account", 0, 0, false);
        assertTrue(known.loadValue(ctx));
        assertEquals(4, known.getValue());
        SortableKey unknown = key("Other", "Account", 0, 0, false);
        assertFalse(unknown.loadValue(ctx));
        assertEquals(SortableKey.UNSET, unknown.getValue());
    }

    @Test
    void setValueOnceAndAdjustOnACopy() throws Exception {
        SortableKey k = key("Name", "Account", 1, 5, false);
        ColumnDef original = k.getColumn();
        // Only the first setValue counts, so the key keeps 3 rather than 7. That call also sets
        // the wrapped column's index to 3.
        k.setValue(3);
        k.setValue(7);
        assertEquals(3, k.getValue());
        assertEquals(3, original.getIndex());

        // After two adjust(2) calls, the key's column has order 3. The key now holds a different
        // ColumnDef, while the original still has order 5.
        k.adjust(2);
        k.adjust(2);
        assertEquals(3, k.getColumn().getOrder());
        assertNotSame(original, k.getColumn());
        assertEquals(5, original.getOrder());
    }

    @Test
    void ordersKeysByOrderOthersByTableThenName() {
        SortableKey k2 = key("Z", "B", 0, 2, true), k1 = key("Y", "B", 0, 1, true);
        SortableKey b = key("name", "b", 0, 0, false), a2 = key("Zip", "a", 0, 0, false), a1 = key("City", "A", 0, 0, false);
        List<SortableKey> keys = new ArrayList<>(List.of(k2, k1));
        // A null comparator uses the natural order, which puts key columns by their order value, 1
        // before 2. ORDER sorts non-key columns by table regardless of case ("A" and "a" before
        // "b"), then by name, giving City, Zip, name. Key columns report hidden; the others do
        // not.
        keys.sort(null);
        assertEquals(List.of(k1, k2), keys);
        keys = new ArrayList<>(List.of(b, a2, a1));
        keys.sort(SortableKey.ORDER);
        assertEquals("City", keys.get(0).getName());
        assertEquals("Zip", keys.get(1).getName());
        assertEquals("name", keys.get(2).getName());
        assertTrue(k1.isHidden());
        assertFalse(b.isHidden());
    }

    @Test
    void equalByTableAndNameIgnoringCase() {
        // Keys whose table and name differ only in case are equal and hash alike, so the set keeps
        // one of them; index and order play no part. A different table makes the keys unequal,
        // even for key columns.
        HashSet<SortableKey> set = new HashSet<>(List.of(key("Name", "Account", 0, 0, false), key("NAME", "account", 3, 1, false)));
        assertEquals(1, set.size());
        assertNotEquals(key("Name", "Account", 0, 0, false), key("Name", "Contact", 0, 0, false));
        SortableKey name = key("Name", "Account", 0, 0, false);
        assertNotEquals(name, Integer.valueOf(name.hashCode()));
        assertNotEquals(key("Id", "Account", 0, 0, true), key("Id", "Contact", 0, 1, true));
    }
}
