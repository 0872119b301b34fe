/*
 * Opens password-protected key files kept as test resources in several formats, each under its own
 * store type, and proves each key works by signing with the private half and verifying with the
 * public half. opens also requires the wrong password to raise a StoreException, while some
 * encryption schemes must be refused with exact messages.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** Keys made by openssl, ssh-keygen and puttygen (password "secret" where encrypted), in src/test/resources/keys14. */
class PemEncryptedKeyTest {
  static String text(String name) throws Exception {
    // Read as ISO-8859-1 so that binary files reach the store byte for byte.
    return new String(PemEncryptedKeyTest.class.getResourceAsStream("/keys14/" + name).readAllBytes(), StandardCharsets.ISO_8859_1);
  }

  /** The key opens with the password and signs. */
  static void signs(int type, String name, String pwd) throws Exception {
    // Uses the store's keyPair holder directly instead of looking up an alias.
    KeyHolder k = PemCertificateStoreTest.load(type, text(name), pwd).keyPair;
    PemCertificateStoreTest.signs(k.privateKey(), k.publicKey());
  }

  /** Each key opens with the password and signs; with a wrong one the store refuses it. */
  static void opens(int type, String... names) throws Exception {
    for (String name : names) {
      signs(type, name, "secret");
      // Any StoreException passes, whatever the message.
      assertThrows(StoreException.class, () -> PemCertificateStoreTest.load(type, text(name), "wrong"), name);
    }
  }

  @Test
  void dekInfoPemKeys() throws Exception {
    opens(7, "rsa-dek.pem", "ec-dek.pem");
  }

  @Test
  void pkcs8Pbes2Keys() throws Exception {
    opens(7, "ec-p8.pem");
    // An AES PKCS#8 file and an scrypt one are refused with the correct password, each with its
    // own fixed message.
    assertEquals("Failed to decode PKCS8 private key: we only support DES-EDE3-CBC encryption schema.",
        assertThrows(StoreException.class, () -> PemCertificateStoreTest.load(7, text("ec-p8aes.pem"), "secret")).getMessage());
    assertEquals("Failed to decode PKCS8 private key: we only support pkcs5PBKDF2 & pkcs5PBES2.",
        assertThrows(StoreException.class, () -> PemCertificateStoreTest.load(7, text("ec-p8scrypt.pem"), "secret")).getMessage());
  }

  @Test
  void openSshKeys() throws Exception {
    opens(7, "ossh-rsa.pem", "ossh-dsa.pem", "ossh-ecdsa.pem");
  }

  @Test
  void ppkVersion2Keys() throws Exception {
    opens(15, "rsa.ppk");
    // This PPK file is not encrypted, so it is opened only with an empty password, and no
    // wrong-password check applies.
    signs(15, "dsa.ppk", "");
  }

  @Test
  void ssh2EncryptedKeys() throws Exception {
    opens(10, "rsa.sshcom", "dsa.sshcom");
    // The unencrypted DSA file uses the empty password as well.
    signs(10, "dsa-plain.sshcom", "");
  }
}
