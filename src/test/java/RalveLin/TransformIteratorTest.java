/*
 * Tests TransformIterator, which reads rows from a RowIterator and passes each one through a
 * RowTransform. Rows is a fixed source that records whether it was closed. Actions drops a row by
 * setting an empty state.rows, splits it by setting two rows, or replaces state.row, and otherwise
 * leaves the row alone. The tests check output order and that the source's column list, row count
 * and close pass through. They also check the column count when the transform supplies columns and
 * when prepareColumns fails.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TransformIteratorTest {
    /** A source over fixed rows. */
    static class Rows implements RowIterator {
        final Attribute[] columns = {new Attribute("Action", 12, true), new Attribute("Value", 12, true)};
        final Object[][] rows;
        /**
         * Starting at -1 puts the cursor before the first row, so the first next() moves to row 0.
         */
        int at = -1;
        boolean closed;

        Rows(Object[]... rows) { this.rows = rows; }
        public boolean reset() { return false; }
        public boolean next() { return ++at < rows.length; }
        public boolean moveTo(int index) { return false; }
        public void close() { closed = true; }
        public Attribute[] getColumns() { return columns; }
        public Object getValue(int column) { return rows[at][column]; }
        public Object getTypedValue(int column, int type) { return null; }
        public int getColumnCount() { return 2; }
        public int getRowCount() { return rows.length; }
        public void setBuilder(StatementBuilder builder) { }
    }

    /** Keeps, drops, splits or replaces each row as its first column says. */
    static class Actions implements RowTransform {
        Attribute[] columns;
        boolean fail;

        public void prepareColumns(TransformState state) throws Exception {
            if (fail) throw new Exception("no columns");
            state.columns = columns;
        }

        public void transformRow(TransformState state) {
            Object[] v = state.row.values;
            // state.rows is cleared for each row so that only this row's action sets it. A keep
            // row ends with state.rows null and state.row untouched, and it is passed through as
            // it was.
            state.rows = null;
            if ("drop".equals(v[0])) state.rows = new Row[0];
            else if ("split".equals(v[0])) state.rows = new Row[] {new Row(new Object[] {"a", v[1]}), new Row(new Object[] {"b", v[1]})};
            else if ("upper".equals(v[0])) state.row = new Row(new Object[] {v[0], v[1].toString().toUpperCase()});
        }
    }

    private static List<String> read(TransformIterator it) throws Exception {
        List<String> out = new ArrayList<>();
        while (it.next()) out.add(it.getValue(0) + ":" + it.getValue(1));
        return out;
    }

    @Test
    void keepsReplacesExpandsAndDropsRows() throws Exception {
        Rows source = new Rows(new Object[] {"keep", "x"}, new Object[] {"drop", "y"}, new Object[] {"drop", "z"},
            new Object[] {"split", "s"}, new Object[] {"upper", "u"}, new Object[] {"keep", "k"});
        TransformIterator it = new TransformIterator(new Actions(), new TransformContext(), source);
        // The two consecutive drops yield nothing, split yields two rows and upper replaces its
        // row. getRowCount still reports the source's 6, not the 5 rows produced. With
        // Actions.columns left null, the columns are the source's own array.
        assertEquals(List.of("keep:x", "a:s", "b:s", "upper:U", "keep:k"), read(it));
        assertEquals(6, it.getRowCount());
        assertSame(source.columns, it.getColumns());
        assertEquals("Transform does not support getting value with specified type", assertThrows(Exception.class, () -> it.getTypedValue(0, 12)).getMessage());
        it.close();
        assertTrue(source.closed);

        // Here 199,999 dropped rows come before the one kept row. The iterator has to skip all of
        // them in a single next() call to return the last row.
        Object[][] dropped = new Object[200000][];
        java.util.Arrays.fill(dropped, new Object[] {"drop", "d"});
        dropped[dropped.length - 1] = new Object[] {"keep", "last"};
        assertEquals(List.of("keep:last"), read(new TransformIterator(new Actions(), new TransformContext(), new Rows(dropped))));
    }

    @Test
    void columnsFromTransformOrNoneWhenUnavailable() throws Exception {
        Actions t = new Actions();
        // Columns set by the transform decide the count, here 1. If prepareColumns throws,
        // construction still succeeds and the iterator reports 0 columns.
        t.columns = new Attribute[] {new Attribute("Only", 12, true)};
        assertEquals(1, new TransformIterator(t, new TransformContext(), new Rows()).getColumnCount());
        t.fail = true;
        TransformIterator broken = new TransformIterator(t, new TransformContext(), new Rows());
        assertEquals(0, broken.getColumnCount());
    }
}
