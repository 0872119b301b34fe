package RalveLin;

import java.net.HttpURLConnection;

/**
 * One HTTP request to send: its settings and body, and whether the connection may be kept open for
 * later requests. close() releases the connection of the last response.
 */
public class HttpRequestMessage {
    private final RequestSettings settings;
    private final boolean keepAlive;
    private String body;
    HttpURLConnection connection;
    int status;
    String errorBody;

    public HttpRequestMessage(RequestSettings settings, boolean keepAlive) {
        this.settings = settings;
        this.keepAlive = keepAlive;
    }

    public RequestSettings getSettings() {
        return settings;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** The status of the last response; 0 before one came. */
    public int getStatus() {
        return status;
    }

    /** The body of the last response when its status was 400 or more, else null. */
    public String getErrorBody() {
        return errorBody;
    }

    /** Without keep-alive the connection is closed rather than kept for reuse. */
    public void close() {
        if (connection != null && !keepAlive) {
            connection.disconnect();
        }
        connection = null;
    }
}
