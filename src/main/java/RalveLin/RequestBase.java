package RalveLin;

/**
 * An operation made of one HTTP request. bindContext takes from the context the operation's input
 * item (params), the services registered under "services", the HTTP client the request goes
 * through (pipeline) and a request with the connection's settings; the subclass builds the
 * request, and process sends it and hands params, holding the reply as "response", to the handler.
 */
public abstract class RequestBase
{
    protected Context context;
    protected Request params;
    protected StateStore services;
    protected HttpClient pipeline;
    protected HttpRequest request;
    protected String baseUrl;
    protected String path;
    protected String method;

    public abstract void setUpContext(Context context) throws ParseException2;

    public abstract void initialize(Context context) throws ParseException2;

    public abstract void execute() throws ParseException2;

    public abstract void buildRequest() throws ParseException2;

    public abstract void handleRequest(Request request) throws ParseException2;

    protected void bindContext(Context context)
    {
        this.context = context;
        this.params = context.getRequest();
        this.services = (StateStore)context.getStateStore("services");
        this.pipeline = new HttpClient();
        this.request = new HttpRequest(context.getConfig());
    }

    protected void process(HttpClient pipeline, Request params, RequestBase handler, HttpRequest request) throws ParseException2
    {
        HttpExchange exchange = new HttpExchange(request, false);
        try
        {
            params.set("response", pipeline.send(exchange));
        }
        finally
        {
            exchange.close();
        }
        handler.handleRequest(params);
    }
}
