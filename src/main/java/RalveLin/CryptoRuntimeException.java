package RalveLin;

/**
 * The CryptoException of the curve classes, also made from a message alone or from a cause.
 */
public class CryptoRuntimeException extends CryptoException {
    public CryptoRuntimeException(int code, String message) {
        super(code, message);
    }

    public CryptoRuntimeException(String message) {
        super(0, message);
    }

    public CryptoRuntimeException(Exception cause) {
        super(0, cause.getMessage());
        initCause(cause);
    }
}
