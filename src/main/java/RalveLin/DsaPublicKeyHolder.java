package RalveLin;

import java.security.spec.X509EncodedKeySpec;

/**
 * A DSA public key from X.509 SubjectPublicKeyInfo DER.
 */
public class DsaPublicKeyHolder extends KeyHolder {
  public DsaPublicKeyHolder(final byte[] der, final String alias) {
    super(alias);
    setKeys(2, null, new X509EncodedKeySpec(der));
  }
}
