package RalveLin;

/**
 * The library's example: starts the Salesforce stand-in on a free loopback port, runs a SQL SELECT
 * through SoqlQueryExtractor against it and prints the rows. The SQL may be given as the arguments.
 */
public class QueryExample {
    public static void main(String[] args) throws Exception {
        SalesforceStandIn server = new SalesforceStandIn(0, "user@example.com", "secret", "TOKEN", "stubs/salesforce-data.xml");
        try {
            RsbConnectionSettings settings = new RsbConnectionSettings();
            settings.set("LoginURL", server.getLoginUrl());
            settings.set("User", "user@example.com");
            settings.set("Password", "secret");
            settings.set("SecurityToken", "TOKEN");
            Request input = new Request();
            input.set("query", args.length > 0 ? String.join(" ", args)
                    : "SELECT a.Name, a.Type, i.Name AS invoice, i.Amount__c FROM Account a LEFT JOIN Invoice__c i ON i.Account__c = a.Id ORDER BY a.Name");
            Context context = new Context(settings, input);
            new SoqlQueryExtractor().executeQuery(context);
            for (Request row : context.getRows()) {
                StringBuilder line = new StringBuilder();
                for (String name : row.names()) {
                    line.append(line.length() > 0 ? ", " : "").append(name).append('=').append(row.get(name));
                }
                System.out.println(line);
            }
        } finally {
            server.stop();
        }
    }
}
