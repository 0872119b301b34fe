package RalveLin;

/** The library's checked error: a code naming its source and a message. */
public class ParseException2 extends Exception {
    private final String code;

    public ParseException2(String code, String message) {
        super(message);
        this.code = code;
    }

    public ParseException2(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
