/*
 * Checks that BinaryRecord reads a type-7 BinaryMessage and writes the same bytes back. The
 * message body holds a sequence, a version and an optional payload. It also checks that
 * SkipDecoder passes over count bytes only on its first decode.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BinaryRecordTest {
    /**
     * The body order is sequence, then version, then the payload bytes, which are written only
     * when payload is non-null.
     */
    static byte[] message(int seq, int ver, byte[] payload) {
        BinaryBuffer body = new BinaryBuffer();
        body.writeInt(seq);
        body.writeInt(ver);
        if (payload != null) body.writeBytes(payload);
        BinaryMessage m = new BinaryMessage();
        m.setType(7);
        m.setBody(body.toBytes());
        return m.toBytes();
    }

    @Test
    void roundTripsWithAndWithoutPayload() {
        byte[] with = message(3, 2, new byte[] {9, 8, 7});
        BinaryRecord r = new BinaryRecord();
        r.fromBytes(with);
        assertEquals(3, r.getSequence());
        assertEquals(2, r.getVersion());
        assertArrayEquals(new byte[] {9, 8, 7}, r.getPayload());
        assertArrayEquals(with, r.toBytes());
        BinaryRecord fresh = new BinaryRecord();
        fresh.toBytes();
        assertEquals(7, fresh.getType());

        BinaryRecord plain = new BinaryRecord();
        byte[] without = message(4, 1, null);
        plain.fromBytes(without);
        assertNull(plain.getPayload());
        assertArrayEquals(without, plain.toBytes());
    }

    @Test
    void skipDecoderTakesCountBytesOnce() {
        SkipDecoder d = new SkipDecoder();
        d.count = 3 * d.unit;
        assertFalse(d.done);
        // From offset 2 the first call returns 14, past the count bytes. Once done is set, a call
        // at 14 returns 14 and takes nothing.
        assertEquals(14, d.decode(new byte[20], 2));
        assertTrue(d.done);
        assertEquals(14, d.decode(new byte[20], 14));
    }
}
