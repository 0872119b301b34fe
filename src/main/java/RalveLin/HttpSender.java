/*
 * Sends one HTTP request through HttpURLConnection and hands back the body of the final response.
 * connect loops over hops, each opening a connection and setting method, headers, Basic
 * credentials, gathered cookies and the body, then either following a redirect or stopping; send
 * reads the final body as text and stream pushes headers and raw bytes to a listener. Each hop's
 * connection, status and any error body are written into the HttpRequestMessage, whose close()
 * then uses the connection. Cookies live only for one connect call, so they carry across redirects
 * but not between requests.
 */
package RalveLin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends HTTP requests (through the JVM's proxy and TLS settings) and returns the response body.
 * Redirects are followed when the settings say so, a 301, 302 or 303 turning the request into a
 * GET without body, and with cookie storing on the cookies set along the way are sent on. A status
 * of 400 or more is an error.
 */
public class HttpSender {
    /**
     * Redirects followed per request; after ten, the next 3xx response is returned as the result
     * instead of followed.
     */
    private static final int MAX_REDIRECTS = 10;

    public String send(HttpRequestMessage message) throws ParseException2 {
        return send(message, null);
    }

    /** Sends with the method given, else the settings' method, else POST with a body and GET without. */
    protected String send(HttpRequestMessage message, String method) throws ParseException2 {
        // Any I/O failure, including one while reading the body, is rethrown with the final URL.
        HttpURLConnection connection = connect(message, method);
        try {
            return read(connection, connection.getInputStream());
        } catch (IOException e) {
            throw new ParseException2("HTTP", "The request to " + connection.getURL() + " failed: " + StringUtil.getMessage(e), e);
        }
    }

    /**
     * Sends as send does, but hands the response to the listener as it comes in: onHeader for each
     * header, then onData with operation 1 for each piece of the body.
     */
    public void stream(HttpRequestMessage message, StreamListener listener) throws ParseException2 {
        HttpURLConnection connection = connect(message, null);
        try (InputStream in = connection.getInputStream()) {
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, which is not passed
                // on; several values of one header are joined with ", ".
                if (header.getKey() != null) {
                    listener.onHeader(header.getKey(), String.join(", ", header.getValue()));
                }
            }
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the body, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                listener.onData(1, buffer, 0, n);
            }
        } catch (IOException e) {
            throw new ParseException2("HTTP", "The request to " + connection.getURL() + " failed: " + StringUtil.getMessage(e), e);
        }
    }

    /** Sends the request, following redirects as set, and returns the connection of the last response. */
    private HttpURLConnection connect(HttpRequestMessage message, String method) throws ParseException2 {
        RequestSettings settings = message.getSettings();
        String url = settings.getUrl();
        // A GET, as fetch asks for, drops any body so nothing is written.
        String body = "GET".equals(method) ? null : message.getBody();
        // E.g. no method passed, none in the settings and a body set gives POST; without a body it
        // is GET.
        method = method != null ? method : settings.getMethod() != null ? settings.getMethod() : body != null ? "POST" : "GET";
        // LinkedHashMap keeps cookies in the order first set, and a later Set-Cookie with the same
        // name replaces the value.
        Map<String, String> cookies = new LinkedHashMap<String, String>();
        try {
            for (int redirects = 0; ; redirects++) {
                log(settings, method, url, body);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Stored on every hop so close() releases the connection of the latest hop.
                message.connection = connection;
                // The loop follows redirects itself so it can collect cookies, switch methods and
                // count hops.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod(method);
                for (Map.Entry<String, String> header : settings.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Basic credentials are set on each hop, with a null password sent as empty: user
                // "u" and no password encode "u:".
                if (settings.isAuthenticated() && settings.getUser() != null) {
                    String credentials = settings.getUser() + ":" + StringUtil.defaultString(settings.getPassword(), "");
                    connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
                }
                if (!cookies.isEmpty()) {
                    StringBuilder cookie = new StringBuilder();
                    for (Map.Entry<String, String> c : cookies.entrySet()) {
                        cookie.append(cookie.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
                    }
                    connection.setRequestProperty("Cookie", cookie.toString());
                }
                if (body != null) {
                    if (settings.getContentType() != null) {
                        connection.setRequestProperty("Content-Type", settings.getContentType());
                    }
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        // The body is encoded in the settings' charset, while the response charset
                        // comes from its own Content-Type.
                        out.write(body.getBytes(settings.getCharset()));
                    }
                }
                int status = connection.getResponseCode();
                message.status = status;
                if (settings.isStoreCookies()) {
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        for (int i = 0; "Set-Cookie".equalsIgnoreCase(header.getKey()) && i < header.getValue().size(); i++) {
                            // Only the name=value before the first ';' is kept; attributes such as
                            // Path or Expires are dropped.
                            String pair = header.getValue().get(i).split(";", 2)[0];
                            int eq = pair.indexOf('=');
                            // eq > 0 skips pairs with no '=' or an empty name.
                            if (eq > 0) {
                                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                            }
                        }
                    }
                }
                String location = connection.getHeaderField("Location");
                if (settings.isFollowRedirects() && status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
                    // Reads the redirect's own body so that response is finished before the next
                    // hop.
                    read(connection, connection.getInputStream());
                    url = new URL(new URL(url), location).toString();
                    // 307 and 308 keep the method and body; every other followed 3xx, not only 301
                    // to 303, becomes a GET without body.
                    if (status != 307 && status != 308) {
                        method = "GET";
                        body = null;
                    }
                    continue;
                }
                if (status >= 400) {
                    InputStream error = connection.getErrorStream();
                    // The error body is kept on the message before throwing, so a caller catching
                    // the exception can still read it; getErrorStream gives null when there is no
                    // body to read.
                    message.errorBody = error == null ? null : read(connection, error);
                    throw new ParseException2("HTTP", "HTTP " + status + " " + connection.getResponseMessage() + " from " + url
                            + (error == null ? "" : ": " + message.errorBody));
                }
                return connection;
            }
        } catch (IOException e) {
            throw new ParseException2("HTTP", "The request to " + url + " failed: " + StringUtil.getMessage(e), e);
        }
    }

    /** The response body in the charset its Content-Type names, else UTF-8. */
    private static String read(HttpURLConnection connection, InputStream in) throws IOException {
        // E.g. Content-Type text/html; charset="ISO-8859-1" yields ISO-8859-1; a missing
        // Content-Type is matched as "" and falls to UTF-8.
        Matcher charset = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE)
                .matcher(StringUtil.defaultString(connection.getContentType(), ""));
        try (InputStream stream = in) {
            // try-with-resources closes the stream once it is read whole.
            return new String(stream.readAllBytes(), charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8);
        }
    }

    /** Logs the request at level 3, so only when Verbosity is 3 or more, as the library's other logs. */
    private static void log(RequestSettings settings, String method, String url, String body) {
        // Nothing is logged without a log file, however high the verbosity.
        if (StringUtil.isNullOrEmpty(settings.getLogfile()) || settings.getVerbosity() < 3) {
            return;
        }
        String text = body == null ? "" : body;
        if (settings.getSecretElement() != null) {
            String name = Pattern.quote(settings.getSecretElement());
            // The secret element's content is masked in XML and form bodies:
            // <Password>x</Password> becomes <Password>*****</Password> and a=1&Password=x becomes
            // a=1&Password=*****; the name is quoted so its characters match literally.
            text = text.replaceAll("(<" + name + "(\\s[^>]*)?>)[^<]*(</" + name + ">)", "$1*****$3")
                    .replaceAll("((^|&)" + name + "=)[^&]*", "$1*****");
        }
        SqlLogger.forFile(settings.getLogfile()).log(3, method + " " + url + " " + text, "HTTP", "Request");
    }
}
