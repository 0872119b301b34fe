package RalveLin;

import java.math.BigInteger;
import java.util.HexFormat;

/**
 * Domain parameters of a Weierstrass curve y^2 = x^3 + ax + b over a prime field (fieldType
 * 24577). The types are the algorithm types of CurveKeyPair: 0 = P-256, 1 = P-384, 2 = P-521.
 * Other types get an empty set, which isValidCurve rejects. All values are unsigned big-endian.
 * paramX, paramY, paramD and paramE are a, b and the base point under the names the signature
 * code reads.
 */
public class CurveParameters {
    public byte[] prime;
    public byte[] order;
    public byte[] coefficientA;
    public byte[] coefficientB;
    public byte[] baseX;
    public byte[] baseY;
    public byte[] paramX;
    public byte[] paramY;
    public byte[] paramD;
    public byte[] paramE;
    public int fieldType;
    /** Number of 32-bit words of the prime, passed on to the point arithmetic. */
    public int wordCount;
    public int reduction;
    public int cofactor = 1;
    private final int type;

    private static final String[][] CURVES = {
        { "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff",
          "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551",
          "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b",
          "6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296",
          "4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5" },
        { "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000ffffffff",
          "ffffffffffffffffffffffffffffffffffffffffffffffffc7634d81f4372ddf581a0db248b0a77aecec196accc52973",
          "b3312fa7e23ee7e4988e056be3f82d19181d9c6efe8141120314088f5013875ac656398d8a2ed19d2a85c8edd3ec2aef",
          "aa87ca22be8b05378eb1c71ef320ad746e1d3b628ba79b9859f741e082542a385502f25dbf55296c3a545e3872760ab7",
          "3617de4a96262c6f5d9e98bf9292dc29f8f41dbd289a147ce9da3113b5f0b8c00a60b1ce1d7e819d7a431d7c90ea0e5f" },
        { "01ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff",
          "01fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffa51868783bf2f966b7fcc0148f709a5d03bb5c9b8899c47aebb6fb71e91386409",
          "0051953eb9618e1c9a1f929a21a0b68540eea2da725b99b315f3b8b489918ef109e156193951ec7e937b1652c0bd3bb1bf073573df883d2c34f1ef451fd46b503f00",
          "00c6858e06b70404e9cd9e3ecb662395b4429c648139053fb521f828af606b4d3dbaa14b5e77efe75928fe1dc127a2ffa8de3348b3c1856a429bf97e7e31c2e5bd66",
          "011839296a789a3bc0045c8a5fb42c7d1bd998f54449579b446817afbd17273e662c97ee72995ef42640c550b9013fad0761353c7086a272c24088be94769fd16650" }
    };

    private CurveParameters(int type) {
        this.type = type;
    }

    /**
     * @param type Algorithm type, as CurveKeyPair.getAlgorithmType gives it.
     */
    public static CurveParameters forType(int type) {
        final CurveParameters params = new CurveParameters(type);
        if (type >= 0 && type < CURVES.length) {
            final HexFormat hex = HexFormat.of();
            final String[] c = CURVES[type];
            params.prime = hex.parseHex(c[0]);
            params.order = hex.parseHex(c[1]);
            params.coefficientA = PointArithmetic.toBytes(
                    new BigInteger(1, params.prime).subtract(BigInteger.valueOf(3)), params.prime.length);
            params.coefficientB = hex.parseHex(c[2]);
            params.baseX = hex.parseHex(c[3]);
            params.baseY = hex.parseHex(c[4]);
            params.paramX = params.coefficientA;
            params.paramY = params.coefficientB;
            params.paramD = params.baseX;
            params.paramE = params.baseY;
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
        return prime != null && order != null && paramX != null && paramY != null
                && paramD != null && paramE != null;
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
