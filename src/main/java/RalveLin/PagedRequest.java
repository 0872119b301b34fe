/*
 * Base for requests driven by a context: setUpContext runs initialize and then execute. initialize
 * binds the context, sets path and method, and caches the next-page key and the PageProvider
 * service. execute has the subclass build the request, stamps the request with base URL, path and
 * method, and sends it through the pipeline along with this object. Each handled request bumps
 * callCount, then runs beforeRequest, prepare and finish in that order.
 */
package RalveLin;

public abstract class PagedRequest extends RequestBase implements Renderable, Identifiable, Cacheable 
{
    protected int callCount = 0;
    protected String pageKey;
    protected int pageSize;
    protected PageProvider pageProvider;
    
    @Override
    public void setUpContext(Context context) throws ParseException2
    {
        initialize(context);
        execute();
    }
    
    @Override
    public void initialize(Context context) throws ParseException2
    {
        bindContext(context);
        
        this.path = "/";
        this.method = "get";
        
        this.pageKey = params.getString("rows@next");
        // The provider is held in a field; finish clears the services after each handled request.
        this.pageProvider = (PageProvider)services.getService("PageProvider");
    }
    
    @Override
    public void execute() throws ParseException2
    {
        // buildRequest runs first because the lines after it use this.request.
        buildRequest();
        
        this.request.setBaseUrl(baseUrl);
        this.request.setPath(path);
        this.request.setMethod(method);
                
        this.process(pipeline, params, this, this.request);
    }
    
    @Override
    public abstract void buildRequest() throws ParseException2;
    
    @Override
    public String getDefaultName()
    {
        return null;
    }
    
    @Override
    public void handleRequest(Request request) throws ParseException2
    {
        this.callCount++;
        
        beforeRequest(request);
        prepare(request);
        finish(request);
    }
    
    public void prepare(Request request) throws ParseException2
    {
        
    }
    
    public void beforeRequest(Request request) throws ParseException2
    {
        
    }
    
    public void finish(Request request) throws ParseException2
    {
        this.services.clear();
    }
}
