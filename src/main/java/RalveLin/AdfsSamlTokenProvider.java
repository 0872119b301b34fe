/*
 * Obtains a SAML assertion by posting the user name and password as a form to an identity
 * provider's IdP-initiated sign-on page for the configured relying party. It then reads the
 * SAMLResponse hidden input from the returned HTML page. Each getToken call copies the config into
 * a fresh request. The config is taken from the connection on the first call, unless setConfig
 * supplied one earlier. The assertion value is returned URL-encoded, and a missing input or an
 * empty value raises ParseException2.
 */
package RalveLin;

/**
 * This class generates the assertion based on username and password obtained from ADFS.
 */
public class AdfsSamlTokenProvider implements TokenProvider {

    private final String userName;
    private final String password;
    private final String adfsBaseUrl;
    private final String replyingParty;

    private Request config;


    /**
     * Constructor
     *
     * @param userName      - user name
     * @param password      - password for service
     * @param adfsBaseUrl   - service base url
     * @param replyingParty - replying party for saml details
     */
    public AdfsSamlTokenProvider(String userName, String password, String adfsBaseUrl, String replyingParty) {
        this.userName = userName;
        this.password = password;
        this.adfsBaseUrl = adfsBaseUrl;
        this.replyingParty = replyingParty;
    }

    /**
     * Get token
     *
     * @param connection - connection
     */
    @Override
    public String getToken(Context connection)
            throws ParseException2 {
        // With replyingParty R, the URL is adfsBaseUrl followed by
        // "/adfs/ls/IdpInitiatedSignOn.aspx?loginToRp=" and then R URL-encoded.
        String url = adfsBaseUrl + "/adfs/ls/IdpInitiatedSignOn.aspx?" + loginToRpProperty + "=" + Utilities.urlEncode(replyingParty);
        Request parameters = Requests.newRequest();
        if (config == null) {
            config = connection.getConfig();
        }

        Utilities.copyProperties(config, parameters, false);
        // User and password copied from the config are cleared, so the credentials are sent only
        // in the form body.
        parameters.set("user", null);
        parameters.set("password", null);

        // Each value is URL-encoded so that characters such as & or = in a password cannot split
        // the form fields.
        String content = "UserName=" + Utilities.urlEncode(userName) + "&Password=" + Utilities.urlEncode(password) + "&AuthMethod=FormsAuthentication";
        parameters.set("contenttype", "application/x-www-form-urlencoded");
        parameters.set("url", url);

        String page = postCredentials(content, parameters);
        HtmlDocument htmlParser = new HtmlDocument();
        htmlParser.load(page);

        String result = "";

        if (htmlParser.exists(assertion_name_xpath)) {
            htmlParser.select(assertion_name_xpath);
            // Attribute names are compared case-insensitively, and the first attribute named value
            // wins.
            for (int i = 0; i < htmlParser.getAttributeCount(); i++) {
                if (Utilities.equalsIgnoreCase(htmlParser.getAttributeName(i), "value")) {
                    result = htmlParser.getAttributeValue(i);
                    break;
                }
            }

            // An input that is present but has no value, or an empty one, is reported as a parse
            // failure; a missing input gets the separate error below.
            if (Utilities.isNullOrEmpty(result)) {
                throw new ParseException2("", "Failed to parse SAML assertion response.");
            }

            return Utilities.urlEncode(result);
        } else {
            throw new ParseException2("", "Error:Could not obtain SAML token from ADFS server. Please verify that the username and password are correct, and that the ReplyingParty parameter is valid.");
        }
    }

    /**
     * Cookies are kept and redirects are followed during the post, and the request is closed in
     * finally even when sending throws.
     */
    private String postCredentials(String content, Request parameters) throws ParseException2 {
        RequestSettings props = new RequestSettings(parameters);
        props.setStoreCookies(true);
        props.setFollowRedirects(true);
        HttpRequestMessage request = new HttpRequestMessage(props, false);
        try {
            request.setBody(content);
            return new HttpSender().send(request);
        } finally {
            request.close();
        }
    }

    public void setConfig(Request aConfig) {
        config = aConfig;
    }

    private static final String loginToRpProperty = "loginToRp";
    private static final String assertion_name = "SAMLResponse";
    private static final String assertion_name_xpath = "/html/body/form/input[@name='" + assertion_name + "']";
}
