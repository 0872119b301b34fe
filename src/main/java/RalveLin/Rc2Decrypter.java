package RalveLin;

import javax.crypto.Cipher;

/**
 * RC2 decryption at the given effective key bits.
 */
public class Rc2Decrypter extends Rc2Encrypter
{
    public Rc2Decrypter(byte[] key, byte[] iv, int mode, int padding, int effectiveBits) throws CipherException
    {
        super(Cipher.DECRYPT_MODE, key, iv, mode, padding, effectiveBits);
    }
}
