package RalveLin;

/** A part of a parsed SQL statement that rewrite visitors are handed. */
abstract class Node {
}
