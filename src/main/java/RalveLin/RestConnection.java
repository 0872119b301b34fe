package RalveLin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * One HTTP exchange for a RestRequest: a POST of the body written, else a GET. request() gives
 * the whole response text; execute() streams it to the listener instead (onHeader for each
 * header, then onData with operation 1 for each piece of the body; when the request failed,
 * onStatus with the HTTP status and the server's message, and execute throws them). Without
 * keep-alive the connection is closed after the exchange.
 */
public class RestConnection
{
   private final RestRequest request;
   private final boolean keepAlive;
   private String body;
   private Object listener;
   private HttpURLConnection connection;
   private int status;

   public RestConnection(RestRequest request, boolean keepAlive)
   {
      this.request = request;
      this.keepAlive = keepAlive;
   }

   public void write(String body) { this.body = body; }

   public void setListener(Object listener) { this.listener = listener; }

   public int getStatus() { return this.status; }

   /** Sends the request and returns the response text, whatever the status. */
   public String request() throws ParseException2
   {
      try (InputStream in = open()) {
         return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      catch (IOException e) {
         throw new ParseException2("HTTP", "Failed to reach " + this.request.endpoint + ": " + StringUtil.describe(e), e);
      }
   }

   public void execute() throws ParseException2
   {
      try (InputStream in = open()) {
         if (this.listener instanceof StreamListener) {
            for (Map.Entry<String,List<String>> header : this.connection.getHeaderFields().entrySet()) {
               if (header.getKey() != null)
                  ((StreamListener)this.listener).onHeader(header.getKey(), String.join(", ", header.getValue()));
            }
         }
         if (this.status >= 400) {
            String message = in == null ? "HTTP " + this.status : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (this.listener instanceof ProgressListener)
               ((ProgressListener)this.listener).onStatus(this.status, message);
            throw new ParseException2(String.valueOf(this.status), message);
         }
         byte[] buffer = new byte[8192];
         for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            if (this.listener instanceof StreamListener)
               ((StreamListener)this.listener).onData(1, buffer, 0, n);
         }
      }
      catch (IOException e) {
         throw new ParseException2("HTTP", "Failed to reach " + this.request.endpoint + ": " + StringUtil.describe(e), e);
      }
   }

   private InputStream open() throws IOException
   {
      this.connection = (HttpURLConnection)new URL(this.request.endpoint).openConnection();
      if (!this.keepAlive)
         this.connection.setRequestProperty("Connection", "close");
      if (this.request.contentType != null)
         this.connection.setRequestProperty("Content-Type", this.request.contentType);
      for (Map.Entry<String,String> header : this.request.headers.entrySet())
         this.connection.setRequestProperty(header.getKey(), header.getValue());
      if (this.body != null) {
         this.connection.setRequestMethod("POST");
         this.connection.setDoOutput(true);
         try (OutputStream out = this.connection.getOutputStream()) {
            out.write(this.body.getBytes(StandardCharsets.UTF_8));
         }
      }
      this.status = this.connection.getResponseCode();
      return this.status >= 400 ? this.connection.getErrorStream() : this.connection.getInputStream();
   }

   public void close()
   {
      if (this.connection != null && !this.keepAlive)
         this.connection.disconnect();
   }
}
