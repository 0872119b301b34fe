package RalveLin;

/**
 * Defines sort orders.
 */
public enum SortOrder
{
    /**
     * Ascending sort. 
     */
    Asc,

    /**
     * Descending sort. 
     */
    Desc
}
