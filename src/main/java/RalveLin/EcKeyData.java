package RalveLin;

/**
 * ECDSA or EdDSA key set. ECDSA uses publicX, publicY and privateValue; EdDSA uses the encoded
 * publicKey and privateKey.
 */
class EcKeyData
{
    public int keySize;
    public String curve;
    public byte[] publicX;
    public byte[] publicY;
    public byte[] privateValue;
    public byte[] publicKey;
    public byte[] privateKey;

    public boolean hasPublicKey()
    {
        return publicKey != null && publicKey.length > 0;
    }

    public boolean hasPrivateKey()
    {
        return privateKey != null && privateKey.length > 0;
    }
}
