package RalveLin;

/**
 * Sends XML over a RestConnection and returns the reply; a reply with an error status is kept as
 * the fault, which buildFault gives back for reading the server's error.
 */
public class XmlSerializer
{
   private String fault;

   /** POSTs the body written to the connection. */
   public String send(RestConnection connection) throws ParseException2
   {
      return exchange(connection);
   }

   /** GETs the connection's endpoint. */
   public String receive(RestConnection connection) throws ParseException2
   {
      return exchange(connection);
   }

   private String exchange(RestConnection connection) throws ParseException2
   {
      String reply = connection.request();
      if (connection.getStatus() >= 400) {
         this.fault = reply;
         throw new ParseException2("HTTP", "The server answered with status " + connection.getStatus() + ".");
      }
      return reply;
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
