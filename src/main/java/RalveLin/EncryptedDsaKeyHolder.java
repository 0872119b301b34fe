package RalveLin;

import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * A DSA key pair from the decrypted data of an SSH2 (ssh.com) private key (after its length): a
 * zero int, then p, g, q, y and x in ssh.com's integer form.
 */
public class EncryptedDsaKeyHolder extends KeyHolder {
  public EncryptedDsaKeyHolder(final byte[] data, final String alias) {
    super(alias);
    final SshDataReader r = new SshDataReader(data);
    r.readInt();
    final BigInteger p = r.readBits();
    final BigInteger g = r.readBits();
    final BigInteger q = r.readBits();
    final BigInteger y = r.readBits();
    setKeys(2, new DSAPrivateKeySpec(r.readBits(), p, q, g), new DSAPublicKeySpec(y, p, q, g));
  }
}
