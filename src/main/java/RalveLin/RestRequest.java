package RalveLin;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a RestConnection sends: the endpoint URL, the body's content type and the headers. */
public class RestRequest
{
   /** The operation's item the request is made for. */
   final Request request;
   String endpoint;
   String contentType;
   final Map<String,String> headers = new LinkedHashMap<String,String>();

   public RestRequest(Request request)
   {
      this.request = request;
   }

   public void setEndpoint(String url) { this.endpoint = url; }

   public void setContentType(String contentType) { this.contentType = contentType; }

   public void setHeader(String name, String value) { this.headers.put(name, value); }
}
