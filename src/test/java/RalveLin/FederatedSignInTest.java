/*
 * Runs the federated sign-in code against a local server started once for the whole class. It
 * covers an IdP-initiated SAML sign-in, WS-Trust realm discovery and token requests, and a
 * PagedRequest's request and reply handling. start() points the JVM's https proxy at that server
 * and installs its trust context as the default socket factory, and stop() undoes both. Credential
 * Requests carry the user and password, and a state Request carries what discovery finds into
 * requestToken.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AdfsSamlTokenProvider, WsTrustAuth and PagedRequest against the sign-in stand-in. */
class FederatedSignInTest {
    static final String USER = "alice@federated.example";
    /**
     * Holds &, < and >, which must be escaped in the URL-encoded form and in the XML messages it
     * is sent in.
     */
    static final String PASSWORD = "p&ss<word>";
    static final String RP = "urn:federation:MicrosoftOnline";
    /**
     * The WS-Trust issue actions of the older version and of version 1.3. Discovery reports the
     * first, and requestToken picks the message format from whichever one the state holds.
     */
    static final String RST_2005 = "http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue";
    static final String RST_13 = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue";
    static SignInStandIn standIn;
    static SSLSocketFactory defaultFactory;

    @BeforeAll
    static void start() throws Exception {
        standIn = new SignInStandIn(0, USER, PASSWORD, RP, "federated.example");
        // WsTrustAuth's fixed realm address is reached through the JVM's https proxy and trust settings.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(standIn.getProxyPort()));
        // The previous factory is kept so stop() can put it back; otherwise later code in the same
        // JVM would trust only this server.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.trustContext().getSocketFactory());
    }

    @AfterAll
    static void stop() throws Exception {
        // Clearing the proxy lets later connections go direct.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        standIn.stop();
    }

    /**
     * Credentials in the form the WS-Trust calls read them, under user and password.
     */
    private static Request credentials(String user) {
        Request auth = new Request();
        auth.set("user", user);
        auth.set("password", PASSWORD);
        return auth;
    }

    @Test
    void adfsGivesTheSamlResponseForGoodCredentialsOnly() throws Exception {
        Context connection = new Context(new ConnectionSettings(), new Request());
        // The token comes back as URL-encoded Base64. Decoding both layers gives the SAML response
        // XML, which must name the user and carry the relying party as its audience.
        String token = new AdfsSamlTokenProvider(USER, PASSWORD, standIn.getBaseUrl(), RP).getToken(connection);
        String response = new String(Base64.getDecoder().decode(URLDecoder.decode(token, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        assertTrue(response.contains("<NameID>" + USER + "</NameID>"), response);
        assertTrue(response.contains("<Audience>" + RP + "</Audience>"), response);

        // A wrong password makes getToken throw ParseException2 with the Could not obtain SAML
        // token message.
        ParseException2 e = assertThrows(ParseException2.class,
                () -> new AdfsSamlTokenProvider(USER, "wrong", standIn.getBaseUrl(), RP).getToken(connection));
        assertTrue(e.getMessage().contains("Could not obtain SAML token"), e.getMessage());
    }

    @Test
    void adfsSignsInWithTheSettingsSetConfigSupplies() throws Exception {
        Path log = Files.createTempFile("adfs", ".log");
        try {
            Request config = new Request();
            // Logfile and Verbosity come from the Request passed to setConfig; the connection
            // settings stay empty.
            config.set("Logfile", log.toString());
            config.set("Verbosity", "3");
            AdfsSamlTokenProvider provider = new AdfsSamlTokenProvider(USER, PASSWORD, standIn.getBaseUrl(), RP);
            provider.setConfig(config);
            provider.getToken(new Context(new ConnectionSettings(), new Request()));
            // The request is logged (at Verbosity 3) with its password masked.
            String logged = Files.readString(log);
            assertTrue(logged.contains("POST " + standIn.getBaseUrl() + "/adfs/ls/IdpInitiatedSignOn.aspx?loginToRp="), logged);
            // The form fields are joined with &, and the password value is replaced by five
            // asterisks.
            assertTrue(logged.contains("&Password=*****&AuthMethod="), logged);
        } finally {
            // The temp file is deleted even when an assertion fails.
            Files.delete(log);
        }
    }

    @Test
    void realmDiscoveryFindsTheStsOfAFederatedUserOnly() throws Exception {
        Request state = new Request();
        // For a user of the federated domain, discoverRealm returns true and fills the state with
        // the STS address, action and issuer.
        assertTrue(WsTrustAuth.discoverRealm(credentials(USER), state));
        assertEquals(standIn.getBaseUrl() + "/adfs/services/trust/2005/usernamemixed", state.get(WsTrustAuth.STS_URL_KEY));
        assertEquals(RST_2005, state.get(WsTrustAuth.ACTION_KEY));
        assertEquals("urn:federation:MicrosoftOnline", state.get(WsTrustAuth.ISSUER_KEY));

        Request managed = new Request();
        // For another domain it returns false and leaves the state without an STS address.
        assertFalse(WsTrustAuth.discoverRealm(credentials("bob@managed.example"), managed));
        assertNull(managed.get(WsTrustAuth.STS_URL_KEY));
    }

    @Test
    void tokenThroughEachWsTrustVersionAndUnknownActionFails() throws Exception {
        Request auth = credentials(USER);
        Request state = new Request();
        WsTrustAuth.discoverRealm(auth, state);
        // requestToken reads the STS address and action from the state, so discoverRealm has to
        // run first.
        String assertion = WsTrustAuth.requestToken(state, auth);
        assertTrue(assertion.startsWith("<saml:Assertion "), assertion);
        // The assertion comes back as the STS wrote it, its whitespace where it stood.
        assertTrue(assertion.endsWith("\n    <saml:Subject>\n      <saml:NameIdentifier>" + USER
                + "</saml:NameIdentifier>\n    </saml:Subject>\n  </saml:AttributeStatement>\n</saml:Assertion>"), assertion);

        // Overwriting both keys sends the request to the 1.3 endpoint with the 1.3 action.
        state.put(WsTrustAuth.STS_URL_KEY, standIn.getBaseUrl() + "/adfs/services/trust/13/usernamemixed");
        state.put(WsTrustAuth.ACTION_KEY, RST_13);
        assertion = WsTrustAuth.requestToken(state, auth);
        assertTrue(assertion.contains("<saml:NameIdentifier>" + USER + "</saml:NameIdentifier>"), assertion);
        assertTrue(assertion.contains("\n      <saml:Audience>urn:federation:MicrosoftOnline</saml:Audience>\n    </saml:Audience"), assertion);

        // An action that matches neither version is refused, and its value is quoted in the
        // message.
        state.put(WsTrustAuth.ACTION_KEY, "urn:unknown");
        ParseException2 e = assertThrows(ParseException2.class, () -> WsTrustAuth.requestToken(state, auth));
        assertEquals("Unknown ws-trust action 'urn:unknown'", e.getMessage());
        // A managed user's state holds no action at all.
        e = assertThrows(ParseException2.class, () -> WsTrustAuth.requestToken(new Request(), auth));
        assertEquals("Unknown ws-trust action ''", e.getMessage());
    }

    @Test
    void pagedRequestSendsItsRequestAndHandlesTheReply() throws Exception {
        Request input = new Request();
        input.set("rows@next", "page-2");
        Context context = new Context(new ConnectionSettings(), input);
        // setUpContext finds the page provider in this services store, and the last assert checks
        // that the store is emptied.
        StateStore services = (StateStore) context.getStateStore("services");
        // An empty anonymous subclass is enough, since only its identity is checked.
        PageProvider provider = new PageProvider() {
        };
        services.put("PageProvider", provider);
        String[] reply = new String[1];
        // buildRequest sets the address, here the metadata document, and prepare receives the
        // reply under the response key.
        PagedRequest paged = new PagedRequest() {
            @Override
            public void buildRequest() {
                baseUrl = standIn.getBaseUrl() + "/adfs/services/trust/mex";
            }

            @Override
            public void prepare(Request request) {
                reply[0] = request.get("response");
            }
        };
        // setUpContext runs the whole cycle: it builds the request, sends it and hands the reply
        // to prepare. It also takes rows@next from the input as pageKey and moves the provider out
        // of services.
        paged.setUpContext(context);
        assertTrue(reply[0].startsWith("<wsdl:definitions "), reply[0]);
        // callCount counts the requests sent, one here.
        assertEquals(1, paged.callCount);
        assertEquals("page-2", paged.pageKey);
        assertSame(provider, paged.pageProvider);
        assertTrue(services.isEmpty());
    }
}
