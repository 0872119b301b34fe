package RalveLin;

/**
 * An unchecked failure of a cryptographic operation, with an optional error code.
 */
public class CryptoRuntimeException extends RuntimeException {
    private final int code;

    public CryptoRuntimeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CryptoRuntimeException(String message) {
        this(0, message);
    }

    public CryptoRuntimeException(Exception cause) {
        super(cause.getMessage(), cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }
}
