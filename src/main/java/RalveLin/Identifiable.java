package RalveLin;

/** Marks an operation of the library, run against a Context. */
public interface Identifiable {
}
