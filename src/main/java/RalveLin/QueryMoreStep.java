package RalveLin;

/** The query step that reads on from the query locator its "querylocator" input holds. */
public class QueryMoreStep extends QueryStep
{
   @Override
   protected XmlElement first() throws ParseException2
   {
      return more(request.get("querylocator"));
   }
}
