package RalveLin;

/** A syntax error in an expression, at a position counted from 1. */
public class ParseException extends Exception {
    private final int position;

    public ParseException(String message, int position) {
        super(message);
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }
}
