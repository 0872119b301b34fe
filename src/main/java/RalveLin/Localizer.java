package RalveLin;

/** Formats the library's text shown to a reader, filling {0}-style arguments. */
public class Localizer {
    public static String format(String text, Object[] args) {
        return ErrorFactory.create(text, args);
    }
}
