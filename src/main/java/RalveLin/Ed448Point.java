package RalveLin;

/**
 * A point of the Ed448 curve.
 */
public class Ed448Point extends BigIntHolder {
}
