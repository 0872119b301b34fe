package RalveLin;

/**
 * A frame that cannot be written.
 */
class FrameException extends Exception {
}
