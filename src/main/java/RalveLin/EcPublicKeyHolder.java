package RalveLin;

import java.security.spec.X509EncodedKeySpec;

/**
 * A EC public key from X.509 SubjectPublicKeyInfo DER.
 */
public class EcPublicKeyHolder extends KeyHolder {
  public EcPublicKeyHolder(final byte[] der, final String alias) {
    super(alias);
    setKeys(3, null, new X509EncodedKeySpec(der));
  }
}
