package RalveLin;

import java.math.BigInteger;
import java.security.spec.ECPrivateKeySpec;

/**
 * An EC private key from SEC 1 DER: SEQUENCE {1, d, [0] curve OID, [1] public point}.
 */
public class EcPrivateKeyHolder extends KeyHolder {
  public EcPrivateKeyHolder(final byte[] der, final String alias) {
    super(alias);
    final Asn1Reader r = new Asn1Reader(der);
    r.decode();
    setKeys(3, new ECPrivateKeySpec(new BigInteger(1, r.bytesAt(1)), EcCurves.params(EcCurves.curveName(r.child(2).oid()))), null);
  }
}
