package RalveLin;

/** A connection: the options it was opened with and the session they sign in to. */
public class Connection extends ConnectionOptions {
}
