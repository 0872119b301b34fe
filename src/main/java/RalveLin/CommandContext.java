package RalveLin;

import java.util.List;

/** The attributes a command's columns are bound to. */
class CommandContext
{
    private final List<Attribute> attributes;

    public CommandContext(List<Attribute> attributes)
    {
        this.attributes = attributes;
    }

    /** The bound attribute of the column's name, or null when the column is unknown here. */
    public Attribute getAttribute(ColumnDef col)
    {
        for (Attribute a : attributes)
        {
            if (Comparisons.sameName(a.getName(), col.getAttribute().getName()))
            {
                return a;
            }
        }
        return null;
    }
}
