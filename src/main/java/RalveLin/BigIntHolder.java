package RalveLin;

import java.math.BigInteger;

/**
 * A point of an Edwards curve in affine coordinates, held as BigIntegers; the neutral point
 * (0, 1) when new.
 */
public class BigIntHolder {
    BigInteger x = BigInteger.ZERO;
    BigInteger y = BigInteger.ONE;

    void set(BigIntHolder other) {
        x = other.x;
        y = other.y;
    }
}
