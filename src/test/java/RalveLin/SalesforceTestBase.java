package RalveLin;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Starts the Salesforce stand-in for a test class and fills connection settings that sign in to it. */
abstract class SalesforceTestBase {
    static SalesforceStandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = new SalesforceStandIn(Integer.getInteger("salesforce.port", 0), "ann@example.com", "pw", "TOK", "stubs/salesforce-data.xml");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The settings with the stand-in's account (User, Password, SecurityToken) and its LoginURL. */
    static <T extends ConnectionSettings> T signIn(T settings) {
        settings.set("User", "ann@example.com");
        settings.set("Password", "pw");
        settings.set("SecurityToken", "TOK");
        settings.set("LoginURL", server.getLoginUrl());
        return settings;
    }

    /** Sets each name=value pair (split at its first '=') on the request. */
    static void set(Request request, String... pairs) {
        for (String pair : pairs) {
            request.set(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
    }
}
