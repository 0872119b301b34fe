package RalveLin;

import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * A DSA private key from DER: OpenSSL's SEQUENCE {0, p, q, g, y, x} or PKCS#8 PrivateKeyInfo.
 */
public class DsaPrivateKeyHolder extends KeyHolder {
  public DsaPrivateKeyHolder(final byte[] der, final String alias) {
    super(alias);
    final Asn1Reader r = new Asn1Reader(der);
    r.decode();
    if (r.child(1).tag() == 0x30) {
      setKeys(2, new PKCS8EncodedKeySpec(der), null);
    } else {
      setKeys(2, new DSAPrivateKeySpec(r.bigAt(5), r.bigAt(1), r.bigAt(2), r.bigAt(3)), new DSAPublicKeySpec(r.bigAt(4), r.bigAt(1), r.bigAt(2), r.bigAt(3)));
    }
  }
}
