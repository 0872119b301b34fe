package RalveLin;

/**
 * Class TransformIterator.
 */

class TransformIterator implements RowIterator {
    private TransformContext context;

    private Row[] buffer;
    private Row current;
    private int bufferIndex;

    private RowTransform transform;
    private RowIterator source;

    private TransformState state;
    private Attribute[] columns;
    private Object[] values;

    /**
     * Constructor
     *
     * @param transform - transform
     * @param context   - transform context
     * @param source    - source iterator
     * @throws Exception if anything goes wrong
     */
    public TransformIterator(RowTransform transform, TransformContext context, RowIterator source) throws Exception {
        this.context = context;
        this.transform = transform;
        this.source = source;
        this.state = new TransformState(this.context, this.source.getColumns());

        this.values = new Object[this.source.getColumns().length];
    }

    /**
     * Called to prepare transform iterator for reset
     *
     * @throws Exception if anything goes wrong
     */
    @Override
    public boolean reset() throws Exception {
        // Rewinding and positioning are not supported; both always return false.
        return false;
    }


    @Override
    public boolean next() throws Exception {
        this.current = null;

        // Rows buffered from an expanding transform are served before the source is read again.
        if (this.buffer != null) {
            if (++this.bufferIndex < this.buffer.length) {
                this.current = this.buffer[this.bufferIndex];
                return true;
            }

            this.buffer = null;
            this.bufferIndex = -1;
        }

        while (this.source.next()) {
            // One Row and one values array are reused for every source row, so a row from an
            // earlier next() is overwritten by the next one.
            if (this.state.row == null) {
                this.state.row = new Row(this.fetchValues());
            } else {
                this.state.row.values = this.fetchValues();
            }

            this.transform.transformRow(this.state);

            if (this.state.rows == null) {

                this.current = this.state.row;

                return true;
            }

            if (this.state.rows.length == 0) {
                // A dropped row moves on to the next source row.
                continue;
            }

            this.buffer = this.state.rows;
            this.bufferIndex = 0;

            this.current = this.buffer[0];

            return true;
        }

        return false;
    }

    /**
     * Called to prepare transform iterator for reset
     *
     * @throws Exception if anything goes wrong
     */
    @Override
    public boolean moveTo(int index) throws Exception {
        return false;
    }

    /**
     * Close iterator
     *
     * @exception Exception if anything goes wrong
     */
    @Override
    public void close() throws Exception {
        this.source.close();
    }

    /**
     * Get the binding array
     *
     * @throws Exception if anything goes wrong
     */
    @Override
    public Attribute[] getColumns() throws Exception {
        // Columns are prepared once; a null state.columns means the transform keeps the source
        // columns.
        if (this.columns == null) {
            this.transform.prepareColumns(this.state);

            this.columns =
                    (this.state.columns == null) ? this.source.getColumns() : this.state.columns;
        }

        return this.columns;
    }

    /**
     * Get value based on row
     *
     * @param column - column number
     * @throws Exception if anything goes wrong
     */
    @Override
    public Object getValue(int column) throws Exception {
        // Valid only after next() has returned true; current is null otherwise.
        return this.current.values[column];
    }

    /**
     * Get value for specified column
     *
     * @param column - column index
     * @param type   - type of result wanted
     */
    @Override
    public Object getTypedValue(int column, int type) throws Exception {
        throw new Exception(
                "Transform does not support getting value with specified type");
    }

    /**
     * Method getColumnCount
     *
     * @return int
     */
    @Override
    public int getColumnCount() {
        // Any failure to get the columns is reported as zero columns.
        try {
            return this.getColumns().length;
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Method getRowCount
     *
     * @return int
     */
    @Override
    public int getRowCount() throws Exception {
        return this.source.getRowCount();
    }

    @Override
    public void setBuilder(StatementBuilder builder) {
    }


    /**
     * Copies into the shared values array, sized from the source columns rather than the
     * transformed ones.
     */
    private Object[] fetchValues() throws Exception {
        int count = this.values.length;

        for (int i = 0; i < count; i++) {
            this.values[i] = this.source.getValue(i);
        }

        return this.values;
    }
}
