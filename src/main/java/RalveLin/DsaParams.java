package RalveLin;

/**
 * DSA key values as unsigned big-endian bytes; x, the private value, may be null.
 */
public class DsaParams {
  public byte[] p;
  public byte[] q;
  public byte[] g;
  public byte[] y;
  public byte[] x;
}
