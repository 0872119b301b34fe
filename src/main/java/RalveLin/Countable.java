/*
 * Lets an object report how many items it holds, as an int.
 */
package RalveLin;

public interface Countable
{
    public int size();
}
