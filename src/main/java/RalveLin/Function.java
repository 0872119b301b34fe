package RalveLin;

/** A formatter applied to an attribute value. */
public interface Function {
    String describe();

    String evaluate(String value, String[] args) throws ParseException2;
}
