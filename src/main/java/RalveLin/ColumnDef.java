package RalveLin;

/**
 * A column of a query's result: the attribute it shows, its table, its position (index, moved by
 * an adjustment) and its place in the sort order. Key columns are added for sorting and hidden.
 */
class ColumnDef implements Comparable<ColumnDef>
{
    private final Attribute attribute;
    private final String tableName;
    private final int index;
    private final boolean key;
    private int order;
    private int adjustment;

    public ColumnDef(Attribute attribute, String tableName, int index, int order, boolean key)
    {
        this.attribute = attribute;
        this.tableName = tableName;
        this.index = index;
        this.order = order;
        this.key = key;
    }

    public Attribute getAttribute()
    {
        return attribute;
    }

    public String getTableName()
    {
        return tableName;
    }

    /** The position, moved by the adjustment. */
    public int getIndex()
    {
        return index + adjustment;
    }

    public void setAdjustment(int adjustment)
    {
        this.adjustment = adjustment;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public boolean isKey()
    {
        return key;
    }

    public ColumnDef copy()
    {
        ColumnDef c = new ColumnDef(attribute, tableName, index, order, key);
        c.adjustment = adjustment;
        return c;
    }

    /** By sort order. */
    @Override
    public int compareTo(ColumnDef other)
    {
        return Integer.compare(order, other.order);
    }
}
