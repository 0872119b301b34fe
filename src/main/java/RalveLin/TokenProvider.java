package RalveLin;

/** Signs in for a connection and gives the token it got. */
public interface TokenProvider {

    String getToken(Context connection) throws ParseException2;
}
