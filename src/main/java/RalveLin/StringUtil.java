package RalveLin;

/** Text helpers shared across the library. */
public class StringUtil {
}
