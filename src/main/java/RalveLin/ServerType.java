/*
 * Lists the two server kinds a caller can pick: MySQL and TDS.
 */
package RalveLin;

public enum ServerType
{
    MySQL,
    TDS
}
