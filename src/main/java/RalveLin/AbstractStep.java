package RalveLin;

/**
 * A step that fetches one result, then processes it; cleanup runs whatever happened. The step
 * works in its context with the request's inputs.
 */
public abstract class AbstractStep
{
   protected Context context;
   protected Request request;

   protected AbstractStep() {}

   /** The request null takes the context's own request. */
   protected AbstractStep(Context context, Request request)
   {
      init(context, request);
   }

   public AbstractStep init(Context context, Request request)
   {
      this.context = context;
      this.request = request != null ? request : context.getRequest();
      return this;
   }

   public StepResult run() throws Exception
   {
      try {
         return process(fetch());
      }
      finally {
         cleanup();
      }
   }

   protected abstract StepResult fetch() throws Exception;

   protected abstract StepResult process(StepResult result) throws Exception;

   protected abstract void cleanup() throws Exception;
}
