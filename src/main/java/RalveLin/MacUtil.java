package RalveLin;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Keyed hashes of the key formats.
 */
public class MacUtil {
  /**
   * The bcrypt hash of OpenSSH's bcrypt_pbkdf: Blowfish keyed with the SHA-512 hashes of the
   * password and salt encrypts "OxychromaticBlowfishSwatDynamite" into the 32 bytes of out.
   */
  public static void bcryptHash(final byte[] sha2pass, final byte[] sha2salt, final byte[] out) {
    new BCrypt().hash(sha2pass, sha2salt, out);
  }
}
