package RalveLin;

/**
 * One exchange of a RestRequest through the library's HTTP client: a POST of the body written,
 * else a GET. execute() streams the response to the listener (onHeader for each header, then
 * onData with operation 1 for each piece of the body and once with no bytes at its end); when the
 * request fails, the listener is told onStatus with the HTTP status and the error, and execute
 * throws it.
 */
public class RestConnection extends HttpExchange
{
   private Object listener;

   public RestConnection(RestRequest request, boolean keepAlive)
   {
      super(request, keepAlive);
   }

   public void write(String body)
   {
      setBody(body);
   }

   public void setListener(Object listener)
   {
      this.listener = listener;
   }

   public void execute() throws ParseException2
   {
      try {
         new HttpClient().stream(this, (StreamListener)this.listener);
         ((StreamListener)this.listener).onData(1, new byte[0], 0, 0);
      }
      catch (ParseException2 e) {
         if (this.listener instanceof ProgressListener)
            ((ProgressListener)this.listener).onStatus(getStatus(), e.getMessage());
         throw e;
      }
   }
}
