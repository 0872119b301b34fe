package RalveLin;

/** Holds a column, which may be swapped for another (a copy). */
class ColumnHolder<T>
{
    private T column;

    public ColumnHolder(T column)
    {
        this.column = column;
    }

    public T getColumn()
    {
        return column;
    }

    public void setColumn(T column)
    {
        this.column = column;
    }
}
