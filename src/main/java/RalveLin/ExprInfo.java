package RalveLin;

/**
 * Describes the result of a compiled call as a column would be described. Of the column details
 * only the type (a java.sql.Types code) is kept; nothing reads the others.
 */
public class ExprInfo {
    private final int type;

    public ExprInfo(int ordinal, String catalog, String schema, String table, String column, String name, String label,
            int type, int size, int precision, int scale, int flags, boolean key, boolean autoIncrement, boolean readOnly,
            boolean nullable, boolean computed, boolean hidden, boolean unique, Object defaultValue, Object format, Object tag) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
}
