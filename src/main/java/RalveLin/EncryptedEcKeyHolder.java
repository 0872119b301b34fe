package RalveLin;

import java.security.spec.ECPrivateKeySpec;

/**
 * An EC key pair from the decrypted data of an SSH2 (ssh.com) private key (after its length): the
 * curve name (such as nistp256), then d in ssh.com's integer form. The public point is worked out from d.
 */
public class EncryptedEcKeyHolder extends KeyHolder {
  public EncryptedEcKeyHolder(final byte[] data, final String alias) {
    super(alias);
    final SshDataReader r = new SshDataReader(data);
    final String curve = EcCurves.curveName(r.readString());
    setKeys(3, new ECPrivateKeySpec(r.readBits(), EcCurves.params(curve)), null);
  }
}
