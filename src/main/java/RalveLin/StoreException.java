package RalveLin;

/**
 * Unchecked error of the certificate stores.
 */
public class StoreException extends RuntimeException {
    /**
     * @param ex any exception
     * @return its message, or its class name when it has none
     */
    public static String getExceptionMessage(Exception ex) {
        String message = ex.getMessage();
        return message != null ? message : ex.getClass().getName();
    }
}
