package RalveLin;

import java.math.BigInteger;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * An RSA key from its values; the CRT exponents are worked out from d, p and q. Without d it
 * holds the public key alone.
 */
public class RsaParamsHolder extends KeyHolder {
  public RsaParamsHolder(final RsaParams r, final String alias) {
    super(alias);
    final BigInteger n = big(r.modulus);
    final BigInteger e = big(r.publicExponent);
    final BigInteger d = big(r.privateExponent);
    KeySpec priv = null;
    if (d != null && r.p != null && r.q != null) {
      priv = rsaSpec(n, e, d, big(r.p), big(r.q), big(r.inverseQ));
    } else if (d != null) {
      priv = new RSAPrivateKeySpec(n, d);
    }
    setKeys(1, priv, new RSAPublicKeySpec(n, e));
  }
}
