package RalveLin;

/** A table read back: its rows and the text that stood before them. */
public class ResultSetData
{
    private TableRow[] rows;
    private String info;

    public TableRow[] getRows()
    {
        return rows;
    }

    public void setRows(TableRow[] rows)
    {
        this.rows = rows;
    }

    public String getInfo()
    {
        return info;
    }

    public void setInfo(String info)
    {
        this.info = info;
    }
}
