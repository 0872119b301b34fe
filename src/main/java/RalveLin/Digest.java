package RalveLin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A message digest fed block by block (transformBlock / update, then transformFinalBlock) or in
 * one call (computeHash / digest). The value of the last finished hash is kept for
 * {@link CryptoUtils#getHash}.
 */
public class Digest {
    private final MessageDigest md;
    private byte[] hash;

    /**
     * @param algorithm A JDK digest name, e.g. "SHA-512".
     */
    public Digest(String algorithm) {
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /** For digests that compute in {@link #engineUpdate} and {@link #engineFinish} themselves. */
    protected Digest() {
        md = null;
    }

    protected void engineUpdate(byte[] data, int offset, int length) {
        md.update(data, offset, length);
    }

    /** Finishes the hash and starts over. */
    protected byte[] engineFinish() {
        return md.digest();
    }

    /** Drops any data hashed since the last finished hash. */
    public void reset() {
        md.reset();
    }

    public void update(byte[] data, int offset, int length) {
        engineUpdate(data, offset, length);
    }

    /**
     * Hashes data[offset, offset + length) and copies it to output at outputOffset when output is
     * given.
     * @return The number of bytes taken.
     */
    public int transformBlock(byte[] data, int offset, int length, byte[] output, int outputOffset) {
        engineUpdate(data, offset, length);
        if (output != null)
            System.arraycopy(data, offset, output, outputOffset, length);
        return length;
    }

    /**
     * Hashes the last block and finishes the hash; the value is then read with
     * {@link CryptoUtils#getHash}.
     * @return A copy of the last block.
     */
    public byte[] transformFinalBlock(byte[] data, int offset, int length) {
        engineUpdate(data, offset, length);
        hash = engineFinish();
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public byte[] computeHash(byte[] data, int offset, int length) {
        transformFinalBlock(data, offset, length);
        return hash.clone();
    }

    public byte[] computeHash(byte[] data) {
        return computeHash(data, 0, data.length);
    }

    public byte[] digest(byte[] data, int offset, int length) {
        return computeHash(data, offset, length);
    }

    /** The value of the last finished hash, or null if none was finished. */
    byte[] getHash() {
        return hash == null ? null : hash.clone();
    }
}
