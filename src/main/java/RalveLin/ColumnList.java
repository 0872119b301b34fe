package RalveLin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An ordered list of the columns (or tables) of a statement. */
public class ColumnList<T> implements Iterable<T> {
  private final List<T> items = new ArrayList<>();

  public List<T> getItems() {
    return items;
  }

  public int size() {
    return items.size();
  }

  public T get(int i) {
    return items.get(i);
  }

  public void set(int i, T item) {
    items.set(i, item);
  }

  @Override
  public Iterator<T> iterator() {
    return items.iterator();
  }
}
