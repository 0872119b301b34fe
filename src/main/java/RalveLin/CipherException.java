package RalveLin;

/**
 * A cipher that cannot be set up or run.
 */
public class CipherException extends Exception
{
    public CipherException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
