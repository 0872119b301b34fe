package RalveLin;

/**
 * A required parameter was null.
 */
public class NullParameterException extends IllegalArgumentException {
    /**
     * @param parameterName Name of the null parameter.
     */
    public NullParameterException(String parameterName) {
        super("Parameter cannot be null: " + parameterName);
    }
}
