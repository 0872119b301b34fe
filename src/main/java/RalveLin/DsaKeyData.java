package RalveLin;

/**
 * DSA key set: big-endian unsigned values, null when absent.
 */
class DsaKeyData
{
    public byte[] prime;
    public byte[] subprime;
    public byte[] generator;
    public byte[] publicValue;
    public byte[] privateValue;
}
