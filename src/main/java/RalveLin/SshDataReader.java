package RalveLin;

import java.nio.charset.StandardCharsets;

/**
 * Reads the SSH wire format: big-endian 32-bit ints and length-prefixed strings.
 */
public class SshDataReader {
  private byte[] data;
  private int start;
  private int pos;
  private int end;

  public SshDataReader(final byte[] data) {
    setData(data, 0, data.length);
  }

  public void setData(final byte[] data, final int offset, final int length) {
    this.data = data;
    this.start = offset;
    this.pos = offset;
    this.end = offset + length;
  }

  /** Goes back to the start of the data. */
  public void reset() {
    pos = start;
  }

  public int readInt() {
    final byte[] b = readFixed(4);
    return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
  }

  public byte[] readFixed(final int n) {
    if (n < 0 || n > end - pos) {
      throw new StoreException(271, "Unexpected end of SSH key data.");
    }
    final byte[] b = new byte[n];
    System.arraycopy(data, pos, b, 0, n);
    pos += n;
    return b;
  }

  public byte[] readBytes() {
    return readFixed(readInt());
  }

  public String readString() {
    return new String(readBytes(), StandardCharsets.UTF_8);
  }

  /** A zero-terminated string, such as the "openssh-key-v1" magic. */
  public String readMagic() {
    int n = 0;
    while (pos + n < end && data[pos + n] != 0) {
      n++;
    }
    final String s = new String(readFixed(n), StandardCharsets.US_ASCII);
    readFixed(Math.min(1, end - pos));
    return s;
  }

  /** An ssh.com multiple-precision integer: its bit count, then its bytes. */
  public java.math.BigInteger readBits() {
    return new java.math.BigInteger(1, readFixed((readInt() + 7) / 8));
  }
}
