package RalveLin;

/**
 * A decoder step over a byte stream. It works in units of unit bytes; count is the number of bytes
 * the step covers and done tells that it has finished.
 */
abstract class StreamBase
{
    protected int unit = 1;
    protected int count;
    protected boolean done;

    /**
     * Runs the step on input from offset and returns the offset after what it took; a finished
     * step takes nothing.
     */
    public int decode(byte[] input, int offset)
    {
        return this.done ? offset : skip(input, offset);
    }

    protected abstract int skip(byte[] input, int offset);
}
