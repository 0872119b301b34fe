/*
 * A ByteArrayOutputStream whose append methods return itself for chaining.
 */
package RalveLin;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte array.
 */
public class ByteBuilder extends ByteArrayOutputStream {
    public ByteBuilder append(byte b) {
        write(b);
        return this;
    }

    public ByteBuilder append(byte[] data) {
        writeBytes(data);
        return this;
    }

    public int length() {
        // count is the number of bytes written so far.
        return count;
    }
}
