package RalveLin;

public class Rc2Cipher extends CipherBase
{
    /**
     * Initializes a new instance of the Rc2Cipher class.
     */
    public Rc2Cipher()
    {
        this.keySizes = new KeySizeRange[] { new KeySizeRange(8, 128, 8) };
        this.ivSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
        this.ivBits = 64;
        this.effectiveBits = 64;
        this.keyBits = ivBits;
        this.mode = 1;
        this.padding = 1;
    }

    /**
     * Generates a new random key and populates the property.
     */
    @Override
    public void generateKey() throws CipherException
    {
        this.setKey(RandomBytes.generate(this.keyBits / 8));
    }

    /**
     * Generates a new random IV and populates the property.
     */
    @Override
    public void generateIv() throws CipherException
    {
        this.setIv(RandomBytes.generate(this.ivBits / 8));
    }

    /**
     * Creates an RC2 encrypter instance.
     */
    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws CipherException
    {
        return new Rc2Encrypter(key, iv, this.mode, this.padding, this.effectiveBits);
    }

    /**
     * Creates an RC2 decrypter instance.
     */
    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws CipherException
    {
        return new Rc2Decrypter(key, iv, this.mode, this.padding, this.effectiveBits);
    }
}
