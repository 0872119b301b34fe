package RalveLin;

/** The library's HTTP client: HttpSender, with fetch for a GET. */
public class HttpClient extends HttpSender {

    /** Sends the request as a GET, whatever its method, and returns the response body. */
    public String fetch(HttpExchange exchange) throws ParseException2 {
        return send(exchange, "GET");
    }
}
