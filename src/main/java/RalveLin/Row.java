package RalveLin;

/** One row's values, by column. */
class Row {
    public Object[] values;

    public Row(Object[] values) {
        this.values = values;
    }
}
