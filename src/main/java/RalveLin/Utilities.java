package RalveLin;

/** Text helpers: the shared logic lives in StringUtil. */
public class Utilities extends StringUtil {

    /** Copies every value of every name in from to to; without overwrite, names to has keep their values. */
    public static void copyProperties(Request from, Request to, boolean overwrite) {
        for (String name : from.names()) {
            if (overwrite || to.getCount(name) == 0) {
                to.set(name, null);
                for (int i = 0; i < from.getCount(name); i++) {
                    to.add(name, from.getAt(name, i));
                }
            }
        }
    }
}
