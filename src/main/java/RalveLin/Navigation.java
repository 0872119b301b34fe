package RalveLin;

/**
 * Where the query steps of this thread stand: the query locator the next page is read from, or
 * null to run the query anew.
 */
public class Navigation
{
   private static final ThreadLocal<String> location = new ThreadLocal<String>();
   private static final ThreadLocal<Boolean> once = new ThreadLocal<Boolean>();

   /** Moves to the location; with readOnce the next read of it moves back to no location. */
   public static void navigate(String location, boolean readOnce)
   {
      Navigation.location.set(location);
      once.set(readOnce);
   }

   public static String current()
   {
      String current = location.get();
      if (Boolean.TRUE.equals(once.get())) location.remove();
      return current;
   }
}
