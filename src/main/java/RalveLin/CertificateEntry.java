package RalveLin;

/**
 * A certificate held by a store: the parsed certificate, its alias (the subject), a label and
 * whether the store generated it.
 */
public class CertificateEntry {
  public CertificateHolder holder;
  public String alias = "";
  public String label = "";
  public boolean generated;
}
