package RalveLin;

/** What a RestConnection sends: the library's HttpRequest, its URL set as the endpoint. */
public class RestRequest extends HttpRequest
{
   public RestRequest(Request request)
   {
      super(request);
   }

   public void setEndpoint(String url)
   {
      setUrl(url);
   }
}
