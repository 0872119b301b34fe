package RalveLin;

/**
 * The connection properties, named as in the property tables and matched ignoring case, and the
 * Salesforce session they sign in to: every Salesforce operation calls the server through here.
 */
public class ConnectionSettings extends Request {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String PARTNER_NS = "urn:partner.soap.sforce.com";
    private static final String METADATA_NS = "http://soap.sforce.com/2006/04/metadata";

    private String serviceUrl;
    private String metadataUrl;
    private String sessionId;
    private long loginTime;

    public String getProperty(String name) {
        return get(name);
    }

    public String getCatalog() {
        return "Salesforce";
    }

    public String getSchema() {
        return "Salesforce";
    }

    /**
     * Signs in with the SOAP login: User, and Password followed by SecurityToken, posted to
     * LoginURL. The session is reused until it is SessionTimeout minutes old.
     */
    public synchronized void login() throws ParseException2 {
        long timeout = StringUtil.toInt(getProperty("SessionTimeout"), 10) * 60000L;
        if (sessionId != null && System.currentTimeMillis() - loginTime < timeout) {
            return;
        }
        String url = getProperty("LoginURL") + "/services/Soap/c/" + StringUtil.defaultString(getProperty("APIVersion"), "49.0");
        XmlElement result = post(url, PARTNER_NS, null, "<login><username>" + StringUtil.escapeXml(getProperty("User"))
                + "</username><password>" + StringUtil.escapeXml(StringUtil.defaultString(getProperty("Password"), "")
                + StringUtil.defaultString(getProperty("SecurityToken"), "")) + "</password></login>");
        serviceUrl = text(result, "serverUrl");
        metadataUrl = text(result, "metadataServerUrl");
        sessionId = text(result, "sessionId");
        loginTime = System.currentTimeMillis();
    }

    public String getServiceUrl() throws ParseException2 {
        login();
        return serviceUrl;
    }

    public String getSessionId() throws ParseException2 {
        login();
        return sessionId;
    }

    /** Calls the SOAP API in the session and returns the response element inside the body. */
    public XmlElement call(String body) throws ParseException2 {
        login();
        return post(serviceUrl, PARTNER_NS, sessionId, body);
    }

    /** Calls the Metadata API in the session and returns the response element inside the body. */
    public XmlElement callMetadata(String body) throws ParseException2 {
        login();
        return post(metadataUrl, METADATA_NS, sessionId, body);
    }

    /** The text of the first descendant element with this local name, or null. */
    public static String text(XmlElement parent, String name) {
        XmlElement element = parent.find(name);
        return element == null ? null : element.text();
    }

    private XmlElement post(String url, String namespace, String session, String body) throws ParseException2 {
        RequestSettings settings = new RequestSettings(this);
        settings.setUrl(url);
        settings.setContentType("text/xml; charset=UTF-8");
        settings.setHeader("SOAPAction", "\"\"");
        // Where the request is logged, the login's password and the later calls' session are masked.
        settings.setSecretElement(session == null ? "password" : "sessionId");
        HttpRequestMessage message = new HttpRequestMessage(settings, false);
        message.setBody("<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\" xmlns=\"" + namespace + "\"><soapenv:Header>"
                + (session == null ? "" : "<SessionHeader><sessionId>" + session + "</sessionId></SessionHeader>")
                + "</soapenv:Header><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>");
        String reply;
        try {
            reply = new HttpSender().send(message);
        } catch (ParseException2 e) {
            // A SOAP fault comes with an error status; its body is read below.
            reply = message.getErrorBody();
            if (reply == null) {
                throw e;
            }
        }
        XmlElement response;
        try {
            response = XmlElement.parse(reply, false).find("Body").child(0);
        } catch (Exception e) {
            throw new ParseException2("SOAP", "The call to " + url + " failed: " + StringUtil.getMessage(e), e);
        }
        if (response.hasName("Fault")) {
            // The message starts with the fault code in brackets, e.g. "[sf:MALFORMED_QUERY] ...".
            String code = text(response, "faultcode");
            throw new ParseException2(code, "[" + code + "] " + text(response, "faultstring"));
        }
        return response;
    }
}
