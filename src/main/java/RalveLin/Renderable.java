package RalveLin;

/** An operation whose results are shown under a name; null when it has no name of its own. */
public interface Renderable
{
    String getDefaultName();
}
