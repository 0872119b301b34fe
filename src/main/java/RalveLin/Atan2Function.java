/*
 * Provides a two-argument arc tangent function that returns null when either argument is null.
 */
package RalveLin;

public class Atan2Function extends FunctionBase2
{
	public Atan2Function()
	{
		super("ATN2", java.sql.Types.DOUBLE, 2, 2);
	}

	@Override
	public Object evaluate(EvaluationContext context, Object[] args) throws Exception
	{
		validateArguments(args);

		if ( isNull(args[0]) || isNull(args[1]))
			return null;

		// Math.atan2 takes y before x, so the first argument is y, and the angle is in radians
		// from -pi to pi.
		return toResult( Math.atan2( ValueConverter.toDouble( args[0], 0d ), ValueConverter.toDouble( args[1], 0d ) ) );
	}
}
