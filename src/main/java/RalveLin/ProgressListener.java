package RalveLin;

/**
 * Told how an exchange goes: onEvent(1) asks the listener to flush what it holds; onStatus gives
 * a non-zero code when the exchange failed, with the server's message.
 */
public interface ProgressListener
{
   void onEvent(int code);
   void onStatus(int code, String message);
   void onNamedStatus(String name, int code, String message);
   void onProgress(int code);
   void onWarning(int code, String message);
   void onMessage(int code, String message);
   void onNamedMessage(String name, int code, String message);
}
