package RalveLin;

/** A server object found by TableLookup. */
public class TableEntry extends Request {
}
