package RalveLin;

/**
 * An Ed448 point prepared for addition by CurveOps.precompute448.
 */
public class ScalarField extends BigIntHolder {
}
