package RalveLin;

/**
 * The hash ECDSA signs a message under: SHA-256.
 */
public class HashFunction extends Digest {
    public HashFunction() {
        super("SHA-256");
    }

    public byte[] hash(byte[] data) {
        return computeHash(data);
    }
}
