package RalveLin;

/**
 * Base of the symmetric ciphers: key and IV with their legal sizes, mode and padding. Mode and
 * padding numbers follow .NET: mode CBC = 1, ECB = 2, OFB = 3, CFB = 4; padding None = 1, PKCS7 = 2.
 */
public abstract class CipherBase
{
    protected KeySizeRange[] keySizes;
    protected KeySizeRange[] ivSizes;
    protected int keyBits;
    protected int ivBits;
    protected int effectiveBits;
    protected int mode;
    protected int padding;
    protected byte[] key;
    protected byte[] iv;

    public void setKey(byte[] key) throws CipherException
    {
        this.key = checkSize(key, keySizes, "key");
        this.keyBits = key.length * 8;
    }

    public void setIv(byte[] iv) throws CipherException
    {
        this.iv = checkSize(iv, ivSizes, "IV");
    }

    private static byte[] checkSize(byte[] value, KeySizeRange[] sizes, String what) throws CipherException
    {
        for (KeySizeRange range : sizes)
        {
            if (range.contains(value.length * 8))
            {
                return value.clone();
            }
        }
        throw new CipherException("Invalid " + what + " size: " + value.length * 8 + " bits.", null);
    }

    /**
     * Sets key and IV and returns a decryptor with them.
     */
    public CipherEngine init(byte[] key, byte[] iv) throws CipherException
    {
        setKey(key);
        setIv(iv);
        return createDecryptor(this.key, this.iv);
    }

    /** A random key of keyBits. */
    public void generateKey() throws CipherException
    {
        this.setKey(RandomBytes.generate(this.keyBits / 8));
    }

    /** A random IV of ivBits. */
    public void generateIv() throws CipherException
    {
        this.setIv(RandomBytes.generate(this.ivBits / 8));
    }

    public abstract CipherEngine createEncryptor(byte[] key, byte[] iv) throws CipherException;

    public abstract CipherEngine createDecryptor(byte[] key, byte[] iv) throws CipherException;
}
