package RalveLin;

/**
 * Receives a response as it streams in: its headers, then its body in pieces through onData with
 * operation 1.
 */
public interface StreamListener
{
   void onHeader(String name, String value);
   void onData(int operation, byte[] bytes, int offset, int length);
   void onProperty(int code, String name, String value);
   void onFlags(String name, boolean[] flags);
   void onBinary(byte[] data, String name, String value, String other, boolean[] flags);
}
