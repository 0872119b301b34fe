/*
 * Builds an RSA private key spec from DER and tells the two layouts apart by the second element of
 * the outer sequence.
 */
package RalveLin;

import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * An RSA private key from DER: PKCS#1 RSAPrivateKey or PKCS#8 PrivateKeyInfo.
 */
public class RsaPrivateKeyHolder extends KeyHolder {
  public RsaPrivateKeyHolder(final byte[] der, final String alias) {
    super(alias);
    final Asn1Reader r = new Asn1Reader(der);
    r.decode();
    // PKCS#8 puts its algorithm SEQUENCE (tag 0x30) there, while PKCS#1 puts the modulus INTEGER.
    if (r.child(1).tag() == 0x30) {
      setKeys(1, new PKCS8EncodedKeySpec(der), null);
    } else {
      setKeys(1, new RSAPrivateCrtKeySpec(r.bigAt(1), r.bigAt(2), r.bigAt(3), r.bigAt(4), r.bigAt(5), r.bigAt(6), r.bigAt(7), r.bigAt(8)), null);
    }
  }
}
