package RalveLin;

import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * A DSA key pair from a PuTTY key: p, q, g and y from the public data, x from the private data.
 */
public class SshDsaKeyHolder extends KeyHolder {
  public SshDsaKeyHolder(final SshDataReader pub, final SshDataReader priv, final String alias) {
    super(alias);
    final BigInteger p = big(pub.readBytes());
    final BigInteger q = big(pub.readBytes());
    final BigInteger g = big(pub.readBytes());
    final BigInteger y = big(pub.readBytes());
    setKeys(2, new DSAPrivateKeySpec(big(priv.readBytes()), p, q, g), new DSAPublicKeySpec(y, p, q, g));
  }
}
