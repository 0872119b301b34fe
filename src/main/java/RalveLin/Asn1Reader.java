package RalveLin;

import java.math.BigInteger;
import java.util.Vector;

/**
 * Reads DER data. A new reader lists the top-level elements of the data; decode steps into the
 * first of them, so that child(i) then gives the i-th element inside it. oid, octets and intValue
 * give the value of this element if it is of that type, else of its first child of that type.
 */
public class Asn1Reader {
  private int tag;
  private byte[] content;
  private Vector<Asn1Reader> items;

  public Asn1Reader(final byte[] data) {
    this(-1, data);
  }

  private Asn1Reader(final int tag, final byte[] content) {
    this.tag = tag;
    this.content = content;
  }

  public void decode() {
    final Asn1Reader first = child(0);
    tag = first.tag;
    content = first.content;
    items = null;
  }

  public int tag() {
    return tag;
  }

  private int count() {
    return items().size();
  }

  public Asn1Reader child(final int i) {
    if (i >= count()) {
      throw new StoreException(271, "Invalid ASN.1 data: element " + i + " is missing.");
    }
    return items.get(i);
  }

  public byte[] bytesAt(final int i) {
    return child(i).content;
  }

  public BigInteger bigAt(final int i) {
    return new BigInteger(child(i).content);
  }

  public String oid() {
    final byte[] b = find(0x06).content;
    final StringBuilder sb = new StringBuilder().append((b[0] & 0xff) / 40).append('.').append((b[0] & 0xff) % 40);
    long v = 0;
    for (int i = 1; i < b.length; i++) {
      v = v << 7 | b[i] & 0x7f;
      if ((b[i] & 0x80) == 0) {
        sb.append('.').append(v);
        v = 0;
      }
    }
    return sb.toString();
  }

  public byte[] octets() {
    return find(0x04).content;
  }

  public int intValue() {
    return new BigInteger(find(0x02).content).intValue();
  }

  private Asn1Reader find(final int t) {
    if (tag == t) {
      return this;
    }
    for (int i = 0; i < count(); i++) {
      if (items.get(i).tag == t) {
        return items.get(i);
      }
    }
    throw new StoreException(271, "Invalid ASN.1 data: no element of type " + t + ".");
  }

  private Vector<Asn1Reader> items() {
    if (items == null) {
      items = new Vector<>();
      if (tag == -1 || (tag & 0x20) != 0) {
        int pos = 0;
        try {
          while (pos < content.length) {
            final int t = content[pos++] & 0xff;
            int len = content[pos++] & 0xff;
            if (len > 0x80) {
              int n = len - 0x80;
              for (len = 0; n > 0; n--) {
                len = len << 8 | content[pos++] & 0xff;
              }
            }
            final byte[] c = new byte[len];
            System.arraycopy(content, pos, c, 0, len);
            pos += len;
            items.add(new Asn1Reader(t, c));
          }
        } catch (RuntimeException ex) {
          throw new StoreException(ex, 271, "Invalid ASN.1 data.");
        }
      }
    }
    return items;
  }
}
