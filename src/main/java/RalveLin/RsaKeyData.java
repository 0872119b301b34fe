package RalveLin;

/**
 * RSA key set: big-endian unsigned values, null when absent.
 */
class RsaKeyData
{
    public byte[] modulus;
    public byte[] publicExponent;
    public byte[] privateExponent;
    public byte[] prime1;
    public byte[] prime2;
    public byte[] exponent1;
    public byte[] exponent2;
    public byte[] coefficient;
}
