// Stand-in for the federated sign-in services (not the real services): ADFS sign-on, realm discovery, MEX and a WS-Trust STS. See README.md.
package RalveLin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Element;

/**
 * Stand-in for the federated sign-in services, which can't be had here; not the real services. An
 * HTTP server on a loopback port with, for the one account and relying party it is configured with:
 * an ADFS sign-on page (/adfs/ls/IdpInitiatedSignOn.aspx) that checks the posted credentials,
 * redirects setting a session cookie and then answers an HTML form whose SAMLResponse input holds a
 * SAML response naming the user; a realm service (/GetUserRealm.srf) answering Federated for users
 * of its federated domain and Managed for others; a MEX document (/adfs/services/trust/mex) naming
 * the STS ports, their addresses and their bindings' SOAP actions; and an STS
 * (/adfs/services/trust/2005/usernamemixed and /13/usernamemixed) that checks the credentials of a
 * RequestSecurityToken of that WS-Trust version and answers an assertion naming the user.
 * The realm service stands at a fixed https address: a proxy port of its own takes CONNECT tunnels
 * to it and answers TLS with a certificate it makes for login.microsoftonline.com, so a JVM whose
 * https proxy is that port and which trusts trustContext() (or the trust store main writes) reaches
 * it there.
 *
 * Start: see README.md (java -cp target/test-classes and the dependency jars
 * RalveLin.SignInStandIn), with -Dsignin.port (default 8090), -Dsignin.user, -Dsignin.password,
 * -Dsignin.rp and -Dsignin.domain; it prints its base URL and proxy port.
 */
public class SignInStandIn {
    static final String REALM_HOST = "login.microsoftonline.com";
    static final String TRUST_2005 = "http://schemas.xmlsoap.org/ws/2005/02/trust";
    static final String TRUST_13 = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";

    private final String user;
    private final String password;
    private final String relyingParty;
    private final String federatedDomain;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final ServerSocket proxy;
    private final java.security.KeyStore keys;

    public SignInStandIn(int port, String user, String password, String relyingParty, String federatedDomain) throws Exception {
        this.user = user;
        this.password = password;
        this.relyingParty = relyingParty;
        this.federatedDomain = federatedDomain;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + REALM_HOST);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 86400000L), name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, REALM_HOST)));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        keys = java.security.KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("standin", pair.getPrivate(), "changeit".toCharArray(), new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client, tls));
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int getProxyPort() {
        return proxy.getLocalPort();
    }

    /** A TLS context that trusts this stand-in's certificate. */
    public SSLContext trustContext() throws Exception {
        java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", keys.getCertificate("standin"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        SignInStandIn standIn = new SignInStandIn(Integer.getInteger("signin.port", 8090), System.getProperty("signin.user", "alice@federated.example"),
                System.getProperty("signin.password", "secret"), System.getProperty("signin.rp", "urn:federation:MicrosoftOnline"),
                System.getProperty("signin.domain", "federated.example"));
        java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", standIn.keys.getCertificate("standin"));
        try (OutputStream out = new FileOutputStream("target/signin-trust.p12")) {
            trust.store(out, "changeit".toCharArray());
        }
        System.out.println("Sign-in stand-in: " + standIn.getBaseUrl() + "; https proxy 127.0.0.1:" + standIn.getProxyPort()
                + "; trust store target/signin-trust.p12 (changeit)");
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers a CONNECT, takes TLS over the tunnel and passes the HTTP inside to the server. */
    private void tunnel(Socket client, SSLContext tls) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                head.write(b);
            }
            if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT " + REALM_HOST + ":443 ")) {
                client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Socket secure = tls.getSocketFactory().createSocket(client, null, true);
            Socket back = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
            daemon(() -> pipe(secure, back));
            pipe(back, secure);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = "text/html; charset=utf-8";
        int status = 200;
        String reply;
        try {
            if (path.equals("/adfs/ls/IdpInitiatedSignOn.aspx")) {
                reply = signOn(exchange, body);
                if (reply == null) {
                    return;
                }
            } else if (path.equals("/GetUserRealm.srf")) {
                type = "text/xml; charset=utf-8";
                // The login is read only from a form-encoded body, while the public realm service
                // also takes it from the query string; here a query-string login is ignored, so
                // realm gets null, the domain is empty and the answer is Managed.
                reply = realm(form(body).get("login"));
            } else if (path.startsWith("/adfs/services/trust/mex")) {
                type = "text/xml; charset=utf-8";
                reply = mex();
            } else if (path.equals("/adfs/services/trust/2005/usernamemixed") || path.equals("/adfs/services/trust/13/usernamemixed")) {
                type = "application/soap+xml; charset=utf-8";
                reply = token(path.contains("/2005/") ? TRUST_2005 : TRUST_13, body);
            } else {
                status = 404;
                reply = "<html><body>Not found</body></html>";
            }
        } catch (Exception e) {
            status = 500;
            type = "application/soap+xml; charset=utf-8";
            reply = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code>"
                    + "<s:Reason><s:Text xml:lang=\"en-US\">" + esc(e.getMessage()) + "</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>";
        }
        send(exchange, status, type, reply);
    }

    private static void send(HttpExchange exchange, int status, String type, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Posted credentials: right ones redirect back with a session cookie (null: answered here),
     * wrong ones get the sign-in page again. A GET with a session cookie gets the SAMLResponse form.
     */
    private String signOn(HttpExchange exchange, String body) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String rp = query == null ? null : form(query).get("loginToRp");
        if (!relyingParty.equals(rp)) {
            return page("MSIS7007: The relying party trust could not be found.");
        }
        if (exchange.getRequestMethod().equals("POST")) {
            // Fields are read only from a form-encoded body.
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> fields = form(contentType.startsWith("application/x-www-form-urlencoded") ? body : "");
            if (!user.equalsIgnoreCase(fields.get("UserName")) || !password.equals(fields.get("Password"))) {
                return page("Incorrect user ID or password.");
            }
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "MSISAuth=" + session + "; path=/adfs; HttpOnly");
            exchange.getResponseHeaders().set("Location", "/adfs/ls/IdpInitiatedSignOn.aspx?" + query);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return null;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !sessions.contains(cookie.replaceAll(".*MSISAuth=([^;]*).*", "$1"))) {
            return page("");
        }
        String now = Instant.now().toString();
        String response = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\""
                + now + "\" Destination=\"" + esc(rp) + "\"><Issuer xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + getBaseUrl()
                + "/adfs/services/trust</Issuer><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<Assertion xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\" IssueInstant=\"" + now
                + "\" Version=\"2.0\"><Subject><NameID>" + esc(user) + "</NameID></Subject><Conditions><AudienceRestriction><Audience>" + esc(rp)
                + "</Audience></AudienceRestriction></Conditions></Assertion></samlp:Response>";
        // Written as a browser gets it: an unclosed input, a script with && in it.
        return "<!DOCTYPE html><html><head><title>Working...</title></head><body><form method=\"POST\" name=\"hiddenform\" action=\"" + esc(rp)
                + "\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8))
                + "\"><noscript><p>Script is disabled. Click Submit to continue.<br><input type=\"submit\" value=\"Submit\"></noscript></form>"
                + "<script>if (window.setTimeout && document.forms) window.setTimeout('document.forms[0].submit()', 0);</script></body></html>";
    }

    private static String page(String error) {
        return "<!DOCTYPE html><html><head><title>Sign In</title></head><body><form method=\"post\" id=\"loginForm\" autocomplete=\"off\">"
                + "<span id=\"errorText\">" + esc(error) + "</span><input id=\"userNameInput\" name=\"UserName\" type=\"email\" value=\"\">"
                + "<input id=\"passwordInput\" name=\"Password\" type=\"password\"><input name=\"AuthMethod\" type=\"hidden\" value=\"FormsAuthentication\">"
                + "</form></body></html>";
    }

    private String realm(String login) {
        String domain = login == null ? "" : login.substring(login.indexOf('@') + 1);
        boolean federated = domain.equalsIgnoreCase(federatedDomain);
        String base = getBaseUrl() + "/adfs/services/trust";
        return "<RealmInfo Success=\"true\"><State>" + (federated ? 3 : 4) + "</State><UserState>" + (federated ? 2 : 1) + "</UserState><Login>" + esc(login)
                + "</Login><NameSpaceType>" + (federated ? "Federated" : "Managed") + "</NameSpaceType><DomainName>" + esc(domain) + "</DomainName>"
                + "<IsFederatedNS>" + federated + "</IsFederatedNS>"
                + (federated ? "<STSAuthURL>" + base + "/2005/usernamemixed</STSAuthURL><MEXURL>" + base + "/mex</MEXURL>" : "")
                + "<CloudInstanceName>microsoftonline.com</CloudInstanceName><CloudInstanceIssuerUri>urn:federation:MicrosoftOnline</CloudInstanceIssuerUri></RealmInfo>";
    }

    private String mex() {
        String base = getBaseUrl() + "/adfs/services/trust";
        // The MEX lists a certificatemixed port, but handle serves only the two usernamemixed
        // paths, so a request to that listed address gets 404 here, whereas an ADFS server would
        // run that endpoint.
        String[][] ports = {
            {"CertificateWSTrustBinding_IWSTrustFeb2005Async", "/2005/certificatemixed", TRUST_2005 + "/RST/Issue"},
            {"UserNameWSTrustBinding_IWSTrustFeb2005Async", "/2005/usernamemixed", TRUST_2005 + "/RST/Issue"},
            {"UserNameWSTrustBinding_IWSTrust13Async", "/13/usernamemixed", TRUST_13 + "/RST/Issue"}};
        StringBuilder bindings = new StringBuilder();
        StringBuilder service = new StringBuilder("<wsdl:service name=\"SecurityTokenService\">");
        for (String[] port : ports) {
            bindings.append("<wsdl:binding name=\"").append(port[0]).append("\" type=\"tns:IWSTrust\"><soap12:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/>")
                    .append("<wsdl:operation name=\"Issue\"><soap12:operation soapAction=\"").append(port[2]).append("\" style=\"document\"/>")
                    .append("<wsdl:input><soap12:body use=\"literal\"/></wsdl:input></wsdl:operation></wsdl:binding>");
            service.append("<wsdl:port name=\"").append(port[0]).append("\" binding=\"tns:").append(port[0]).append("\"><soap12:address location=\"")
                    .append(base).append(port[1]).append("\"/></wsdl:port>");
        }
        return "<wsdl:definitions name=\"SecurityTokenService\" targetNamespace=\"http://tempuri.org/\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\""
                + " xmlns:soap12=\"http://schemas.xmlsoap.org/wsdl/soap12/\" xmlns:tns=\"http://tempuri.org/\"><wsdl:types/>"
                + bindings + service + "</wsdl:service></wsdl:definitions>";
    }

    /** Checks a RequestSecurityToken of the endpoint's version and answers the assertion. */
    private String token(String version, String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(body))).getDocumentElement();
        if (envelope.getElementsByTagNameNS(version, "RequestSecurityToken").getLength() == 0) {
            throw new Exception("The message is not a RequestSecurityToken of " + version + ".");
        }
        if (version.equals(TRUST_13)) {
            Instant expires = Instant.parse(text(envelope, "Expires"));
            if (!Instant.parse(text(envelope, "Created")).isBefore(expires) || expires.isBefore(Instant.now())) {
                throw new Exception("The message has expired.");
            }
        }
        if (!user.equalsIgnoreCase(text(envelope, "Username")) || !password.equals(text(envelope, "Password"))) {
            throw new Exception("ID3242: The security token could not be authenticated or authorized.");
        }
        Element appliesTo = (Element) envelope.getElementsByTagNameNS("*", "AppliesTo").item(0);
        Instant now = Instant.now();
        // Indented, as a signed assertion may be: its whitespace is part of what the signature covers.
        String assertion = "<saml:Assertion MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"_" + UUID.randomUUID() + "\" Issuer=\"" + getBaseUrl()
                + "/adfs/services/trust\" IssueInstant=\"" + now + "\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\">\n  <saml:Conditions NotBefore=\""
                + now + "\" NotOnOrAfter=\"" + now.plusSeconds(3600) + "\">\n    <saml:AudienceRestrictionCondition>\n      <saml:Audience>"
                + esc(text(appliesTo, "Address")) + "</saml:Audience>\n    </saml:AudienceRestrictionCondition>\n  </saml:Conditions>"
                + "\n  <saml:AttributeStatement>\n    <saml:Subject>\n      <saml:NameIdentifier>" + esc(user)
                + "</saml:NameIdentifier>\n    </saml:Subject>\n  </saml:AttributeStatement>\n</saml:Assertion>";
        // The assertion carries no signature element, unlike the assertions an ADFS STS issues,
        // which are signed, so a client that verifies the signature finds nothing to check.
        String response = "<t:RequestSecurityTokenResponse xmlns:t=\"" + version + "\"><t:RequestedSecurityToken>" + assertion
                + "</t:RequestedSecurityToken></t:RequestSecurityTokenResponse>";
        if (version.equals(TRUST_13)) {
            response = "<t:RequestSecurityTokenResponseCollection xmlns:t=\"" + version + "\">" + response.replace(" xmlns:t=\"" + version + "\"", "")
                    + "</t:RequestSecurityTokenResponseCollection>";
        }
        return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>" + response + "</s:Body></s:Envelope>";
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The text of the first descendant element with this local name, or null. */
    private static String text(Element parent, String name) {
        org.w3c.dom.Node node = parent.getElementsByTagNameNS("*", name).item(0);
        return node == null ? null : node.getTextContent();
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
