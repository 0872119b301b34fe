package RalveLin;

/** The settings of an HTTP request: RequestSettings under the name the WS-Trust sign-in uses. */
public class HttpRequest extends RequestSettings {

    public HttpRequest(Request settings) {
        super(settings);
    }
}
