package RalveLin;

import java.math.BigInteger;
import java.security.spec.RSAPublicKeySpec;

/**
 * An RSA key pair from a PuTTY key: e and n from the public data, d, p, q and iqmp from the
 * private data.
 */
public class SshRsaKeyHolder extends KeyHolder {
  public SshRsaKeyHolder(final SshDataReader pub, final SshDataReader priv, final String alias) {
    super(alias);
    final BigInteger e = big(pub.readBytes());
    final BigInteger n = big(pub.readBytes());
    final BigInteger d = big(priv.readBytes());
    final BigInteger p = big(priv.readBytes());
    final BigInteger q = big(priv.readBytes());
    setKeys(1, rsaSpec(n, e, d, p, q, big(priv.readBytes())), new RSAPublicKeySpec(n, e));
  }
}
