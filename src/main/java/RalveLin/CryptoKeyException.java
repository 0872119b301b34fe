package RalveLin;

/**
 * Missing, malformed or unsupported key material.
 */
public class CryptoKeyException extends Exception {
    public CryptoKeyException(String message) {
        super(message);
    }
}
