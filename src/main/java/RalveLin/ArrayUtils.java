/*
 * Byte array helpers over clone, Arrays.equals and System.arraycopy.
 */
package RalveLin;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public class ArrayUtils {
    public static byte[] copy(byte[] data) {
        return data.clone();
    }

    /**
     * True for two nulls, or for arrays of equal length and contents.
     */
    public static boolean areEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static void copy(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
        System.arraycopy(src, srcOffset, dest, destOffset, length);
    }
}
