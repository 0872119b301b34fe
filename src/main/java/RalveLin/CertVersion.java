package RalveLin;

/**
 * The version field of an X.509 certificate: 0 for V1, 1 for V2, 2 for V3.
 */
public class CertVersion {
  public final int value;

  public CertVersion(final int value) {
    this.value = value;
  }
}
