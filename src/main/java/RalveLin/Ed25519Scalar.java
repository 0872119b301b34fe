package RalveLin;

/**
 * The Ed25519 point that signature verification computes from S and h.
 */
public class Ed25519Scalar extends Ed25519Point {
}
