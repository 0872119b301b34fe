/*
 * Hashes data with SHAKE256 through the Digest hooks: updates feed the BouncyCastle SHAKE state,
 * and finishing reads outputBits / 8 bytes from it.
 */
package RalveLin;

import org.bouncycastle.crypto.digests.SHAKEDigest;

/**
 * SHAKE256 with an output length set by {@link #setOutputBits}, 512 bits unless set.
 */
public class ShakeDigest extends Digest {
    private final SHAKEDigest shake = new SHAKEDigest(256);
    private int outputBits = 512;

    public void setOutputBits(int outputBits) {
        this.outputBits = outputBits;
    }

    @Override
    protected void engineUpdate(byte[] data, int offset, int length) {
        shake.update(data, offset, length);
    }

    @Override
    protected byte[] engineFinish() {
        // Bits are rounded down to whole bytes: the default 512 gives 64 bytes, and 260 would give
        // 32.
        final byte[] out = new byte[outputBits / 8];
        shake.doFinal(out, 0, out.length);
        return out;
    }

    @Override
    public void reset() {
        shake.reset();
    }
}
