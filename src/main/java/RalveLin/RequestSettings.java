package RalveLin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an HTTP request is sent with: URL (whole, or a base URL and a path), method, content type and
 * charset, extra headers, whether redirects are followed and cookies kept across them, and from the
 * connection's settings the user and password (sent as basic credentials only when the request is
 * marked authenticated) and the Logfile the request is logged to when Verbosity is 3 or more, the
 * secret element's or form field's value masked.
 */
public class RequestSettings {
    private String url;
    private String baseUrl;
    private String path = "";
    private String method;
    private String contentType;
    private String charset;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private boolean followRedirects;
    private boolean storeCookies;
    private boolean authenticated;
    // A form field or element named Password is masked unless the caller names another.
    private String secretElement = "Password";
    private final String user;
    private final String password;
    private final String logfile;
    private final int verbosity;

    /** Takes url, contenttype, user, password, logfile and verbosity (default 1) from the settings. */
    public RequestSettings(Request settings) {
        this.url = settings.get("url");
        this.contentType = settings.get("contenttype");
        this.user = settings.get("user");
        this.password = settings.get("password");
        this.logfile = settings.get("logfile");
        this.verbosity = StringUtil.toInt(settings.get("verbosity"), 1);
    }

    public String getUrl() {
        return baseUrl == null ? url : baseUrl + path;
    }

    public void setUrl(String url) {
        this.url = url;
        this.baseUrl = null;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The method, upper case; null sends POST when there is a body, else GET. */
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method.toUpperCase();
    }

    /** The Content-Type header: the content type, with the charset when one is set. */
    public String getContentType() {
        return contentType == null || charset == null ? contentType : contentType + "; charset=" + charset;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** The charset the body is written in; UTF-8 when none is set. */
    public String getCharset() {
        return charset == null ? "UTF-8" : charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public boolean isStoreCookies() {
        return storeCookies;
    }

    public void setStoreCookies(boolean storeCookies) {
        this.storeCookies = storeCookies;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public String getSecretElement() {
        return secretElement;
    }

    /** The element (e.g. "o:Password") or form field whose value is masked where the body is logged. */
    public void setSecretElement(String secretElement) {
        this.secretElement = secretElement;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getLogfile() {
        return logfile;
    }

    public int getVerbosity() {
        return verbosity;
    }
}
