package RalveLin;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;

/**
 * A parsed X.509 certificate: its DER encoding and the fields of its to-be-signed part that the
 * stores read. The JDK's certificate parser does the parsing.
 */
public class CertificateHolder {
  public Data data;

  public void parse(final byte[] der) {
    data = read(der);
  }

  public byte[] encoded() {
    return data.encoded;
  }

  /** The fields of a DER-encoded certificate; a StoreException if it is not one. */
  public static Data read(final byte[] der) {
    final X509Certificate c = CryptoUtil.parseX509(der);
    final Data d = new Data();
    d.encoded = CryptoUtil.unwrap(der);
    d.tbs.issuer = new Name(c.getIssuerX500Principal());
    d.tbs.subject = new Name(c.getSubjectX500Principal());
    d.tbs.serial = new Value<>(c.getSerialNumber().toByteArray());
    d.tbs.validity.notBefore = new Time(c.getNotBefore().getTime());
    d.tbs.validity.notAfter = new Time(c.getNotAfter().getTime());
    d.tbs.version = new Value<>(new CertVersion(c.getVersion() - 1));
    d.tbs.publicKeyInfo = c.getPublicKey().getEncoded();
    addExtensions(c, c.getCriticalExtensionOIDs(), true, d.tbs.extensions);
    addExtensions(c, c.getNonCriticalExtensionOIDs(), false, d.tbs.extensions);
    d.signature.algorithm = new Value<>(c.getSigAlgOID());
    return d;
  }

  private static void addExtensions(final X509Certificate c, final Set<String> oids, final boolean critical, final Extensions e) {
    if (oids != null) {
      for (final String oid : oids) {
        // getExtensionValue gives the OCTET STRING that wraps the value.
        e.items.add(new Object[] {oid, critical, new Asn1Reader(c.getExtensionValue(oid)).octets()});
        e.present = true;
      }
    }
  }

  public static class Data {
    public byte[] encoded;
    public final Tbs tbs = new Tbs();
    public final Signature signature = new Signature();
  }

  public static class Tbs {
    public Name issuer;
    public Name subject;
    public Value<byte[]> serial;
    public final Validity validity = new Validity();
    public Value<Object> version;
    public final Extensions extensions = new Extensions();
    /** The DER SubjectPublicKeyInfo. */
    public byte[] publicKeyInfo;
  }

  public static class Signature {
    public Value<String> algorithm;
  }

  public static class Name {
    public final X500Principal name;

    Name(final X500Principal name) {
      this.name = name;
    }
  }

  public static class Value<T> {
    public final T value;

    Value(final T value) {
      this.value = value;
    }
  }

  public static class Validity {
    public Time notBefore;
    public Time notAfter;
  }

  /** A moment of the validity; X.509 times are in UTC. */
  public static class Time {
    public final long millis;
    public final TimeZone zone = TimeZone.getTimeZone("UTC");

    Time(final long millis) {
      this.millis = millis;
    }
  }

  public static class Extensions {
    public boolean present;
    public final List<Object[]> items = new Vector<>();
  }
}
