package RalveLin;

/** Receives the rows that ByteDecoder reads: each field, then the end of its record. */
public interface ResultListener
{
   void onField(String text);
   void onRecordEnd();
}
