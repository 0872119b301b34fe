package RalveLin;

/**
 * Sends XML over a RestConnection with the library's HTTP client and returns the reply; the body
 * of an error reply is kept as the fault, which buildFault gives back for reading the server's
 * error.
 */
public class XmlSerializer
{
   private String fault;

   /** POSTs the body written to the connection. */
   public String send(RestConnection connection) throws ParseException2
   {
      try {
         return new HttpClient().send(connection);
      }
      catch (ParseException2 e) {
         this.fault = connection.getErrorBody();
         throw e;
      }
   }

   /** GETs the connection's endpoint. */
   public String receive(RestConnection connection) throws ParseException2
   {
      try {
         return new HttpClient().fetch(connection);
      }
      catch (ParseException2 e) {
         this.fault = connection.getErrorBody();
         throw e;
      }
   }

   public String buildFault() throws ParseException2
   {
      if (this.fault == null)
         throw new ParseException2("HTTP", "The server sent no fault.");
      return this.fault;
   }

   public void reset()
   {
      this.fault = null;
   }
}
