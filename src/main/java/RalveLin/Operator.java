/*
 * The operators an expression can apply: concatenation, four arithmetic operations, modulus and
 * bitwise AND.
 */
package RalveLin;

public enum Operator {
    CONCAT, PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS, BitwiseAND
}
