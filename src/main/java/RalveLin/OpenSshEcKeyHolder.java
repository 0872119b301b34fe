package RalveLin;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

/**
 * An EC key pair from an OpenSSH private key: the curve, the public point and d.
 */
public class OpenSshEcKeyHolder extends KeyHolder {
  public OpenSshEcKeyHolder(final String curve, final ECPoint point, final BigInteger d, final String alias) {
    super(alias);
    final ECParameterSpec spec = EcCurves.params(curve);
    setKeys(3, new ECPrivateKeySpec(d, spec), new ECPublicKeySpec(point, spec));
  }
}
