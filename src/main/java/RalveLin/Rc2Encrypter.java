package RalveLin;

import java.security.Provider;
import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * RC2 encryption at the given effective key bits, on BouncyCastle's RC2, which takes the keys of
 * 8 to 39 bits that the JDK's refuses.
 */
public class Rc2Encrypter extends CipherEngine
{
    private static final Provider PROVIDER = new BouncyCastleProvider();

    public Rc2Encrypter(byte[] key, byte[] iv, int mode, int padding, int effectiveBits) throws CipherException
    {
        this(Cipher.ENCRYPT_MODE, key, iv, mode, padding, effectiveBits);
    }

    protected Rc2Encrypter(int opmode, byte[] key, byte[] iv, int mode, int padding, int effectiveBits) throws CipherException
    {
        // ECB takes no IV.
        super("RC2", opmode, key, mode, padding,
            mode == 2 ? new RC2ParameterSpec(effectiveBits) : new RC2ParameterSpec(effectiveBits, iv), PROVIDER);
    }
}
