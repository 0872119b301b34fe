package RalveLin;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One encryption or decryption run of a JDK cipher, set up with .NET's mode and padding numbers
 * (see CipherBase).
 */
public class CipherEngine
{
    private static final String[] MODES = { null, "CBC", "ECB", "OFB", "CFB" };
    private static final String[] PADDINGS = { null, "NoPadding", "PKCS5Padding" };

    private final Cipher cipher;

    protected CipherEngine(String algorithm, int opmode, byte[] key, int mode, int padding,
                           AlgorithmParameterSpec spec) throws CipherException
    {
        this(algorithm, opmode, key, mode, padding, spec, null);
    }

    /** As above, with the cipher of the provider given, or the JDK's when it is null. */
    protected CipherEngine(String algorithm, int opmode, byte[] key, int mode, int padding,
                           AlgorithmParameterSpec spec, Provider provider) throws CipherException
    {
        try
        {
            String transformation = algorithm + "/" + MODES[mode] + "/" + PADDINGS[padding];
            cipher = provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
            cipher.init(opmode, new SecretKeySpec(key, algorithm), spec);
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            throw new CipherException("Cannot set up " + algorithm + " (mode " + mode + ", padding " + padding + "): " + e.getMessage(), e);
        }
    }

    /** Transforms length bytes of data from offset and finishes the run. */
    public byte[] doFinal(byte[] data, int offset, int length) throws CipherException
    {
        try
        {
            return cipher.doFinal(data, offset, length);
        }
        catch (GeneralSecurityException e)
        {
            throw new CipherException(e.getMessage(), e);
        }
    }
}
