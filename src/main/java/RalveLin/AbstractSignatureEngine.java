package RalveLin;

/**
 * Base of the signature engines.
 */
public abstract class AbstractSignatureEngine {
}
