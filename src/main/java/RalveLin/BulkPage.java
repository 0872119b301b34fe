package RalveLin;

import java.util.ArrayList;
import java.util.List;

/**
 * A bulk query's progress, kept in the state store between calls: the job, the ids of batches
 * still to check, the result URLs still to read and how many completed batches were handled.
 */
public class BulkPage
{
   public String name;
   public String jobId;
   public List<String> pendingBatchIds = new ArrayList<String>();
   public List<String> resultUrls = new ArrayList<String>();
   public int processedCount = 0;

   /** True while batches are left to check or results to read. */
   public boolean isRunning()
   {
      return this.pendingBatchIds.size() > 0 || this.resultUrls.size() > 0;
   }
}
