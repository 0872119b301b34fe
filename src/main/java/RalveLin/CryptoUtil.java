package RalveLin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Helpers of the PEM certificate store.
 */
public class CryptoUtil {
  /**
   * Decrypts a traditional PEM key (DEK-Info) or, with ssh, the key blob of an SSH2 ENCRYPTED
   * PRIVATE KEY. A null or "none" algorithm returns data as it is.
   *
   * @param algorithm the DEK-Info cipher (AES-128-CBC, AES-192-CBC, AES-256-CBC, DES-EDE3-CBC,
   *                  DES-CBC) or the ssh.com one (3des-cbc)
   * @param iv        the DEK-Info IV, as bytes or as its hex text; its first 8 bytes salt the key
   * @param ssh       the ssh.com key and IV and unpadded data, which start with their length
   */
  public static byte[] decryptKey(final byte[] data, final String pwd, final String algorithm, byte[] iv, final boolean ssh) {
    if (algorithm == null || algorithm.equalsIgnoreCase("none")) {
      return data;
    }
    final int[] keyLength = new int[1];
    final BlockCipher bc = cipherOf(algorithm, keyLength);
    final int blockLength = bc.ivBits / 8;
    final byte[] pass = passwordBytes(pwd);
    if (ssh) {
      // ssh.com: key = MD5(pass) || MD5(pass || MD5(pass)) ..., zero IV, no padding.
      final byte[] key = md5Key(pass, null, keyLength[0]);
      final byte[] plain = decrypt(bc, 1, key, new byte[blockLength], data);
      final long length = plain.length < 4 ? -1 : ((plain[0] & 0xffL) << 24 | (plain[1] & 0xff) << 16 | (plain[2] & 0xff) << 8 | plain[3] & 0xff);
      if (length < 0 || length > plain.length - 4) {
        throw new StoreException(271, "Cannot open certificate store: the password is wrong or the key is damaged.");
      }
      return java.util.Arrays.copyOfRange(plain, 4, 4 + (int) length);
    }
    if (iv != null && iv.length == 2 * blockLength) {
      iv = hexToBytes(new String(iv, StandardCharsets.ISO_8859_1));
    }
    // OpenSSL's EVP_BytesToKey with MD5, one round, the first 8 IV bytes as salt.
    final byte[] salt = new byte[8];
    System.arraycopy(iv, 0, salt, 0, 8);
    return decrypt(bc, 2, md5Key(pass, salt, keyLength[0]), iv, data);
  }

  /**
   * Decrypts a PKCS#8 EncryptedPrivateKeyInfo body under PBES2: the key is PBKDF2 of the password
   * with the prf (such as "hmacsha1"), salt and iterations; the cipher runs in CBC with PKCS#7
   * padding.
   */
  public static byte[] decryptKey(final byte[] data, final String pwd, final String algorithm, final byte[] salt, final boolean ssh,
      final String prf, final int iterations, final byte[] iv) {
    final int[] keyLength = new int[1];
    final BlockCipher bc = cipherOf(algorithm, keyLength);
    final char[] pass = pwd == null ? new char[0] : pwd.toCharArray();
    final byte[] key;
    try {
      key = SecretKeyFactory.getInstance("PBKDF2With" + prf).generateSecret(new PBEKeySpec(pass, salt, iterations, keyLength[0] * 8)).getEncoded();
    } catch (GeneralSecurityException ex) {
      throw new StoreException(ex, 271, "Cannot open certificate store: " + StoreException.getExceptionMessage(ex));
    }
    return decrypt(bc, 2, key, iv, data);
  }

  /**
   * Decrypts the private lines of a PuTTY PPK version 2 file. Engine "none" returns data as it is;
   * "aes256-cbc" takes the key SHA1(0, pwd) || SHA1(1, pwd) cut to 32 bytes and a zero IV.
   */
  public static byte[] decryptBytes(final byte[] data, final String pwd, final String engine) {
    if (engine == null || engine.equalsIgnoreCase("none")) {
      return data;
    }
    if (!engine.equalsIgnoreCase("aes256-cbc")) {
      throw new StoreException(271, "Cannot open certificate store: unsupported PPK encryption " + engine + ".");
    }
    final byte[] pass = passwordBytes(pwd);
    final byte[] key = new byte[32];
    final Digest sha1 = CryptoFactory.createDigest("SHA1");
    for (int i = 0; i < 2; i++) {
      sha1.update(new byte[] { 0, 0, 0, (byte) i }, 0, 4);
      sha1.update(pass, 0, pass.length);
      System.arraycopy(CryptoFactory.digest(sha1), 0, key, 20 * i, 20 - 8 * i);
    }
    return decrypt(CryptoFactory.createCipher("aes"), 1, key, new byte[16], data);
  }

  private static BlockCipher cipherOf(final String algorithm, final int[] keyLength) {
    final String name = algorithm.toLowerCase();
    if (name.matches("aes-(128|192|256)-cbc")) {
      keyLength[0] = Integer.parseInt(name.substring(4, 7)) / 8;
      return CryptoFactory.createCipher("aes");
    }
    if (name.equals("des-ede3-cbc") || name.equals("3des-cbc")) {
      keyLength[0] = 24;
      return CryptoFactory.createCipher("3des");
    }
    if (name.equals("des-cbc")) {
      keyLength[0] = 8;
      return CryptoFactory.createCipher("des");
    }
    throw new StoreException(271, "Cannot open certificate store: unsupported key encryption " + algorithm + ".");
  }

  private static byte[] decrypt(final BlockCipher bc, final int padding, final byte[] key, final byte[] iv, final byte[] data) {
    CryptoFactory.setMode(bc, 1);
    CryptoFactory.setPadding(bc, padding);
    try {
      return bc.init(key, iv).doFinal(data, 0, data.length);
    } catch (CipherException ex) {
      throw new StoreException(ex, 271, "Cannot open certificate store: the password is wrong or the key is damaged.");
    }
  }

  /** MD5 blocks D(i) = MD5(D(i-1) || pass || salt) up to length bytes; without salt, MD5(pass || D(i-1)). */
  private static byte[] md5Key(final byte[] pass, final byte[] salt, final int length) {
    final Digest md5 = CryptoFactory.createDigest("MD5");
    final byte[] key = new byte[length];
    byte[] block = new byte[0];
    for (int n = 0; n < length; n += block.length) {
      if (salt != null) {
        md5.update(block, 0, block.length);
      }
      md5.update(pass, 0, pass.length);
      md5.update(salt == null ? block : salt, 0, salt == null ? block.length : salt.length);
      block = CryptoFactory.digest(md5);
      System.arraycopy(block, 0, key, n, Math.min(block.length, length - n));
    }
    return key;
  }

  private static byte[] passwordBytes(final String pwd) {
    return pwd == null ? new byte[0] : pwd.getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] hexToBytes(final String hex) {
    final byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }
}
