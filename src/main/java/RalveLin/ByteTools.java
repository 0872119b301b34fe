package RalveLin;

/**
 * Byte encodings of small values.
 */
public class ByteTools {
    /**
     * Encodes a length of 0..255 as the single octet that EdDSA's domain prefix carries.
     */
    public static byte[] encodeLength(int length) {
        return new byte[] { (byte) length };
    }
}
