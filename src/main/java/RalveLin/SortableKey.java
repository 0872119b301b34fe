/*
 * Wraps a column definition so it can be sorted, hashed and compared by table and column name. It
 * also carries an int value that starts as UNSET and is filled once, either from the column
 * attribute's type in a command context or through setValue. Key columns count as hidden: two keys
 * sort by ColumnDef order, and a hidden key is equal only to itself.
 */
package RalveLin;

import java.util.Comparator;

class SortableKey extends ColumnHolder<ColumnDef> implements Comparable<SortableKey>
{
    public static OrderComparator ORDER = new OrderComparator();
    public static final int UNSET = Integer.MIN_VALUE;
    
    private int cachedHash = -1;
    private boolean adjusted;
    private int value = UNSET;
    
    /**
     * Returns true without a lookup when a value is already held, and false when the context has
     * no attribute for the column.
     */
    public boolean loadValue(CommandContext context) throws Exception
    {
        if (value != UNSET)
        {
            return true;
        }
    
        Attribute attr = context.getAttribute(this.getColumn());
        
        if (attr == null)
        {
            return false;
        }
        
        value = attr.getType();
        
        return true;
    }
    
    public int getValue()
    {
        return value;
    }
    
    public void setValue(int value)
    {
        // The value can be set only once and UNSET itself is never accepted; a value equal to the
        // column's index leaves the column's adjustment alone.
        if (this.value != UNSET || value == UNSET)
        {
            return;
        }
        
        this.value = value;
        
        ColumnDef col = this.getColumn();
        
        if (value == col.getIndex())
        {
            return;
        }
        
        col.setAdjustment(Adjuster.create(col, value).getResult());
    }
    
    public SortableKey(ColumnDef col)
    {
        super(col);
    }
    
    public void adjust(int adjustment) throws Exception
    {
        if (this.adjusted)
        {
            return;
        }
        
        this.adjusted = true;
        
        // Runs at most once; the column is replaced by an adjusted copy, so a ColumnDef shared
        // elsewhere keeps its order. An order of 5 with adjustment 2 becomes 3.
        ColumnDef col = this.getColumn().copy();
        
        col.setOrder(col.getOrder() - adjustment);
        
        this.setColumn(col);
    }
    
    public String getName()
    {
        return getColumn().getAttribute().getName();
    }

    public boolean isHidden() 
    {
        return this.getColumn().isKey();
    }
    
    @Override
    public int compareTo(SortableKey key)
    {
        return ORDER.compare(this, key);
    }
    
    @Override
    public int hashCode()
    {
        // The hash is computed once, from the lowercased name joined to the table name; hidden
        // columns keep -1.
        if (cachedHash == -1 && !isHidden())
        {
            cachedHash = (getColumn().getAttribute().getName() + getColumn().getTableName()).toLowerCase().hashCode();
        }
        
        return cachedHash;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        
        // Hidden key columns have no name-based identity, so each equals only itself.
        if (!(obj instanceof SortableKey) || isHidden() || ((SortableKey)obj).isHidden())
        {
            return false;
        }
        
        ColumnDef other = ((SortableKey)obj).getColumn();
        
        // Names and table names match ignoring case, and String.valueOf makes two null table names
        // equal.
        return getName().equalsIgnoreCase(other.getAttribute().getName())
            && String.valueOf(getColumn().getTableName()).equalsIgnoreCase(String.valueOf(other.getTableName()));
    }

    public static class OrderComparator implements Comparator<SortableKey>
    {
        @Override
        public int compare(SortableKey a, SortableKey b)
        {
            if (a == b)
            {
                return 0;
            }
            
            ColumnDef first = a.getColumn();
            ColumnDef second = b.getColumn();
            
            // Two key columns use ColumnDef ordering; otherwise table name decides first, then
            // column name.
            if (first.isKey() && second.isKey())
            {
                return first.compareTo(second);
            }
            
            int cmp = Comparisons.compare(first.getTableName(), second.getTableName());
            
            if (cmp != 0)
            {
                return cmp;
            }

            return Comparisons.compare(first.getAttribute().getName(), second.getAttribute().getName());
        }
    }
}
