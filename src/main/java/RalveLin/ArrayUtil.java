package RalveLin;

/** The byte array helpers of ArrayUtils under the name the PEM store uses. */
public class ArrayUtil extends ArrayUtils {
}
