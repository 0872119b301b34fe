package RalveLin;

import java.math.BigInteger;

/**
 * An RSA key pair from the decrypted data of an SSH2 (ssh.com) private key (after its length): e,
 * d, n, u, p and q in ssh.com's integer form. The CRT values are worked out from d, p and q.
 */
public class EncryptedRsaKeyHolder extends KeyHolder {
  public EncryptedRsaKeyHolder(final byte[] data, final String alias) {
    super(alias);
    final SshDataReader r = new SshDataReader(data);
    final BigInteger e = r.readBits();
    final BigInteger d = r.readBits();
    final BigInteger n = r.readBits();
    r.readBits();
    final BigInteger p = r.readBits();
    final BigInteger q = r.readBits();
    setKeys(1, rsaSpec(n, e, d, p, q, null), null);
  }
}
