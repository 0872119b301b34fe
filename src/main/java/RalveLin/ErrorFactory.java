package RalveLin;

import java.text.MessageFormat;

/** Builds the library's error messages and errors. */
public class ErrorFactory {
    /** The message with its {0}-style arguments filled in. */
    public static String create(String message, Object[] args) {
        if (args == null || args.length == 0) return message;
        return MessageFormat.format(message.replace("'", "''"), args);
    }

    /** A ParseException2 with the given code and the formatted message. */
    public static ParseException2 create(String code, String message, Object[] args) {
        return new ParseException2(code, create(message, args));
    }
}
