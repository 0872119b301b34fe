package RalveLin;

/** Base of the socket factories. */
public abstract class SocketFactoryBase {
}
