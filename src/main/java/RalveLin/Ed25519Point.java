package RalveLin;

/**
 * A point of the Ed25519 curve.
 */
public class Ed25519Point extends BigIntHolder {
}
