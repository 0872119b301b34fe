package RalveLin;

/** The service a paged request takes from its context's services to hand out its pages. */
public interface PageProvider
{
}
