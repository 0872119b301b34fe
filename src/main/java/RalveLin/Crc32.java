package RalveLin;

/**
 * The CRC-32 (polynomial 0xEDB88320) table step, one byte at a time, with no pre- or post-inversion.
 */
class Crc32 {
    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    /**
     * Feeds one byte into a running CRC value.
     *
     * @param crc - current value
     * @param b - input byte
     * @return updated value
     */
    public static int update(int crc, byte b) {
        return TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
    }
}
