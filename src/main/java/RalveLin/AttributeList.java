package RalveLin;

import java.util.ArrayList;
import java.util.List;

/** A table's attributes (columns) in order. */
public class AttributeList {
	private final List<Attribute> items = new ArrayList<Attribute>();

	public List<Attribute> getAll() {
		return items;
	}

	public Attribute get(int index) {
		return items.get(index);
	}

	/**
	 * The position of the attribute of that name, ignoring case, or -1. The table alias a column
	 * is qualified with does not matter: the list holds one table's attributes.
	 */
	public int indexOf(String name, String tableAlias) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getName().equalsIgnoreCase(name)) return i;
		}
		return -1;
	}

	/** The attribute of that name, ignoring case, or null. */
	public Attribute find(String name) {
		int i = indexOf(name, null);
		return i < 0 ? null : items.get(i);
	}
}
