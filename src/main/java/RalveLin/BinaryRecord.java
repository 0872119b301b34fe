/*
 * Frames a record of sequence number, version and optional trailing payload as a message body of
 * type 7, leaving the outer framing to the parent class in both directions.
 */
package RalveLin;

/*
 * A binary message carrying a sequence number, a version and an optional payload.
 */
class BinaryRecord extends BinaryMessage
{
   private int sequence = 0;
   private int version = 0;
   private byte[] payload = null;
   
   public int getSequence() { return sequence; }
   public int getVersion() { return version; }
   public byte[] getPayload() { return payload; }
   
   @Override
   public byte[] toBytes() 
   {
      BinaryBuffer writer = new BinaryBuffer();
      writer.writeInt(sequence);
      writer.writeInt(version);
      
      if (payload != null) {
         writer.writeBytes(payload);
      }

      setType(7);
      setBody(writer.toBytes());
      return super.toBytes();
   }
   
   @Override
   public void fromBytes(byte[] bytes) 
   {
      super.fromBytes(bytes);
      BinaryBuffer reader = new BinaryBuffer(getBody());
      sequence = reader.readInt();
      version = reader.readInt();
      // The payload is read only when bytes remain after the two ints, so a body without one
      // leaves payload at its earlier value, null on a new record.
      if (reader.remaining() > 0) {
         payload = reader.readBytes();
      }
   }
}
