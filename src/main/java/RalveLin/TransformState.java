package RalveLin;

/** What a RowTransform works on: the source columns, the current row, and what it turns them into. */
class TransformState {
    public final TransformContext context;
    public final Attribute[] sourceColumns;
    public Attribute[] columns;
    public Row row;
    public Row[] rows;

    public TransformState(TransformContext context, Attribute[] sourceColumns) {
        this.context = context;
        this.sourceColumns = sourceColumns;
    }
}
