package RalveLin;

/**
 * Base of the key stores: the owner object handed in and the shared empty byte array.
 */
public abstract class AbstractKeyStore {
  public static final byte[] EMPTY = new byte[0];

  protected Object owner;

  protected AbstractKeyStore(final Object owner) {
    this.owner = owner;
  }
}
