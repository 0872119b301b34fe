package RalveLin;

/** A bulk query kept in the state store under "bulkiterator": the job it runs. */
public class BulkIterator
{
   public BulkPage job;
}
