// Stand-in for the Salesforce server (not the real service): SOAP login, describe, Metadata API and, through SoqlEngine and SalesforceBulkApi, queries. See README.md.
package RalveLin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Salesforce server, which can't be had here; not the real service. An HTTP server
 * on a loopback port that answers, from the dataset in stubs/salesforce-data.xml and the request:
 * the SOAP API's login (checking the user, and the password followed by the security token, it is
 * configured with), describeGlobal and describeSObject, and the Metadata API's readMetadata of
 * field descriptions. Calls other than login need a session id that a login gave. The records are
 * loaded into an in-memory H2 database, where query runs SOQL; SalesforceBulkApi answers the Bulk
 * API's query jobs with it, and SoqlEngine the SOAP API's query and queryMore.
 *
 * Start: mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt, then
 * java -cp target/test-classes:$(cat target/cp.txt) RalveLin.SalesforceStandIn, with
 * -Dsalesforce.port (default 8089; 0 picks a free port), -Dsalesforce.user, -Dsalesforce.password
 * and -Dsalesforce.token. Point the connection's LoginURL at the address it prints.
 */
public class SalesforceStandIn {
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ORG_ID = "00D000000000001AAA";

    final Map<String, Element> objects = new LinkedHashMap<String, Element>();
    final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final String user;
    private final String secret;
    private final HttpServer server;
    private final Connection db;
    /** Answers the SOAP API's query and queryMore. */
    final SoqlEngine soqlEngine;
    final SalesforceBulkApi bulk;
    /** Field names by their upper-case form, to give query results the dataset's names. */
    private final Map<String, String> fieldNames = new LinkedHashMap<String, String>();

    public SalesforceStandIn(int port, String user, String password, String token, String dataFile) throws Exception {
        this.user = user;
        this.secret = password + token;
        NodeList list = parse(new File(dataFile).toURI().toString()).getElementsByTagName("object");
        for (int i = 0; i < list.getLength(); i++) {
            Element object = (Element) list.item(i);
            objects.put(object.getAttribute("name").toLowerCase(), object);
        }
        db = DriverManager.getConnection("jdbc:h2:mem:salesforce" + UUID.randomUUID());
        load();
        soqlEngine = new SoqlEngine(objects, db);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        bulk = new SalesforceBulkApi(this);
        bulk.register(server);
        server.start();
    }

    /** The LoginURL that reaches this server. */
    public String getLoginUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        try {
            db.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One table an object in schema ALLROWS, with its fields and IsDeleted, holding its records; a
     * view of the same name in PUBLIC leaves the deleted ones out.
     */
    private void load() throws SQLException {
        Statement st = db.createStatement();
        st.execute("CREATE SCHEMA ALLROWS");
        for (Element object : objects.values()) {
            String table = object.getAttribute("name");
            List<String> columns = new ArrayList<String>();
            StringBuilder ddl = new StringBuilder("CREATE TABLE ALLROWS." + table + " (IsDeleted BOOLEAN DEFAULT FALSE");
            NodeList fields = object.getElementsByTagName("field");
            for (int i = 0; i < fields.getLength(); i++) {
                Element field = (Element) fields.item(i);
                String type = field.getAttribute("soapType");
                columns.add(field.getAttribute("name"));
                fieldNames.put(field.getAttribute("name").toUpperCase(), field.getAttribute("name"));
                ddl.append(", ").append(field.getAttribute("name")).append(type.equals("xsd:int") ? " INT" : type.equals("xsd:double") ? " DOUBLE"
                        : type.equals("xsd:boolean") ? " BOOLEAN" : " VARCHAR");
            }
            st.execute(ddl.append(")").toString());
            st.execute("CREATE VIEW " + table + " AS SELECT * FROM ALLROWS." + table + " WHERE NOT IsDeleted");
            columns.add("IsDeleted");
            PreparedStatement insert = db.prepareStatement("INSERT INTO ALLROWS." + table + " (" + String.join(", ", columns)
                    + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)");
            NodeList records = object.getElementsByTagName("record");
            for (int i = 0; i < records.getLength(); i++) {
                Element record = (Element) records.item(i);
                for (int c = 0; c < columns.size(); c++) {
                    insert.setString(c + 1, record.hasAttribute(columns.get(c)) ? record.getAttribute(columns.get(c)) : c == columns.size() - 1 ? "false" : null);
                }
                insert.execute();
            }
        }
    }

    /**
     * Runs a SOQL query, its ? marks bound to the values, on the records, with deleted ones when
     * all is set (queryAll): the header row of field names, then a row of values (null for none) a
     * record.
     */
    synchronized List<String[]> query(String soql, boolean all, String... values) throws SQLException {
        try (Statement st = db.createStatement()) {
            // Queries run in H2 as SQL, against ALLROWS or the PUBLIC views, rather than being
            // parsed as SOQL as the service does.
            st.execute("SET SCHEMA " + (all ? "ALLROWS" : "PUBLIC"));
        }
        try (PreparedStatement ps = db.prepareStatement(soql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            ResultSet rs = ps.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            List<String[]> rows = new ArrayList<String[]>();
            String[] header = new String[n];
            for (int i = 0; i < n; i++) {
                String label = rs.getMetaData().getColumnLabel(i + 1);
                header[i] = fieldNames.getOrDefault(label.toUpperCase(), label);
            }
            rows.add(header);
            while (rs.next()) {
                String[] row = new String[n];
                for (int i = 0; i < n; i++) {
                    Object value = rs.getObject(i + 1);
                    row[i] = value == null ? null : value.toString();
                }
                rows.add(row);
            }
            return rows;
        }
    }

    public static void main(String[] args) throws Exception {
        SalesforceStandIn standIn = new SalesforceStandIn(Integer.getInteger("salesforce.port", 8089),
                System.getProperty("salesforce.user", "user@example.com"), System.getProperty("salesforce.password", "secret"),
                System.getProperty("salesforce.token", "TOKEN"), "stubs/salesforce-data.xml");
        System.out.println("Salesforce stand-in: LoginURL=" + standIn.getLoginUrl());
    }

    private void handle(HttpExchange exchange) {
        String reply;
        int status = 200;
        // /services/Soap/<c, u or m>/<version>[/<org id>]
        String[] path = exchange.getRequestURI().getPath().split("/");
        String base = getLoginUrl() + "/services/Soap/";
        try {
            Element request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Element call = firstElement(request.getElementsByTagNameNS(SOAP_NS, "Body").item(0));
            String op = call.getLocalName();
            if (op.equals("login")) {
                if (!user.equals(text(call, "username")) || !secret.equals(text(call, "password"))) {
                    throw new Fault("INVALID_LOGIN", "INVALID_LOGIN: Invalid username, password, security token; or user locked out.");
                }
                // Sessions last for the server's life with no timeout or logout, unlike the
                // service, which expires them.
                String session = ORG_ID + "!" + UUID.randomUUID();
                sessions.add(session);
                // The login result has a fixed userId and only these four members; the service
                // also returns passwordExpired, sandbox and userInfo.
                reply = "<result><metadataServerUrl>" + base + "m/" + path[4] + "/" + ORG_ID + "</metadataServerUrl><serverUrl>"
                        + base + "c/" + path[4] + "/" + ORG_ID + "</serverUrl><sessionId>" + session
                        + "</sessionId><userId>005000000000001AAA</userId></result>";
            } else if (!sessions.contains(text(request, "sessionId"))) {
                throw new Fault("INVALID_SESSION_ID", "INVALID_SESSION_ID: Invalid Session ID found in SessionHeader");
            } else if (op.equals("describeGlobal")) {
                StringBuilder out = new StringBuilder("<result>");
                for (Element object : objects.values()) {
                    out.append("<sobjects>").append(attributes(object)).append("</sobjects>");
                }
                reply = out.append("</result>").toString();
            } else if (op.equals("describeSObject")) {
                Element object = object(text(call, "sObjectType"));
                StringBuilder out = new StringBuilder("<result>").append(attributes(object));
                for (Node field = object.getFirstChild(); field != null; field = field.getNextSibling()) {
                    if (field instanceof Element && field.getNodeName().equals("field")) {
                        out.append("<fields>").append(attributes((Element) field));
                        for (Node list = field.getFirstChild(); list != null; list = list.getNextSibling()) {
                            if (list instanceof Element) {
                                out.append('<').append(list.getNodeName()).append('>').append(attributes((Element) list))
                                        .append("</").append(list.getNodeName()).append('>');
                            }
                        }
                        out.append("</fields>");
                    }
                }
                reply = out.append("</result>").toString();
            } else if (op.equals("query")) {
                reply = "<result>" + soqlEngine.query(text(call, "queryString")) + "</result>";
            } else if (op.equals("queryMore")) {
                reply = "<result>" + soqlEngine.queryMore(text(call, "queryLocator")) + "</result>";
            } else if (op.equals("readMetadata") && "CustomObject".equals(text(call, "type"))) {
                StringBuilder out = new StringBuilder("<result>");
                NodeList names = call.getElementsByTagNameNS("*", "fullNames");
                for (int i = 0; i < names.getLength(); i++) {
                    Element object = object(names.item(i).getTextContent());
                    out.append("<records xsi:type=\"CustomObject\"><fullName>").append(object.getAttribute("name")).append("</fullName>");
                    NodeList fields = object.getElementsByTagName("field");
                    for (int j = 0; j < fields.getLength(); j++) {
                        Element field = (Element) fields.item(j);
                        out.append("<fields><fullName>").append(field.getAttribute("name")).append("</fullName>");
                        if (field.hasAttribute("description")) {
                            out.append("<description>").append(escape(field.getAttribute("description"))).append("</description>");
                        }
                        out.append("</fields>");
                    }
                    out.append("</records>");
                }
                reply = out.append("</result>").toString();
            } else {
                throw new Fault("INVALID_OPERATION", "INVALID_OPERATION: " + op + " is not supported");
            }
            reply = "<" + op + "Response>" + reply + "</" + op + "Response>";
        } catch (Fault fault) {
            status = 500;
            reply = "<soapenv:Fault><faultcode>sf:" + fault.code + "</faultcode><faultstring>" + escape(fault.getMessage())
                    + "</faultstring></soapenv:Fault>";
        } catch (Exception e) {
            status = 500;
            reply = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soapenv:Fault>";
        }
        String namespace = path.length > 3 && path[3].equals("m") ? "http://soap.sforce.com/2006/04/metadata" : "urn:partner.soap.sforce.com";
        SalesforceBulkApi.send(exchange, status, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\""
                + SOAP_NS + "\" xmlns=\"" + namespace + "\" xmlns:sf=\"urn:fault.partner.soap.sforce.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<soapenv:Body>" + reply + "</soapenv:Body></soapenv:Envelope>", null);
    }

    private Element object(String name) throws Fault {
        Element object = name == null ? null : objects.get(name.toLowerCase());
        if (object == null) {
            throw new Fault("INVALID_TYPE", "INVALID_TYPE: sObject type '" + name + "' is not supported.");
        }
        return object;
    }

    /** Each attribute as an element, a comma list as one element a value; description is left out. */
    private static String attributes(Element element) {
        StringBuilder out = new StringBuilder();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            String name = map.item(i).getNodeName();
            if (!name.equals("description")) {
                for (String value : name.equals("referenceTo") ? map.item(i).getNodeValue().split(",") : new String[]{map.item(i).getNodeValue()}) {
                    out.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
                }
            }
        }
        return out.toString();
    }

    static Element parse(String xmlOrUri) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return xmlOrUri.startsWith("<")
                ? factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xmlOrUri))).getDocumentElement()
                : factory.newDocumentBuilder().parse(xmlOrUri).getDocumentElement();
    }

    static Element firstElement(Node parent) {
        Node node = parent.getFirstChild();
        while (!(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    static String text(Element parent, String name) {
        Node node = parent.getElementsByTagNameNS("*", name).item(0);
        return node == null ? null : node.getTextContent();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A SOAP fault with Salesforce's exception code. */
    static class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
