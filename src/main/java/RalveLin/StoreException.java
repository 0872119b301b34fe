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

    /** StringUtil.getMessage under the name TryBlock calls. */
    public static String getExceptionMessage(Exception ex) {
        return StringUtil.getMessage(ex);
    }

    /** StringUtil.getMessage under the name the PEM store calls. */
    public static String messageOf(Exception ex) {
        return StringUtil.getMessage(ex);
    }
}
