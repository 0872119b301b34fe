/*
 * Serializes a type and a body through BinaryBuffer and reads them back.
 */
package RalveLin;

/*
 * A typed binary message: an int type followed by a length-prefixed body.
 */
class BinaryMessage
{
   private int type = 0;
   private byte[] body = new byte[0];

   public int getType() { return type; }
   public void setType(int type) { this.type = type; }
   public byte[] getBody() { return body; }
   public void setBody(byte[] body) { this.body = body; }

   public byte[] toBytes()
   {
      BinaryBuffer writer = new BinaryBuffer();
      // Type 3 with body {9} gives 00 00 00 03 00 00 00 01 09.
      writer.writeInt(type);
      writer.writeBytes(body);
      return writer.toBytes();
   }

   public void fromBytes(byte[] bytes)
   {
      BinaryBuffer reader = new BinaryBuffer(bytes);
      // Bytes after the body are ignored.
      type = reader.readInt();
      body = reader.readBytes();
   }
}
