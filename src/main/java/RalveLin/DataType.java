package RalveLin;

/** Types of expression values, as java.sql.Types codes. */
public class DataType {
    public static final int NULL = 0;
    public static final int NUMBER = 8;
    public static final int STRING = 12;
}
