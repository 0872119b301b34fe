package RalveLin;

/**
 * A table defined with options of its own, such as SOQL, the text after FROM its queries always
 * use. Definitions are kept in the context's state store under "table:" and the lowercase name.
 */
public class TableDefinition {
	private final String name;
	private final Request options = new Request();

	public TableDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Request getOptions() {
		return options;
	}
}
