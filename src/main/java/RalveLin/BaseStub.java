package RalveLin;

/**
 * Base of the stub classes.
 */
class BaseStub {
}
