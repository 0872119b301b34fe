package RalveLin;

import java.security.spec.RSAPublicKeySpec;

/**
 * An RSA public key from SSH key data after the "ssh-rsa" name: e, then n.
 */
public class SshRsaPublicKeyHolder extends KeyHolder {
  public SshRsaPublicKeyHolder(final SshDataReader dr, final String alias) {
    super(alias);
    final byte[] e = dr.readBytes();
    setKeys(1, null, new RSAPublicKeySpec(big(dr.readBytes()), big(e)));
  }
}
