package RalveLin;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * A key read from key data: its type (1 RSA, 2 DSA, 3 EC), the private key (null for a public
 * key alone) and the public key. Each subclass reads one key format.
 */
public class KeyHolder {
  protected int keyType;
  protected PrivateKey privateKey;
  protected PublicKey publicKey;
  protected String alias;

  protected KeyHolder(final String alias) {
    this.alias = alias;
  }

  public int keyType() {
    return keyType;
  }

  public PrivateKey privateKey() {
    return privateKey;
  }

  public PublicKey publicKey() {
    return publicKey;
  }

  /** The public key's X.509 encoding. */
  public byte[] raw() {
    return publicKey == null ? AbstractKeyStore.EMPTY : publicKey.getEncoded();
  }

  /**
   * Makes the keys from their specs; without a public spec the public key is worked out from the
   * private one.
   */
  protected void setKeys(final int type, final KeySpec priv, final KeySpec pub) {
    keyType = type;
    try {
      final KeyFactory f = KeyFactory.getInstance(type == 1 ? "RSA" : type == 2 ? "DSA" : "EC");
      privateKey = priv == null ? null : f.generatePrivate(priv);
      publicKey = f.generatePublic(pub != null ? pub : publicSpec(privateKey));
    } catch (GeneralSecurityException | RuntimeException ex) {
      throw new StoreException(ex, 271, "Cannot open certificate store: invalid key data: " + StringUtil.getMessage(ex));
    }
  }

  private static KeySpec publicSpec(final PrivateKey k) {
    if (k instanceof RSAPrivateCrtKey) {
      final RSAPrivateCrtKey r = (RSAPrivateCrtKey) k;
      return new RSAPublicKeySpec(r.getModulus(), r.getPublicExponent());
    }
    if (k instanceof DSAPrivateKey) {
      final DSAParams p = ((DSAPrivateKey) k).getParams();
      return new DSAPublicKeySpec(p.getG().modPow(((DSAPrivateKey) k).getX(), p.getP()), p.getP(), p.getQ(), p.getG());
    }
    final ECPrivateKey e = (ECPrivateKey) k;
    return new ECPublicKeySpec(EcCurves.multiply(e.getParams(), e.getS()), e.getParams());
  }

  /** An RSA private key from n, e, d, p and q: the CRT exponents are worked out, and qi (q^-1 mod p) when null. */
  protected static KeySpec rsaSpec(final BigInteger n, final BigInteger e, final BigInteger d, final BigInteger p, final BigInteger q, final BigInteger qi) {
    final BigInteger one = BigInteger.ONE;
    return new RSAPrivateCrtKeySpec(n, e, d, p, q, d.mod(p.subtract(one)), d.mod(q.subtract(one)), qi != null ? qi : q.modInverse(p));
  }

  /** Unsigned big-endian bytes as a number; null stays null. */
  protected static BigInteger big(final byte[] b) {
    return b == null ? null : new BigInteger(1, b);
  }
}
