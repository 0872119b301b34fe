package RalveLin;

/**
 * Unchecked error of the certificate stores, with a numeric code.
 */
public class StoreException extends RuntimeException {
    public final int code;

    public StoreException(String message) {
        this(0, message);
    }

    public StoreException(int code, String message) {
        super(message);
        this.code = code;
    }

    public StoreException(Exception cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public StoreException(CryptoException cause) {
        this(cause, cause.getCode(), messageOf(cause));
    }

    /**
     * @param ex any exception
     * @return its message, or its class name when it has none
     */
    public static String getExceptionMessage(Exception ex) {
        String message = ex.getMessage();
        return message != null ? message : ex.getClass().getName();
    }

    public static String messageOf(Exception ex) {
        return getExceptionMessage(ex);
    }
}
