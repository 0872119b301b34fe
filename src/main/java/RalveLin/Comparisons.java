package RalveLin;

/** Compares SQL names: case is ignored and null sorts first. */
class Comparisons
{
    public static int compare(String a, String b)
    {
        if (a == null || b == null)
        {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return a.compareToIgnoreCase(b);
    }

    public static boolean sameName(String a, String b)
    {
        return compare(a, b) == 0;
    }
}
