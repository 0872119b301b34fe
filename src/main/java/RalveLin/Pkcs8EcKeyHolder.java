package RalveLin;

import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An EC private key from PKCS#8 PrivateKeyInfo DER.
 */
public class Pkcs8EcKeyHolder extends KeyHolder {
  public Pkcs8EcKeyHolder(final byte[] der, final String alias) {
    super(alias);
    setKeys(3, new PKCS8EncodedKeySpec(der), null);
  }
}
