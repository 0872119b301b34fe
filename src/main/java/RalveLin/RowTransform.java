package RalveLin;

/**
 * Reworks the rows of a RowIterator. transformRow finds the source row in state.row and sets
 * state.rows on every call: null to keep state.row (which it may replace), or the rows it
 * becomes: several, or none to drop it. prepareColumns may set state.columns; null keeps the
 * source columns.
 */
interface RowTransform {
    void prepareColumns(TransformState state) throws Exception;

    void transformRow(TransformState state) throws Exception;
}
