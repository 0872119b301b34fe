package RalveLin;

import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * A DSA key from its values; without x it holds the public key alone.
 */
public class DsaParamsHolder extends KeyHolder {
  public DsaParamsHolder(final DsaParams d, final String alias) {
    super(alias);
    final BigInteger p = big(d.p);
    final BigInteger q = big(d.q);
    final BigInteger g = big(d.g);
    final BigInteger x = big(d.x);
    final BigInteger y = d.y != null ? big(d.y) : g.modPow(x, p);
    setKeys(2, x == null ? null : new DSAPrivateKeySpec(x, p, q, g), new DSAPublicKeySpec(y, p, q, g));
  }
}
