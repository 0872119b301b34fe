package RalveLin;

import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * An RSA public key from DER: PKCS#1 RSAPublicKey or X.509 SubjectPublicKeyInfo.
 */
public class RsaPublicKeyHolder extends KeyHolder {
  public RsaPublicKeyHolder(final byte[] der, final String alias) {
    super(alias);
    final Asn1Reader r = new Asn1Reader(der);
    r.decode();
    setKeys(1, null, r.child(0).tag() == 0x30 ? new X509EncodedKeySpec(der) : new RSAPublicKeySpec(r.bigAt(0), r.bigAt(1)));
  }
}
