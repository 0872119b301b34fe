package RalveLin;

import java.util.List;

/**
 * The extensions of a certificate, each as {OID, critical flag, DER value}.
 */
public class ExtensionSet {
  public List<Object[]> items;

  public void setItems(final List<Object[]> items) {
    this.items = items;
  }
}
