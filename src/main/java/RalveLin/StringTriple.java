/*
 * Plain holder for three package-visible strings, with no behavior.
 */
package RalveLin;

class StringTriple
{
    String first;
    String second;
    String third;
}
