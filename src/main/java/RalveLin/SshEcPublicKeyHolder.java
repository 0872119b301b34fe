package RalveLin;

import java.security.spec.ECPublicKeySpec;

/**
 * An EC public key from SSH key data after the "ecdsa-sha2-..." name: the curve name, then the
 * point.
 */
public class SshEcPublicKeyHolder extends KeyHolder {
  public SshEcPublicKeyHolder(final SshDataReader dr, final String alias) {
    super(alias);
    final String curve = EcCurves.curveName(dr.readString());
    setKeys(3, null, new ECPublicKeySpec(EcCurves.decodePoint(dr.readBytes(), curve), EcCurves.params(curve)));
  }
}
