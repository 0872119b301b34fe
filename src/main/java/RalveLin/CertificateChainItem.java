package RalveLin;

/**
 * One certificate of a chain, as PEM text.
 */
public class CertificateChainItem {
  private final byte[] encoded;

  public CertificateChainItem(final byte[] encoded) {
    this.encoded = encoded;
  }

  public byte[] encoded() {
    return encoded;
  }
}
