/*
 * Runs a WS-Trust user and password sign-in in two steps that share a Request used as state.
 * discoverRealm posts the login to a realm lookup service and checks that the reply describes a
 * federated namespace. It then reads the token service URL and the metadata URL, derives the SOAP
 * action from the metadata, and stores the URL, action and issuer under the key constants.
 * requestToken later reads those keys, fills one of two envelope templates with the credentials,
 * posts it, and extracts the assertion from the reply, so it needs a state on which discoverRealm
 * returned true.
 */
package RalveLin;

import java.util.UUID;

public class WsTrustAuth {

    /**
     * Keys that discoverRealm writes and that requestToken and buildRstMessage read back, so both
     * steps must be given the same state Request.
     */
    public static final String STS_URL_KEY = "wstrust_stsurl";
    public static final String ACTION_KEY = "wstrust_action";
    public static final String ISSUER_KEY = "wstrust_issuer";

    /**
     * Pattern for the Created and Expires times built by createTimestamps; the 200512 template
     * appends the Z after each value.
     */
    private static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.fff";
    private static final String REALM_URL = "https://login.microsoftonline.com/GetUserRealm.srf";

    /**
     * Envelope for the 2005 action, filled by positional String.format arguments: %1$s is the
     * user, %2$s the password, %3$s the issuer URI in AppliesTo and %4$s the token service URL in
     * the To header. It carries no timestamp and no message ID.
     */
    private static String TEMPLATE_RST_2005 = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
            "xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" +
            "  <s:Header>" +
            "    <a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>" +
            "    <a:ReplyTo>" +
            "      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>" +
            "    </a:ReplyTo>" +
            "    <a:To s:mustUnderstand=\"1\">%4$s</a:To>" +
            "    <o:Security s:mustUnderstand=\"1\" " +
            "xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +
            "      <o:UsernameToken>" +
            "        <o:Username>%1$s</o:Username>" +
            "        <o:Password>%2$s</o:Password>" +
            "      </o:UsernameToken>" +
            "    </o:Security>" +
            "  </s:Header>" +
            "  <s:Body>" +
            "    <t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">" +
            "      <wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">" +
            "        <a:EndpointReference>" +
            "          <a:Address>%3$s</a:Address>" +
            "        </a:EndpointReference>" +
            "      </wsp:AppliesTo>" +
            "      <t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>" +
            "      <t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>" +
            "      <t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType>" +
            "    </t:RequestSecurityToken>" +
            "  </s:Body>" +
            "</s:Envelope>";

    /**
     * Envelope for the 200512 action: %1$s and %2$s are the created and expiry times, %3$s the
     * user, %4$s the password, %5$s the message UUID, %6$s the issuer URI, %7$s the service URL,
     * and %8$s extra elements placed right after RequestType.
     */
    private static String TEMPLATE_RST_200512 = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"\n" +
            "    xmlns:a=\"http://www.w3.org/2005/08/addressing\"\n" +
            "    xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">\n" +
            "  <s:Header>\n" +
            "    <a:Action s:mustUnderstand=\"1\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</a:Action>\n" +
            "    <a:MessageID>urn:uuid:%5$s</a:MessageID>\n" +
            "    <a:ReplyTo>\n" +
            "      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>\n" +
            "    </a:ReplyTo>\n" +
            "    <a:To s:mustUnderstand=\"1\">%7$s</a:To>\n" +
            "    <o:Security s:mustUnderstand=\"1\"\n" +
            "        xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n" +
            "      <u:Timestamp u:Id=\"_0\">\n" +
            "        <u:Created>%1$sZ</u:Created>\n" +
            "        <u:Expires>%2$sZ</u:Expires>\n" +
            "      </u:Timestamp>\n" +
            "      <o:UsernameToken u:Id=\"uuid-14bed392-2320-44ae-859d-fa4ec83df57a-1\">\n" +
            "        <o:Username>%3$s</o:Username>\n" +
            "        <o:Password\n" +
            "            Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">%4$s</o:Password>\n" +
            "      </o:UsernameToken>\n" +
            "    </o:Security>\n" +
            "  </s:Header>\n" +
            "  <s:Body>\n" +
            "    <t:RequestSecurityToken xmlns:t=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">\n" +
            "      <t:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</t:RequestType>%8$s\n" +
            "      <wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">\n" +
            "        <a:EndpointReference>\n" +
            "          <a:Address>%6$s</a:Address>\n" +
            "        </a:EndpointReference>\n" +
            "      </wsp:AppliesTo>\n" +
            "    </t:RequestSecurityToken>\n" +
            "  </s:Body>\n" +
            "</s:Envelope>";

    /**
     * Returns true only when the realm reply has a Success field that parses true, NameSpaceType
     * equal to Federated and IsFederatedNS true, and only after the three state keys are written;
     * an exception while parsing or fetching the metadata returns false.
     */
    public static boolean discoverRealm(Request message, Request stateData) throws ParseException2 {
        String login = message.get("user");
        StringBuilder content = new StringBuilder();

        // Form body is login=<URL-encoded name>&xml=1; String.valueOf turns a missing user into
        // the text null instead of failing.
        content.append("login=").append(Utilities.urlEncode(String.valueOf(login))).append("&xml=1");

        HttpRequest httpMessage = new HttpRequest(message);
        httpMessage.setUrl(REALM_URL);
        httpMessage.setCharset("utf-8");
        httpMessage.setContentType("application/x-www-form-urlencoded");

        HttpExchange transaction = new HttpExchange(httpMessage, false);
        transaction.setBody(content.toString());

        // The request is sent before the try block, so a failure here reaches the caller instead
        // of producing false.
        String rawResponse = new HttpClient().send(transaction);
        boolean result = false;

        try {
            XmlDocument response = new XmlDocument();
            response.parse(rawResponse);

            boolean successFlag = false;

            // Scans every field of RealmInfo and stops at the first Success field that parses
            // true; parseBoolean's false default treats unparseable text as failure.
            response.select("/RealmInfo");
            int fieldCount = response.size();

            for (int i = 0; i < fieldCount; i++) {
                if (StringUtil.isEqual(response.nameAt(i), "Success")) {
                    if (StringUtil.parseBoolean(response.valueAt(i), false)) {
                        successFlag = true;
                        break;
                    }
                }
            }

            if (!successFlag)
                return result;

            String tenancyType;

            // Any namespace type other than exactly Federated ends discovery with false.
            response.select("/RealmInfo/NameSpaceType");
            tenancyType = response.textValue();
            if (!StringUtil.isEqual(tenancyType, "Federated"))
                return result;

            // IsFederatedNS must also parse true; missing or unparseable text counts as false.
            response.select("/RealmInfo/IsFederatedNS");
            if (!StringUtil.parseBoolean(response.textValue(), false))
                return result;

            if (StringUtil.isEqual(tenancyType, "Federated")) {
                response.select("/RealmInfo/STSAuthURL");
                String endpoint = response.textValue();

                response.select("/RealmInfo/MEXURL");
                String mexUrl = response.textValue();

                // Downloads the metadata document from MEXURL and finds the SOAP action of the
                // port whose address equals STSAuthURL; that action later picks the envelope
                // template.
                String mexDocument = fetchDocument(mexUrl, message);
                String action = findSoapAction(endpoint, mexDocument);

                response.select("/RealmInfo/CloudInstanceIssuerUri");
                String issuerUri = response.textValue();

                // Keys are written only after every lookup and download above has succeeded, which
                // requestToken relies on.
                stateData.put(STS_URL_KEY, endpoint);
                stateData.put(ACTION_KEY, action);
                stateData.put(ISSUER_KEY, issuerUri);

                result = true;
            }
        } catch (Exception e) {
        }
        // False here means an early check failed or the catch above absorbed an exception.
        return result;
    }


    /**
     * Needs state filled by a successful discoverRealm and auth holding user and password. It
     * throws ParseException2 when the stored action matches neither template, and otherwise
     * returns the assertion markup.
     */
    public static String requestToken(Request state, Request auth) throws ParseException2 {

        String url = state.get(STS_URL_KEY);
        String action = state.get(ACTION_KEY);

        String content = buildRstMessage(state, auth);

        // buildRstMessage returns null for an unrecognised action, and this check rejects it
        // before any request is sent.
        if (StringUtil.isEmpty(content))
            throw new ParseException2("WSTrustAuth",
                StringUtil.format("Unknown ws-trust action '{0}'", new String[]{action}));

        return postTokenRequest(url, action, content, auth);
    }

    private static String postTokenRequest(String url, String action, String content,
        Request auth) throws ParseException2 {

        HttpRequest message = new HttpRequest(auth);
        message.setUrl(url);
        message.setCharset("utf-8");
        message.setContentType("application/soap+xml");
        // Marks the request as authenticated and names o:Password, the element that holds the
        // password in both templates, as the secret element.
        message.setAuthenticated(true);
        message.setSecretElement("o:Password");

        HttpExchange transaction = new HttpExchange(message, false);
        transaction.setBody(content);

        String response = new HttpClient().send(transaction);

        final String token;

        // The reply layout depends on the action: the 2005 reply has RequestSecurityTokenResponse
        // directly under Body, while the 200512 reply wraps it in
        // RequestSecurityTokenResponseCollection.
        if (action.equals("http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue")) {
            XmlDocument tokenXml = new XmlDocument();
            tokenXml.parse(response);
            tokenXml.select("/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken/Assertion");
            // innerXml gives the markup inside the Assertion element, which is returned as the
            // token.
            token = tokenXml.innerXml();
        } else if (action.equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue")) {
            XmlDocument outerXml = new XmlDocument();
            outerXml.parse(response);
            outerXml
                .select("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedSecurityToken/Assertion");
            token = outerXml.innerXml();
        } else {
            // requestToken rejects other actions before getting here, so only a different caller
            // could receive this null.
            token = null;
        }

        return token;
    }

    /**
     * Fetches the metadata document at url with an HttpRequest built from message and returns the
     * text that HttpClient.fetch gives back.
     */
    private static String fetchDocument(String url, Request message) throws ParseException2 {
        HttpRequest request = new HttpRequest(message);
        request.setUrl(url);
        request.setCharset("utf-8");

        HttpExchange transaction = new HttpExchange(request, false);

        return new HttpClient().fetch(transaction);
    }

    // Finds the port whose address matches the STS URL and returns the SOAP action of its binding.
    private static String findSoapAction(String stsUrl, String wsdl) throws ParseException2 {
        // Stays empty when no binding name matches the chosen port; discoverRealm then stores an
        // empty action, and requestToken later throws for it.
        String action = "";
        XmlDocument mexDoc = new XmlDocument();
        mexDoc.parse(wsdl);
        mexDoc.select("/definitions");

        int bindingCount = 0;
        int portCount = 0;

        // Counts the children of definitions whose local name is binding, ignoring any prefix, so
        // wsdl:binding and binding both count.
        int childCount = mexDoc.childCount();

        for (int i = 0; i < childCount; i++) {
            if (StringUtil.isEqual(stripPrefix(mexDoc.qualifiedNameAt(i)), "binding"))
                bindingCount++;
        }

        mexDoc.select("/definitions/service");
        childCount = mexDoc.childCount();

        for (int i = 0; i < childCount; i++) {
            if (StringUtil.isEqual(stripPrefix(mexDoc.qualifiedNameAt(i)), "port"))
                portCount++;
        }

        StringBuilder pathBuilder;
        String portName = "";
        // Walks the ports in document order: the first uses the plain path and later ones a
        // 1-based index, so i = 1 selects /definitions/service/port[2].
        for (int i = 0; i < portCount; i++) {
            pathBuilder = new StringBuilder();

            if (i == 0) {
                mexDoc.select(pathBuilder.append("/definitions/service/port").toString());
            } else {
                mexDoc.select(pathBuilder.append("/definitions/service/port[").append(i + 1)
                    .append("]").toString());
            }
            // The name is kept before the address check, so if no location matches, portName ends
            // as the last port's name.
            portName = findElementText(mexDoc, "name");

            // Appends to the same builder, so for i = 1 the path becomes
            // /definitions/service/port[2]/address.
            mexDoc.select(pathBuilder.append("/address").toString());
            String address = findElementText(mexDoc, "location");
            if (address.equals(stsUrl))
                break;
        }

        // Every binding is checked without stopping, so when several share the port's name, the
        // last one sets action.
        for (int i = 0; i < bindingCount; i++) {
            pathBuilder = new StringBuilder();

            if (i == 0) {
                mexDoc.select(pathBuilder.append("/definitions/binding").toString());
            } else {
                mexDoc.select(pathBuilder.append("/definitions/binding[").append(i + 1)
                    .append("]").toString());
            }

            String name = findElementText(mexDoc, "name");
            if (portName.equals(name)) {
                // Reads soapAction from the operation element nested inside the binding's
                // operation element.
                mexDoc.select(pathBuilder.append("/operation/operation").toString());
                action = findElementText(mexDoc, "soapAction");
            }
        }
        return action;
    }

    /**
     * Returns {created, expires}: the current time, then that time after date.add(5), both
     * formatted with DATE_FORMAT.
     */
    private static String[] createTimestamps() {
        String[] result = new String[2];

        DateTimeValue date = DateTimeValue.now();
        result[0] = date.format(DATE_FORMAT, true);

        date.add(5);
        result[1] = date.format(DATE_FORMAT, true);

        return result;
    }

    private static String buildRstMessage(Request state, Request message) throws ParseException2 {

        String action = state.get(ACTION_KEY);
        String issuerUri = state.get(ISSUER_KEY);
        String endpoint = state.get(STS_URL_KEY);

        // User and password are XML-escaped because they are inserted as element text; a password
        // containing < or & would otherwise break the envelope.
        String login = StringUtil.escapeXml(message.get("user"));
        String password = StringUtil.escapeXml(message.get("password"));

        String content = null;
        // Each supported action selects its own template; any other value leaves content null.
        if (StringUtil.isEqual(action, "http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue")) {
            content = String.format(TEMPLATE_RST_2005, login, password, issuerUri, endpoint);
        } else if (StringUtil.isEqual(action,
            "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue")) {
            // No extra RequestSecurityToken elements are sent, so %8$s expands to nothing.
            final String requestElements = "";
            String[] timestamps = createTimestamps();
            // Each request gets a fresh random UUID for the MessageID header.
            String messageId = UUID.randomUUID().toString();

            content = String.format(TEMPLATE_RST_200512, timestamps[0], timestamps[1], login,
                password, messageId, issuerUri, endpoint, requestElements);
        }
        return content;
    }

    /**
     * Drops everything up to the first colon, so wsdl:port becomes port; a name without a colon is
     * returned unchanged.
     */
    private static String stripPrefix(String qualifiedName) {
        int pos = qualifiedName.indexOf(':');
        if (pos > -1)
            return qualifiedName.substring(pos + 1);
        return qualifiedName;
    }

    /**
     * Returns the value of the first field in the current selection whose name equals name, or an
     * empty string when none does, so callers can call equals on the result.
     */
    private static String findElementText(XmlDocument xmlDoc, String name) throws ParseException2 {

        String result = "";

        int fieldCount = xmlDoc.size();
        for (int i = 0; i < fieldCount; i++) {
            if (StringUtil.isEqual(xmlDoc.nameAt(i), name)) {
                result = xmlDoc.valueAt(i);
                break;
            }
        }
        return result;
    }
}
