/*
 * Checks ByteMixer's key stream for a known key against a fixed hex expectation.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class ByteMixerTest {
    @Test
    void keyStreamMatchesZipTraditionalEncryption() {
        // Expected: Python's zipfile._ZipDecrypter(b"secret") run over 12 zero bytes.
        ByteMixer m = new ByteMixer("secret".getBytes(StandardCharsets.US_ASCII));
        byte[] out = new byte[12];
        for (int i = 0; i < out.length; i++) {
            out[i] = m.nextByte();
            assertEquals(out[i], m.nextByte(), "nextByte leaves the state as it is");
            // Decrypting a zero byte gives the key byte itself as the plaintext. Feeding out[i]
            // back therefore updates the state as decrypting zeros would.
            m.updateState(out[i]);
        }
        assertEquals("c84fe786bab7341d4d3f8206", HexFormat.of().formatHex(out));
    }
}
