package RalveLin;

/**
 * RSA key values as unsigned big-endian bytes; the private ones may be null.
 */
public class RsaParams {
  public byte[] modulus;
  public byte[] publicExponent;
  public byte[] privateExponent;
  public byte[] p;
  public byte[] q;
  public byte[] inverseQ;
}
