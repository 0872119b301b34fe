/*
 * Provides a formatter function that returns the remainder of the attribute value divided by its
 * single argument. describe() builds the metadata markup for the function, and evaluate() does the
 * arithmetic.
 */
package RalveLin;

public class ModulusFunction extends FunctionBase implements Function {
  @Override
  public String describe() {
    StringBuilder sb = new StringBuilder();

    sb.append("<rsb:info title='[rss:attr | ");
    sb.append(StringUtil.nameOf(this));
    sb.append("(value)]' desc='Returns the modulus of the numeric attribute value divided by the specified parameter value.'>");
    sb.append("<ns prefix=Math             name=http://www.formatters.example/formatters/math />");

    sb.append("<input name='value' desc='The number to divide the attribute value by.' required='true' />");

    sb.append("<output desc='The modulus of the attribute value divided by the specified parameter.'/>");
    sb.append("</rsb:info>");
    return sb.toString();
  }

  @Override
  public String evaluate(String value, String[] args) throws ParseException2 {
    // At least one argument is required, and any argument after the first is ignored.
    if (args.length < 1) {
      throw new ParseException2(StringUtil.nameOf(this), "You must set one parameter.");
    }

    // For example, value "7.5" with argument "2" gives 7.5 % 2 = 1.5. Java's double remainder
    // takes the sign of the dividend, so -7 % 2 gives -1, and a divisor of 0 gives NaN.
    double dValue = StringUtil.toDouble(value, 0.0);
    double modulus = StringUtil.toDouble(args[0], 1.0);

    return StringUtil.format(dValue % modulus);
  }
}
