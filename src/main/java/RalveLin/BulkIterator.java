package RalveLin;

/** A bulk query kept in the state store under "bulkiterator": the job it runs and the inputs it started with. */
public class BulkIterator
{
   public BulkPage job;
   public Request options;
}
