package RalveLin;

/**
 * The r and s values of an ECDSA signature, as unsigned big-endian bytes.
 */
public class SignatureComponents {
    public byte[] r;
    public byte[] s;
}
