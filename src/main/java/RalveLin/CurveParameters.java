package RalveLin;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;

/**
 * Domain parameters of a Weierstrass curve y^2 = x^3 + ax + b over a prime field (fieldType
 * 24577), from the JDK's named curves. The types are the algorithm types of CurveKeyPair: 0 = P-256,
 * 1 = P-384, 2 = P-521.
 * Other types get an empty set, which isValidCurve rejects. All values are unsigned big-endian.
 */
public class CurveParameters {
    public byte[] prime;
    public byte[] order;
    public byte[] coefficientA;
    public byte[] coefficientB;
    public byte[] baseX;
    public byte[] baseY;
    public int fieldType;
    /** Number of 32-bit words of the prime, passed on to the point arithmetic. */
    public int wordCount;
    public int reduction;
    public int cofactor = 1;
    private final int type;

    /** The JDK's names of the curves, by type. */
    private static final String[] CURVES = { "secp256r1", "secp384r1", "secp521r1" };

    private CurveParameters(int type) {
        this.type = type;
    }

    /**
     * @param type Algorithm type, as CurveKeyPair.getAlgorithmType gives it.
     */
    public static CurveParameters forType(int type) {
        final CurveParameters params = new CurveParameters(type);
        if (type >= 0 && type < CURVES.length) {
            final ECParameterSpec spec = EcCurves.params(CURVES[type]);
            final BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
            final int length = (p.bitLength() + 7) >>> 3;
            params.prime = PointArithmetic.toBytes(p, length);
            params.order = PointArithmetic.toBytes(spec.getOrder(), length);
            params.coefficientA = PointArithmetic.toBytes(spec.getCurve().getA(), length);
            params.coefficientB = PointArithmetic.toBytes(spec.getCurve().getB(), length);
            params.baseX = PointArithmetic.toBytes(spec.getGenerator().getAffineX(), length);
            params.baseY = PointArithmetic.toBytes(spec.getGenerator().getAffineY(), length);
            params.fieldType = 24577;
            params.wordCount = (params.getBitLength() + 31) >>> 5;
            params.reduction = params.wordCount;
        }
        return params;
    }

    public int getType() {
        return type;
    }

    /** Bit length of the field prime. */
    public int getBitLength() {
        return prime == null ? 0 : bitLength(prime);
    }

    /** Bytes of one coordinate. */
    public int getKeyLength() {
        return (getBitLength() + 7) >>> 3;
    }

    public boolean isValidCurve() {
        return prime != null && order != null && coefficientA != null && coefficientB != null
                && baseX != null && baseY != null;
    }

    /** Bit length of an unsigned big-endian number. */
    public static int bitLength(byte[] value) {
        return new BigInteger(1, value).bitLength();
    }

    /**
     * Reads an unsigned big-endian field element, reduced modulo p.
     */
    public static void loadElement(byte[] value, ModularInt p, ModularInt result) {
        result.set(new BigInteger(1, value).mod(p.value));
    }

    public static void toFieldElement(byte[] value, ModularInt p, ModularInt result) {
        loadElement(value, p, result);
    }

    /**
     * Encodes a point as in X9.62: 04 || x || y, or 02/03 || x when compressed (03 for odd y), or
     * 06/07 || x || y when hybrid. The caller fits the coordinates to the key length.
     */
    public static byte[] encodePoint(byte[] x, byte[] y, CurveParameters params,
                                     boolean compressed, boolean hybrid) {
        final int odd = y[y.length - 1] & 1;
        final ByteBuilder out = new ByteBuilder();
        out.append((byte) (compressed ? 2 + odd : hybrid ? 6 + odd : 4));
        out.append(x);
        if (!compressed)
            out.append(y);
        return out.toByteArray();
    }

    /**
     * Decodes a point that {@link #encodePoint} encoded into x[0] and y[0], each of the key
     * length. A compressed point gets y from the curve equation.
     * @throws CryptoKeyException If the encoding is malformed or x is on no point.
     */
    public static void decodePoint(byte[] encoded, int offset, int length, CurveParameters params,
                                   byte[][] x, byte[][] y) throws CryptoKeyException {
        final int keyLength = params.getKeyLength();
        final int tag = length > 0 ? encoded[offset] : -1;
        if ((tag == 2 || tag == 3) && length == keyLength + 1) {
            final BigInteger p = new BigInteger(1, params.prime);
            final BigInteger bx = new BigInteger(1, encoded, offset + 1, keyLength);
            final BigInteger rhs = bx.pow(3).add(new BigInteger(1, params.coefficientA).multiply(bx))
                    .add(new BigInteger(1, params.coefficientB));
            BigInteger by = ModularInt.sqrt(rhs, p);
            if (by == null || bx.compareTo(p) >= 0)
                throw new CryptoKeyException("The point is not on the curve.");
            if (by.testBit(0) != (tag == 3))
                by = p.subtract(by);
            x[0] = PointArithmetic.toBytes(bx, keyLength);
            y[0] = PointArithmetic.toBytes(by, keyLength);
        } else if ((tag == 4 || tag == 6 || tag == 7) && length == 2 * keyLength + 1) {
            System.arraycopy(encoded, offset + 1, x[0], 0, keyLength);
            System.arraycopy(encoded, offset + 1 + keyLength, y[0], 0, keyLength);
        } else {
            throw new CryptoKeyException("Bad point encoding.");
        }
    }
}
