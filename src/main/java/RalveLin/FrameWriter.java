/*
 * Declares a frame writer. Headers go through writeHeaders and flushHeaders, the body through
 * write or writeText, and completion through setFinished, finish and close. Only the header, flush
 * and finish methods can throw FrameException.
 */
package RalveLin;

import java.io.IOException;

interface FrameWriter {
    public void setTimeout(int timeout);

    public void setFinished(boolean finished) throws IOException;

    public void writeHeaders(HeaderList headers) throws IOException, FrameException;

    public void flushHeaders() throws FrameException, IOException;

    public void setCompressed(boolean compressed);

    public void write(byte[] buffer, int offset, int length) throws IOException;

    public void finish() throws FrameException, IOException;

    public void close() throws IOException;

    void writeText(String text);

    public void setLength(long length);
}
