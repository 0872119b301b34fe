package RalveLin;

import java.security.spec.DSAPublicKeySpec;

/**
 * A DSA public key from SSH key data after the "ssh-dss" name: p, q, g, y.
 */
public class SshDsaPublicKeyHolder extends KeyHolder {
  public SshDsaPublicKeyHolder(final SshDataReader dr, final String alias) {
    super(alias);
    final byte[] p = dr.readBytes();
    final byte[] q = dr.readBytes();
    final byte[] g = dr.readBytes();
    setKeys(2, null, new DSAPublicKeySpec(big(dr.readBytes()), big(p), big(q), big(g)));
  }
}
