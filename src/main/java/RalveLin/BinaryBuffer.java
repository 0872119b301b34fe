/*
 * Writes big-endian ints and length-prefixed byte arrays to an output stream, and reads the same
 * layout from a wrapped array; an instance either writes or reads.
 */
package RalveLin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/*
 * Writes big-endian ints and length-prefixed byte arrays, or reads them back from given bytes.
 */
class BinaryBuffer
{
   private final ByteArrayOutputStream out = new ByteArrayOutputStream();
   private final ByteBuffer in;

   public BinaryBuffer() { in = ByteBuffer.allocate(0); }
   public BinaryBuffer(byte[] bytes) { in = ByteBuffer.wrap(bytes); }

   public void writeInt(int value) { out.writeBytes(ByteBuffer.allocate(4).putInt(value).array()); }

   public void writeBytes(byte[] bytes)
   {
      // writeBytes({1, 2}) appends 00 00 00 02 01 02.
      writeInt(bytes.length);
      out.writeBytes(bytes);
   }

   public byte[] toBytes() { return out.toByteArray(); }

   public int readInt() { return in.getInt(); }

   public byte[] readBytes()
   {
      // A read past the end throws BufferUnderflowException.
      byte[] bytes = new byte[readInt()];
      in.get(bytes);
      return bytes;
   }

   public int remaining() { return in.remaining(); }
}
