package RalveLin;

/** Rows of a result, read forward: next() moves to a row, getValue reads its columns. */
interface RowIterator {
    boolean reset() throws Exception;

    boolean next() throws Exception;

    boolean moveTo(int index) throws Exception;

    void close() throws Exception;

    Attribute[] getColumns() throws Exception;

    Object getValue(int column) throws Exception;

    Object getTypedValue(int column, int type) throws Exception;

    int getColumnCount();

    int getRowCount() throws Exception;

    void setBuilder(StatementBuilder builder);
}
