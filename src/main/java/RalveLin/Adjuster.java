package RalveLin;

/** Works out how far a column moves to stand at a new position. */
class Adjuster
{
    private final int result;

    private Adjuster(ColumnDef col, int position)
    {
        this.result = position - col.getIndex();
    }

    public static Adjuster create(ColumnDef col, int position)
    {
        return new Adjuster(col, position);
    }

    public int getResult()
    {
        return result;
    }
}
