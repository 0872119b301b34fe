package RalveLin;

import org.w3c.dom.Element;

/** The query step that reads on from the query locator its "querylocator" input holds. */
public class QueryMoreStep extends QueryStep
{
   @Override
   protected Element first() throws ParseException2
   {
      return more(request.get("querylocator"));
   }
}
