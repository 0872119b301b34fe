package RalveLin;

/**
 * A key of a PropertyBag. Keys compare by identity, so each one is a constant of its own.
 */
public final class PropertyKey {
}
