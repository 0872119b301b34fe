package RalveLin;

import java.math.BigInteger;

/**
 * Point arithmetic on Weierstrass curves y^2 = x^3 + ax + b over a prime field p, in affine
 * coordinates. The point at infinity is (0, 0). The word count argument is the prime's length
 * in 32-bit words, which BigInteger arithmetic does not need. Binary fields (GF(2^m)) are not
 * supported: no curve in CurveParameters uses one.
 */
public class PointArithmetic {

    /**
     * (resultX, resultY) = k * (x, y).
     */
    public static void multiplyGfp(ModularInt x, ModularInt y, ModularInt p, ModularInt a,
                                   ModularInt k, int wordCount, ModularInt resultX, ModularInt resultY) {
        final BigInteger[] point = toPoint(x, y);
        BigInteger[] r = null;
        for (int i = k.value.bitLength() - 1; i >= 0; i--) {
            r = add(r, r, p.value, a.value);
            if (k.value.testBit(i))
                r = add(r, point, p.value, a.value);
        }
        setPoint(r, resultX, resultY);
    }

    public static void multiply(ModularInt x, ModularInt y, ModularInt p, ModularInt a,
                                ModularInt k, int reduction, ModularInt resultX, ModularInt resultY) {
        multiplyGfp(x, y, p, a, k, reduction, resultX, resultY);
    }

    /**
     * (resultX, resultY) = (x1, y1) + (x2, y2).
     */
    public static void addGfp(ModularInt x1, ModularInt y1, ModularInt x2, ModularInt y2,
                              ModularInt p, ModularInt a, int wordCount,
                              ModularInt resultX, ModularInt resultY) {
        setPoint(add(toPoint(x1, y1), toPoint(x2, y2), p.value, a.value), resultX, resultY);
    }

    public static boolean isOnCurve(ModularInt x, ModularInt y, ModularInt a, ModularInt b,
                                    ModularInt p, int reduction) {
        final BigInteger vx = x.value, vy = y.value;
        return vy.multiply(vy).subtract(vx.pow(3)).subtract(a.value.multiply(vx))
                .subtract(b.value).mod(p.value).signum() == 0;
    }

    /**
     * @return -1, 0 or 1 as a is less than, equal to or greater than b.
     */
    public static int compare(ModularInt a, ModularInt b, ModularInt p) {
        return Integer.signum(a.value.compareTo(b.value));
    }

    public static int compareBinary(ModularInt a, ModularInt b, ModularInt p) {
        return compare(a, b, p);
    }

    public static void multiplyGf2m(ModularInt x, ModularInt y, ModularInt a, ModularInt b,
                                    ModularInt p, ModularInt k, int wordCount,
                                    ModularInt resultX, ModularInt resultY) throws CryptoKeyException {
        throw new CryptoKeyException("Unsupported field");
    }

    public static void multiplyBinary(ModularInt x, ModularInt y, ModularInt a, ModularInt b,
                                      ModularInt p, ModularInt k, int reduction,
                                      ModularInt resultX, ModularInt resultY) throws CryptoKeyException {
        multiplyGf2m(x, y, a, b, p, k, reduction, resultX, resultY);
    }

    public static void addGf2m(ModularInt x1, ModularInt y1, ModularInt x2, ModularInt y2,
                               ModularInt a, ModularInt p, int wordCount,
                               ModularInt resultX, ModularInt resultY) throws CryptoKeyException {
        throw new CryptoKeyException("Unsupported field");
    }

    public static boolean isOnBinaryCurve(ModularInt x, ModularInt y, ModularInt a, ModularInt b,
                                          ModularInt p, int reduction) throws CryptoKeyException {
        throw new CryptoKeyException("Unsupported field");
    }

    /**
     * The value as unsigned big-endian bytes, padded with leading zeros to length; a value that
     * needs more bytes keeps them all.
     */
    public static byte[] toBytes(ModularInt value, int length) {
        return toBytes(value.value, length);
    }

    static byte[] toBytes(BigInteger value, int length) {
        final byte[] b = value.toByteArray();
        final int start = b.length > 1 && b[0] == 0 ? 1 : 0;
        final int n = b.length - start;
        final byte[] out = new byte[Math.max(length, n)];
        System.arraycopy(b, start, out, out.length - n, n);
        return out;
    }

    private static BigInteger[] toPoint(ModularInt x, ModularInt y) {
        return x.size == 0 && y.size == 0 ? null : new BigInteger[] { x.value, y.value };
    }

    private static void setPoint(BigInteger[] point, ModularInt x, ModularInt y) {
        x.set(point == null ? BigInteger.ZERO : point[0]);
        y.set(point == null ? BigInteger.ZERO : point[1]);
    }

    /** P + Q, with null for the point at infinity. */
    private static BigInteger[] add(BigInteger[] P, BigInteger[] Q, BigInteger p, BigInteger a) {
        if (P == null)
            return Q;
        if (Q == null)
            return P;
        final BigInteger slope;
        if (P[0].equals(Q[0])) {
            if (!P[1].equals(Q[1]) || P[1].signum() == 0)
                return null;
            slope = P[0].multiply(P[0]).multiply(BigInteger.valueOf(3)).add(a)
                    .multiply(P[1].shiftLeft(1).modInverse(p));
        } else {
            slope = Q[1].subtract(P[1]).multiply(Q[0].subtract(P[0]).modInverse(p));
        }
        final BigInteger x = slope.multiply(slope).subtract(P[0]).subtract(Q[0]).mod(p);
        return new BigInteger[] { x, slope.multiply(P[0].subtract(x)).subtract(P[1]).mod(p) };
    }
}
