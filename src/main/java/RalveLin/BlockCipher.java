/*
 * Wraps a JDK block cipher, handing its name, key, IV, mode and padding to a new CipherEngine for
 * each encryptor or decryptor.
 */
package RalveLin;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * A block cipher of the JDK (AES, DES, DESede) set up through CipherBase's key, IV, mode and
 * padding.
 */
public class BlockCipher extends CipherBase
{
    private final String algorithm;

    public BlockCipher(String algorithm, KeySizeRange[] keySizes, int blockBits)
    {
        this.algorithm = algorithm;
        this.keySizes = keySizes;
        // A single range with equal minimum and maximum, so the IV must be exactly one block long.
        this.ivSizes = new KeySizeRange[] { new KeySizeRange(blockBits, blockBits, 0) };
        // The default key size is the maximum of the last key size range.
        this.keyBits = keySizes[keySizes.length - 1].max;
        this.ivBits = blockBits;
        this.mode = 1;
        this.padding = 2;
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws CipherException
    {
        return engine(Cipher.ENCRYPT_MODE, key, iv);
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws CipherException
    {
        return engine(Cipher.DECRYPT_MODE, key, iv);
    }

    /**
     * The two directions differ only in opmode; the key and IV arrays are passed on without a
     * length check here.
     */
    private CipherEngine engine(int opmode, byte[] key, byte[] iv) throws CipherException
    {
        // ECB takes no IV.
        return new CipherEngine(algorithm, opmode, key, mode, padding, mode == 2 ? null : new IvParameterSpec(iv));
    }
}
