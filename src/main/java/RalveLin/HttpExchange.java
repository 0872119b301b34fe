package RalveLin;

/** An HTTP request to send: HttpRequestMessage under the name the WS-Trust sign-in uses. */
public class HttpExchange extends HttpRequestMessage {

    public HttpExchange(HttpRequest request, boolean keepAlive) {
        super(request, keepAlive);
    }
}
