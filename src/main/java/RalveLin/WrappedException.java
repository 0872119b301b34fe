package RalveLin;

/** Carries any error as the library's ParseException2, keeping its code when it has one. */
public class WrappedException extends ParseException2
{
   public WrappedException(Exception e)
   {
      super(e instanceof ParseException2 ? ((ParseException2)e).getCode() : e.getClass().getSimpleName(), 
         StringUtil.describe(e), e);
   }
}
