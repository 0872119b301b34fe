package RalveLin;

import java.math.BigInteger;

/**
 * A non-negative integer for curve arithmetic. Results go to the last argument, which may be one
 * of the inputs; products and sums are not reduced unless the method says so.
 */
public class ModularInt {
    BigInteger value = BigInteger.ZERO;

    /**
     * Number of 32-bit words the value takes; 0 for zero.
     */
    public int size = 0;

    void set(BigInteger v) {
        value = v;
        size = (v.bitLength() + 31) >>> 5;
    }

    /**
     * Reads an unsigned big-endian number.
     */
    public static void fromBytes(byte[] data, int offset, int length, ModularInt result) {
        result.set(new BigInteger(1, data, offset, length));
    }

    public static void add(ModularInt a, ModularInt b, ModularInt result) {
        result.set(a.value.add(b.value));
    }

    /**
     * Adds an unsigned 32-bit word.
     */
    public static void addWord(ModularInt a, int word, ModularInt result) {
        result.set(a.value.add(BigInteger.valueOf(word & 0xFFFFFFFFL)));
    }

    public static void multiply(ModularInt a, ModularInt b, ModularInt result) {
        result.set(a.value.multiply(b.value));
    }

    public static void mod(ModularInt a, ModularInt m, ModularInt result) {
        result.set(a.value.mod(m.value));
    }

    /**
     * result = a^-1 mod m; scratch is not needed here.
     */
    public static void modInverse(ModularInt a, ModularInt m, ModularInt scratch, ModularInt result) {
        result.set(a.value.modInverse(m.value));
    }

    public static void shiftRight(ModularInt a, int bits) {
        a.set(a.value.shiftRight(bits));
    }

    /**
     * Sets a to a random value of the given number of 32-bit words.
     */
    public static void randomize(ModularInt a, int words) {
        final byte[] data = new byte[words * 4];
        CryptoUtils.nextBytes(data);
        a.set(new BigInteger(1, data));
    }

    public static void copy(ModularInt target, ModularInt source) {
        target.set(source.value);
    }

    public static int bitLength(ModularInt a) {
        return a.value.bitLength();
    }

    public static boolean isZero(ModularInt a) {
        return a.value.signum() == 0;
    }

    public static boolean isEqual(ModularInt a, ModularInt b) {
        return a.value.equals(b.value);
    }

    public static boolean isGreaterOrEqual(ModularInt a, ModularInt b) {
        return a.value.compareTo(b.value) >= 0;
    }

    /**
     * @return Whether scalar lies in 1 .. order - 1.
     */
    public static boolean isValidScalar(ModularInt order, ModularInt scalar) {
        return scalar.value.signum() > 0 && scalar.value.compareTo(order.value) < 0;
    }

    /**
     * A square root of u modulo an odd prime p that is 3 mod 4 or 5 mod 8, or null if u has none.
     */
    static BigInteger sqrt(BigInteger u, BigInteger p) {
        u = u.mod(p);
        BigInteger r;
        if (p.testBit(1)) {
            r = u.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        } else {
            r = u.modPow(p.add(BigInteger.valueOf(3)).shiftRight(3), p);
            if (!r.multiply(r).mod(p).equals(u))
                r = r.multiply(BigInteger.TWO.modPow(p.shiftRight(2), p)).mod(p);
        }
        return r.multiply(r).mod(p).equals(u) ? r : null;
    }
}
