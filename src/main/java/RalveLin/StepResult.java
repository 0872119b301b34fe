package RalveLin;

import java.util.ArrayList;
import java.util.List;

/** One page of rows a step fetched, and the query locator of the next page (null on the last). */
public class StepResult
{
   private final List<Request> rows = new ArrayList<Request>();
   private String next;

   public List<Request> getRows()
   {
      return rows;
   }

   public String getNext()
   {
      return next;
   }

   public void setNext(String next)
   {
      this.next = next;
   }
}
