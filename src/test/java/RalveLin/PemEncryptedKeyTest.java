package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** Keys encrypted by openssl, ssh-keygen and puttygen (password "secret"), in src/test/resources/keys14. */
class PemEncryptedKeyTest {
  static String text(String name) throws Exception {
    return new String(PemEncryptedKeyTest.class.getResourceAsStream("/keys14/" + name).readAllBytes(), StandardCharsets.ISO_8859_1);
  }

  /** Each key opens with the password and signs; with a wrong one the store refuses it. */
  static void opens(int type, String... names) throws Exception {
    for (String name : names) {
      KeyHolder k = PemCertificateStoreTest.load(type, text(name), "secret").keyPair;
      PemCertificateStoreTest.signs(k.privateKey(), k.publicKey());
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
    StoreException ex = assertThrows(StoreException.class, () -> PemCertificateStoreTest.load(7, text("ec-p8aes.pem"), "secret"));
    assertTrue(ex.getMessage().contains("we only support DES-EDE3-CBC"));
  }

  @Test
  void openSshKeys() throws Exception {
    opens(7, "ossh-rsa.pem", "ossh-dsa.pem", "ossh-ecdsa.pem");
  }

  @Test
  void ppkVersion2Keys() throws Exception {
    opens(15, "rsa.ppk");
    KeyHolder k = PemCertificateStoreTest.load(15, text("dsa.ppk"), "").keyPair;
    PemCertificateStoreTest.signs(k.privateKey(), k.publicKey());
  }

  @Test
  void ssh2EncryptedKeys() throws Exception {
    opens(10, "rsa.sshcom", "dsa.sshcom");
    KeyHolder k = PemCertificateStoreTest.load(10, text("dsa-plain.sshcom"), "").keyPair;
    PemCertificateStoreTest.signs(k.privateKey(), k.publicKey());
  }
}
