/*
 * Checks Rc4Cipher against a fixed ciphertext and a round trip. It also checks Rc2Cipher's
 * generated key and IV sizes, a padded round trip, fixed block results under a set key and
 * effective bits, and refusal of bad key, IV and input sizes.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class CipherTest {
    static byte[] hex(String s) { return HexFormat.of().parseHex(s); }

    @Test
    void rc4EncryptsAndDecrypts() throws Exception {
        byte[] key = "Secret".getBytes(StandardCharsets.US_ASCII);
        byte[] ct = Rc4Cipher.encrypt("Attack at dawn".getBytes(StandardCharsets.US_ASCII), key);
        // RC4 is a stream cipher, so the 14-byte plaintext gives 14 bytes of ciphertext, which is
        // 28 hex digits.
        assertArrayEquals(hex("45a01f645fc35b383552544b9bf5"), ct);
        assertEquals("Attack at dawn", new String(Rc4Cipher.decrypt(ct, key), StandardCharsets.US_ASCII));
    }

    @Test
    void rc2RoundTripsWithGeneratedKeyAndIv() throws Exception {
        Rc2Cipher c = new Rc2Cipher();
        c.generateKey();
        c.generateIv();
        assertEquals(8, c.key.length);
        assertEquals(8, c.iv.length);
        c.padding = 2;
        byte[] plain = "seventeen bytes!!".getBytes(StandardCharsets.US_ASCII);
        byte[] ct = c.createEncryptor(c.key, c.iv).doFinal(plain, 0, plain.length);
        // Seventeen bytes pad up to the next multiple of the 8-byte block: three blocks, 24 bytes.
        assertEquals(24, ct.length);
        assertArrayEquals(plain, c.createDecryptor(c.key, c.iv).doFinal(ct, 0, ct.length));
    }

    @Test
    void rc2UsesTheSetEffectiveBits() throws Exception {
        // RFC 2268 vectors; one CBC block under a zero IV is the plain block cipher.
        Rc2Cipher c = new Rc2Cipher();
        byte[] iv = new byte[8], ff = hex("ffffffffffffffff");
        assertArrayEquals(hex("278b27e42e2f0d49"), c.createEncryptor(ff, iv).doFinal(ff, 0, 8));
        // An 8-bit key, the shortest Rc2Cipher takes, in ECB and in CBC.
        c.setKey(hex("88"));
        assertArrayEquals(hex("61a8a244adacccf0"), c.createEncryptor(c.key, iv).doFinal(new byte[8], 0, 8));
        c.mode = 2;
        assertArrayEquals(hex("61a8a244adacccf0"), c.createEncryptor(c.key, iv).doFinal(new byte[8], 0, 8));
        c.mode = 1;
        // The second vector needs 128 effective bits with its 16-byte key, and decrypting the
        // result must give back the zero block.
        c.effectiveBits = 128;
        byte[] key = hex("88bca90e90875a7f0f79c384627bafb2");
        byte[] ct = c.createEncryptor(key, iv).doFinal(new byte[8], 0, 8);
        assertArrayEquals(hex("2269552ab0f85ca6"), ct);
        assertArrayEquals(new byte[8], c.createDecryptor(key, iv).doFinal(ct, 0, 8));
    }

    @Test
    void rc2RejectsBadSizesAndUnpaddedPartialBlocks() throws Exception {
        Rc2Cipher c = new Rc2Cipher();
        assertThrows(CipherException.class, () -> c.setKey(new byte[17]));
        assertThrows(CipherException.class, () -> c.setIv(new byte[16]));
        c.setKey(new byte[16]);
        // A 16-byte key gives 16 × 8 = 128 key bits.
        assertEquals(128, c.keyBits);
        CipherEngine e = c.createEncryptor(c.key, new byte[8]);
        // With padding left as constructed, 5 bytes, short of one 8-byte block, are refused.
        assertThrows(CipherException.class, () -> e.doFinal(new byte[5], 0, 5));
    }
}
