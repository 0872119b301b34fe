package RalveLin;

/**
 * The headers of a frame.
 */
class HeaderList {
}
