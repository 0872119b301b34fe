package RalveLin;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/**
 * Digests, random bytes and the DER form of ECDSA signatures.
 */
public class CryptoUtils {
    private static final SecureRandom random = new SecureRandom();

    /**
     * @param algorithm A digest name such as "SHA512", "sha256" or "SHA-384".
     */
    public static Digest getDigest(String algorithm) {
        return new Digest(algorithm.toUpperCase(Locale.ROOT).replaceFirst("^SHA(\\d+)$", "SHA-$1"));
    }

    /** The value of the hash the digest last finished. */
    public static byte[] getHash(Digest digest) {
        return digest.getHash();
    }

    public static void nextBytes(byte[] data) {
        random.nextBytes(data);
    }

    public static byte[] removeFirstByte(byte[] data) {
        return Arrays.copyOfRange(data, 1, data.length);
    }

    /**
     * Encodes r and s (unsigned big-endian) as DER SEQUENCE { INTEGER r, INTEGER s }.
     */
    public static byte[] encodeSignature(byte[] r, byte[] s) {
        final ByteBuilder body = new ByteBuilder();
        for (byte[] v : new byte[][] { r, s }) {
            final byte[] n = new BigInteger(1, v).toByteArray();
            body.append((byte) 0x02);
            appendLength(body, n.length);
            body.append(n);
        }
        final ByteBuilder seq = new ByteBuilder().append((byte) 0x30);
        appendLength(seq, body.length());
        return seq.append(body.toByteArray()).toByteArray();
    }

    /**
     * Parses a DER SEQUENCE { INTEGER r, INTEGER s } into components, as unsigned big-endian
     * values without leading zeros.
     * @return false, with components untouched, if data is not such a sequence.
     */
    public static boolean decodeSignature(byte[] data, SignatureComponents components) {
        if (data == null || data.length < 2 || data[0] != 0x30)
            return false;
        final int[] pos = { 1 };
        final int length = readLength(data, pos);
        if (length < 0 || pos[0] + length != data.length)
            return false;
        final byte[] r = readInteger(data, pos);
        final byte[] s = r == null ? null : readInteger(data, pos);
        if (s == null || pos[0] != data.length)
            return false;
        components.r = r;
        components.s = s;
        return true;
    }

    private static void appendLength(ByteBuilder out, int length) {
        if (length >= 128)
            out.append((byte) 0x81);
        out.append((byte) length);
    }

    /** Reads a DER length of up to two octets at pos[0]; -1 if malformed or past the end. */
    private static int readLength(byte[] data, int[] pos) {
        if (pos[0] >= data.length)
            return -1;
        int length = data[pos[0]++] & 0xFF;
        if (length < 0x80)
            return length;
        final int octets = length - 0x80;
        if (octets < 1 || octets > 2 || pos[0] + octets > data.length)
            return -1;
        length = 0;
        for (int i = 0; i < octets; i++)
            length = (length << 8) | (data[pos[0]++] & 0xFF);
        return length;
    }

    private static byte[] readInteger(byte[] data, int[] pos) {
        if (pos[0] >= data.length || data[pos[0]++] != 0x02)
            return null;
        final int length = readLength(data, pos);
        if (length < 1 || pos[0] + length > data.length)
            return null;
        int start = pos[0];
        pos[0] += length;
        while (start < pos[0] - 1 && data[start] == 0)
            start++;
        return Arrays.copyOfRange(data, start, pos[0]);
    }
}
