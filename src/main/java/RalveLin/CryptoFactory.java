package RalveLin;

/**
 * Makes the ciphers and digests of the key formats by name.
 */
public class CryptoFactory {
  /**
   * @param name "aes", "des" or "3des"
   * @return the cipher, in CBC mode with PKCS#7 padding until set otherwise
   */
  public static BlockCipher createCipher(final String name) {
    switch (name.toLowerCase()) {
      case "aes":
        return new BlockCipher("AES", new KeySizeRange[] { new KeySizeRange(128, 256, 64) }, 128);
      case "des":
        return new BlockCipher("DES", new KeySizeRange[] { new KeySizeRange(64, 64, 0) }, 64);
      case "3des":
        return new BlockCipher("DESede", new KeySizeRange[] { new KeySizeRange(128, 192, 64) }, 64);
      default:
        throw new CryptoException(271, "Unsupported cipher: " + name + ".");
    }
  }

  /**
   * @param name a digest name such as "sha512", "SHA1" or "MD5"
   */
  public static Digest createDigest(final String name) {
    return CryptoUtils.getDigest(name);
  }

  /** Finishes the hash of what was fed to d and starts it over. */
  public static byte[] digest(final Digest d) {
    return d.computeHash(new byte[0]);
  }

  /** Sets the mode by .NET's numbers: CBC = 1, ECB = 2, OFB = 3, CFB = 4. */
  public static void setMode(final BlockCipher c, final int mode) {
    c.mode = mode;
  }

  /** Sets the padding by .NET's numbers: None = 1, PKCS7 = 2. */
  public static void setPadding(final BlockCipher c, final int padding) {
    c.padding = padding;
  }
}
