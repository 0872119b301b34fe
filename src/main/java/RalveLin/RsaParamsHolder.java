package RalveLin;

import java.math.BigInteger;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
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
      final BigInteger p = big(r.p);
      final BigInteger q = big(r.q);
      final BigInteger qi = r.inverseQ != null ? big(r.inverseQ) : q.modInverse(p);
      priv = new RSAPrivateCrtKeySpec(n, e, d, p, q, d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), qi);
    } else if (d != null) {
      priv = new RSAPrivateKeySpec(n, d);
    }
    setKeys(1, priv, new RSAPublicKeySpec(n, e));
  }
}
