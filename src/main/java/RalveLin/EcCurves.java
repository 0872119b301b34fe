package RalveLin;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

/**
 * The named elliptic curves: names from SSH and OIDs, parameters, and point arithmetic (done by
 * bcprov).
 */
public class EcCurves {
  /** The JDK's name of a curve given by its SSH name or OID; other names are kept. */
  public static String curveName(final String id) {
    switch (id.toLowerCase()) {
      case "nistp256":
      case "1.2.840.10045.3.1.7":
        return "secp256r1";
      case "nistp384":
      case "1.3.132.0.34":
        return "secp384r1";
      case "nistp521":
      case "1.3.132.0.35":
        return "secp521r1";
      default:
        return id;
    }
  }

  public static ECParameterSpec params(final String curve) {
    try {
      final AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
      parameters.init(new ECGenParameterSpec(curve));
      return parameters.getParameterSpec(ECParameterSpec.class);
    } catch (Exception ex) {
      throw new StoreException(ex, 271, "Cannot open certificate store: unknown curve " + curve + ".");
    }
  }

  /** A point in SEC 1 encoding (compressed or not) on the named curve. */
  public static ECPoint decodePoint(final byte[] encoded, final String curve) {
    return toPoint(EC5Util.convertCurve(params(curve).getCurve()).decodePoint(encoded));
  }

  /** d times the curve's generator. */
  public static ECPoint multiply(final ECParameterSpec spec, final BigInteger d) {
    return toPoint(EC5Util.convertPoint(spec, spec.getGenerator()).multiply(d));
  }

  private static ECPoint toPoint(final org.bouncycastle.math.ec.ECPoint p) {
    final org.bouncycastle.math.ec.ECPoint normalized = p.normalize();
    return new ECPoint(normalized.getAffineXCoord().toBigInteger(), normalized.getAffineYCoord().toBigInteger());
  }
}
