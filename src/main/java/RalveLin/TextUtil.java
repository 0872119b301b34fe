package RalveLin;

/** Text helpers: the shared logic lives in StringUtil. */
public class TextUtil extends StringUtil {
}
