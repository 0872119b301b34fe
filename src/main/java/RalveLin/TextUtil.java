package RalveLin;

/** Text helpers: the shared logic lives in StringUtil. */
public class TextUtil extends StringUtil {
    /**
     * PEM text of the data under the label. Data that is already base64 text is wrapped as it is;
     * other data is base64-encoded first.
     */
    public static byte[] wrapPem(byte[] data, String label) {
        String b64 = CryptoUtil.isBase64(data) ? convert(data).replaceAll("\\s", "") : convert(encodeBase64(data));
        StringBuilder sb = new StringBuilder("-----BEGIN " + label + "-----\n");
        for (int i = 0; i < b64.length(); i += 64) sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
        return convert(sb.append("-----END " + label + "-----\n").toString());
    }

    /** The data without the white space it starts with (at most max bytes of it). */
    public static byte[] trimPrefix(int max, byte[] data) {
        int i = 0;
        while (i < max && i < data.length && Character.isWhitespace((char) data[i])) i++;
        return java.util.Arrays.copyOfRange(data, i, data.length);
    }
}
