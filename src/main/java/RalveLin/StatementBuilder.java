package RalveLin;

/** Builds the statement a row iterator reads from; iterators that read another iterator ignore it. */
class StatementBuilder {
}
