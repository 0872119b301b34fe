package RalveLin;

/**
 * Cryptographically strong random bytes, from CryptoUtils' source.
 */
public class RandomBytes
{
    public static byte[] generate(int length)
    {
        byte[] bytes = new byte[length];
        CryptoUtils.nextBytes(bytes);
        return bytes;
    }
}
