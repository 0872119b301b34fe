package RalveLin;

/**
 * Describes the result of a compiled call as a column would be described. Of the column details
 * only the name and the type (a java.sql.Types code) are kept; nothing reads the others.
 */
public class ExprInfo {
    private final String name;
    private final int type;

    public ExprInfo(int ordinal, String catalog, String schema, String table, String column, String name, String label,
            int type, int size, int precision, int scale, int flags, boolean key, boolean autoIncrement, boolean readOnly,
            boolean nullable, boolean computed, boolean hidden, boolean unique, Object defaultValue, Object format, Object tag) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }
}
