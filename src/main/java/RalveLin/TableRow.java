/*
 * Holds one row's key bytes and nine text fields, the same nine names TableBuilder has setters
 * for, with no checks or conversion.
 */
package RalveLin;

/** One row of a table: a key (its bytes) and the text fields that go with it. */
public class TableRow
{
    /**
     * Stored and returned as the same array, not a copy, so later changes to the array passed to
     * setKey or returned by getKey show in the row.
     */
    private byte[] key;
    private String label;
    private String note;
    private String remark;
    private String source;
    private String format;
    private String pattern;
    private String tag;
    private String origin;
    /**
     * Like every field here, null until set; the setters accept null and any text.
     */
    private String flags;

    public byte[] getKey()
    {
        return key;
    }

    public void setKey(byte[] key)
    {
        this.key = key;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }

    public String getPattern()
    {
        return pattern;
    }

    public void setPattern(String pattern)
    {
        this.pattern = pattern;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public String getOrigin()
    {
        return origin;
    }

    public void setOrigin(String origin)
    {
        this.origin = origin;
    }

    public String getFlags()
    {
        return flags;
    }

    public void setFlags(String flags)
    {
        this.flags = flags;
    }
}
