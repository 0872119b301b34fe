package RalveLin;

import java.math.BigInteger;

/**
 * Arithmetic of Ed25519 and Ed448 (RFC 8032) and of X25519 and X448 (RFC 7748). Points and
 * scalars are encoded little-endian. Ed25519 scalars are 32-byte arrays (reduceScalar takes the
 * 64-byte hash and leaves the result in its first 32 bytes); Ed448 scalars are int[14], 32-bit
 * words with the least significant first.
 */
public class CurveOps {
    private static final BigInteger P25519 = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger P448 = BigInteger.ONE.shiftLeft(448)
            .subtract(BigInteger.ONE.shiftLeft(224)).subtract(BigInteger.ONE);

    /** Edwards curves a*x^2 + y^2 = 1 + d*x^2*y^2 as { p, a, d, group order L }. */
    private static final BigInteger[] ED25519 = { P25519, P25519.subtract(BigInteger.ONE),
            BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P25519)).mod(P25519),
            BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493")) };
    private static final BigInteger[] ED448 = { P448, BigInteger.ONE, P448.subtract(BigInteger.valueOf(39081)),
            BigInteger.ONE.shiftLeft(446).subtract(new BigInteger(
                    "13818066809895115352007386748515426880336692474882178609894547503885")) };

    private static final BigIntHolder BASE25519 = new BigIntHolder();
    private static final BigIntHolder BASE448 = new BigIntHolder();

    static {
        // Ed25519's base point has y = 4/5 and even x.
        final byte[] y = new byte[32];
        toLE(BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P25519)).mod(P25519), y, 0, 32);
        decode(ED25519, y, 32, BASE25519);
        BASE448.x = new BigInteger("224580040295924300187604334099896036246789641632564134246125461686950415467406032909029192869357953282578032075146446173674602635247710");
        BASE448.y = new BigInteger("298819210078481492676017930443930673437544040154080242095928241372331506189835876003536878655418784733982303233503462500531545062832660");
    }

    // ---- Ed25519 ----

    /** Reduces the 64-byte value s modulo L in place; the upper 32 bytes become zero. */
    public static void reduceScalar(byte[] s) {
        toLE(fromLE(s, 0, s.length).mod(ED25519[3]), s, 0, s.length);
    }

    /** point = k * B, for the scalar in the first 32 bytes of k. */
    public static void scalarMultBase(Ed25519Point point, byte[] k) {
        multiply(ED25519, BASE25519, fromLE(k, 0, 32), point);
    }

    public static void scalarMultBase25519(Ed25519Point point, byte[] k) {
        scalarMultBase(point, k);
    }

    public static void encodePoint(byte[] out, Ed25519Point point) {
        encode(point, out, 32);
    }

    public static void encodePoint25519(byte[] out, Ed25519Point point) {
        encodePoint(out, point);
    }

    public static void encodeResult(byte[] out, Ed25519Scalar point) {
        encodePoint(out, point);
    }

    /** @return false if the 32 bytes encode no point. */
    public static boolean decodePoint(Ed25519Point point, byte[] encoded) {
        return decode(ED25519, encoded, 32, point);
    }

    /** Writes S = (r + h * a) mod L at out[offset, offset + 32), from the first 32 bytes of each. */
    public static void computeS(byte[] out, int offset, byte[] h, byte[] a, byte[] r) {
        final BigInteger s = fromLE(r, 0, 32).add(fromLE(h, 0, 32).multiply(fromLE(a, 0, 32)));
        toLE(s.mod(ED25519[3]), out, offset, 32);
    }

    /** result = s * B - h * A, for the scalars in the first 32 bytes of s and h. */
    public static void doubleScalarMult(Ed25519Scalar result, byte[] h, Ed25519Point publicPoint, byte[] s) {
        final BigIntHolder sB = new BigIntHolder(), hA = new BigIntHolder();
        multiply(ED25519, BASE25519, fromLE(s, 0, 32), sB);
        multiply(ED25519, publicPoint, fromLE(h, 0, 32), hA);
        hA.x = P25519.subtract(hA.x).mod(P25519);
        add(ED25519, sB, hA, result);
    }

    // ---- Ed448 ----

    /**
     * Reads the first 56 bytes of k into s.
     * @return 1 if the value is below L, else 0.
     */
    public static int decodeScalar448(int[] s, byte[] k) {
        final BigInteger v = fromLE(k, 0, 56);
        toWords(v, s);
        return v.compareTo(ED448[3]) < 0 ? 1 : 0;
    }

    /** Writes length bytes of s. */
    public static void encodeScalar448(byte[] out, int[] s, int length) {
        toLE(fromWords(s, s.length), out, 0, length);
    }

    /** s = h[0, length) mod L. */
    public static void reduceScalar448(int[] s, byte[] h, int length) {
        toWords(fromLE(h, 0, length).mod(ED448[3]), s);
    }

    /**
     * r = (r + h * a) mod L over the first rLength, hLength and aLength words; each word of h is
     * first ANDed with mask, so -1 takes h whole and 0 leaves r reduced.
     */
    public static void mulAdd448(int[] r, int rLength, int[] h, int hLength, int[] a, int aLength, int mask) {
        final int[] hm = new int[hLength];
        for (int i = 0; i < hLength; i++)
            hm[i] = h[i] & mask;
        final BigInteger v = fromWords(r, rLength).add(fromWords(hm, hLength).multiply(fromWords(a, aLength)));
        toWords(v.mod(ED448[3]), r);
    }

    public static void scalarMultBase448(Ed448Point point, int[] s) {
        multiply(ED448, BASE448, fromWords(s, s.length), point);
    }

    /** point = s * B, using the low bits of s. */
    public static void scalarMultBaseBits448(BigIntHolder point, int[] s, int bits) {
        multiply(ED448, BASE448, fromWords(s, s.length).and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE)), point);
    }

    /** point = s * point. */
    public static void scalarMult448(BigIntHolder point, int[] s) {
        multiply(ED448, point, fromWords(s, s.length), point);
    }

    public static void encodePoint448(byte[] out, Ed448Point point) {
        encode(point, out, 57);
    }

    /** @return false if the first 57 bytes encode no point. */
    public static boolean decodePoint448(Ed448Point point, byte[] encoded) {
        return decode(ED448, encoded, 57, point);
    }

    public static void toExtended448(BigIntHolder result, Ed448Point point) {
        result.set(point);
    }

    public static void precompute448(ScalarField result, BigIntHolder point) {
        result.set(point);
    }

    /** point = point + other. */
    public static void addPoint448(BigIntHolder point, ScalarField other) {
        add(ED448, point, other, point);
    }

    /** Brings the coordinates into 0 .. p - 1. */
    public static void normalize448(BigIntHolder point) {
        point.x = point.x.mod(P448);
        point.y = point.y.mod(P448);
    }

    public static boolean pointsEqual448(BigIntHolder a, BigIntHolder b) {
        return a.x.equals(b.x) && a.y.equals(b.y);
    }

    // ---- X25519 and X448 ----

    /** out = X25519(k, u), 32 bytes. */
    public static void x25519(byte[] k, byte[] u, byte[] out) {
        final byte[] kc = java.util.Arrays.copyOf(k, 32), uc = java.util.Arrays.copyOf(u, 32);
        kc[0] &= (byte) 248;
        kc[31] = (byte) ((kc[31] & 127) | 64);
        uc[31] &= 127;
        ladder(kc, uc, out, 255, P25519, 121665, 32);
    }

    /** out = X448(k, u), 56 bytes. */
    public static void x448(byte[] k, byte[] u, byte[] out) {
        final byte[] kc = java.util.Arrays.copyOf(k, 56);
        kc[0] &= (byte) 252;
        kc[55] |= (byte) 128;
        ladder(kc, u, out, 448, P448, 39081, 56);
    }

    /** The Montgomery ladder of RFC 7748, section 5. */
    private static void ladder(byte[] k, byte[] u, byte[] out, int bits, BigInteger p, int a24, int length) {
        final BigInteger scalar = fromLE(k, 0, length), x1 = fromLE(u, 0, length).mod(p);
        final BigInteger a = BigInteger.valueOf(a24);
        BigInteger x2 = BigInteger.ONE, z2 = BigInteger.ZERO, x3 = x1, z3 = BigInteger.ONE, t;
        boolean swap = false;
        for (int i = bits - 1; i >= 0; i--) {
            final boolean bit = scalar.testBit(i);
            if (swap ^ bit) {
                t = x2; x2 = x3; x3 = t;
                t = z2; z2 = z3; z3 = t;
            }
            swap = bit;
            final BigInteger A = x2.add(z2), AA = A.multiply(A).mod(p), B = x2.subtract(z2),
                    BB = B.multiply(B).mod(p), E = AA.subtract(BB), C = x3.add(z3), D = x3.subtract(z3),
                    DA = D.multiply(A), CB = C.multiply(B);
            x3 = DA.add(CB).pow(2).mod(p);
            z3 = x1.multiply(DA.subtract(CB).pow(2)).mod(p);
            x2 = AA.multiply(BB).mod(p);
            z2 = E.multiply(AA.add(a.multiply(E))).mod(p);
        }
        if (swap) {
            x2 = x3;
            z2 = z3;
        }
        toLE(x2.multiply(z2.modPow(p.subtract(BigInteger.TWO), p)).mod(p), out, 0, length);
    }

    // ---- Edwards curve helpers ----

    /** result = P + Q (result may be P or Q). */
    private static void add(BigInteger[] c, BigIntHolder P, BigIntHolder Q, BigIntHolder result) {
        final BigInteger p = c[0];
        final BigInteger t = c[2].multiply(P.x).multiply(Q.x).mod(p).multiply(P.y).multiply(Q.y).mod(p);
        final BigInteger x = P.x.multiply(Q.y).add(P.y.multiply(Q.x))
                .multiply(BigInteger.ONE.add(t).modInverse(p)).mod(p);
        final BigInteger y = P.y.multiply(Q.y).subtract(c[1].multiply(P.x).multiply(Q.x))
                .multiply(BigInteger.ONE.subtract(t).modInverse(p)).mod(p);
        result.x = x;
        result.y = y;
    }

    /** result = k * P (result may be P). */
    private static void multiply(BigInteger[] c, BigIntHolder P, BigInteger k, BigIntHolder result) {
        final BigIntHolder base = new BigIntHolder(), r = new BigIntHolder();
        base.set(P);
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            add(c, r, r, r);
            if (k.testBit(i))
                add(c, r, base, r);
        }
        result.set(r);
    }

    /** y little-endian in length bytes, with the low bit of x in the top bit of the last byte. */
    private static void encode(BigIntHolder point, byte[] out, int length) {
        toLE(point.y, out, 0, length);
        if (point.x.testBit(0))
            out[length - 1] |= (byte) 0x80;
    }

    private static boolean decode(BigInteger[] c, byte[] in, int length, BigIntHolder point) {
        final BigInteger p = c[0];
        final byte[] b = java.util.Arrays.copyOf(in, length);
        final boolean odd = (b[length - 1] & 0x80) != 0;
        b[length - 1] &= 0x7F;
        final BigInteger y = fromLE(b, 0, length);
        if (y.compareTo(p) >= 0)
            return false;
        final BigInteger yy = y.multiply(y);
        // x^2 = (y^2 - 1) / (d * y^2 - a)
        final BigInteger u = yy.subtract(BigInteger.ONE).multiply(c[2].multiply(yy).subtract(c[1]).mod(p).modInverse(p));
        BigInteger x = ModularInt.sqrt(u, p);
        if (x == null || (x.signum() == 0 && odd))
            return false;
        if (x.testBit(0) != odd)
            x = p.subtract(x);
        point.x = x;
        point.y = y;
        return true;
    }

    private static BigInteger fromLE(byte[] b, int offset, int length) {
        final byte[] be = new byte[length];
        for (int i = 0; i < length; i++)
            be[i] = b[offset + length - 1 - i];
        return new BigInteger(1, be);
    }

    private static void toLE(BigInteger v, byte[] out, int offset, int length) {
        for (int i = 0; i < length; i++)
            out[offset + i] = (byte) v.shiftRight(8 * i).intValue();
    }

    private static BigInteger fromWords(int[] w, int count) {
        BigInteger v = BigInteger.ZERO;
        for (int i = count - 1; i >= 0; i--)
            v = v.shiftLeft(32).or(BigInteger.valueOf(w[i] & 0xFFFFFFFFL));
        return v;
    }

    private static void toWords(BigInteger v, int[] w) {
        for (int i = 0; i < w.length; i++)
            w[i] = v.shiftRight(32 * i).intValue();
    }
}
