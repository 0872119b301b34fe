package RalveLin;

/** A built table: its body (the rows) and the headers that describe the body. */
public class TableResult
{
    private byte[] rows;
    private String headers;

    public byte[] getRows()
    {
        return rows;
    }

    public void setRows(byte[] rows)
    {
        this.rows = rows;
    }

    public String getHeaders()
    {
        return headers;
    }

    public void setHeaders(String headers)
    {
        this.headers = headers;
    }
}
