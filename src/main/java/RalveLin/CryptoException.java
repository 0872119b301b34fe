package RalveLin;

/**
 * Unchecked error of the key and cipher classes, with a numeric code.
 */
public class CryptoException extends RuntimeException
{
    private final int code;

    public CryptoException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
