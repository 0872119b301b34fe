/*
 * Stream step with a unit of 4 whose skip marks it done and returns offset plus count.
 */
package RalveLin;

class SkipDecoder extends StreamBase
{    
    public SkipDecoder()
    {
        this.unit = 4;
    }

    @Override
    protected int skip(byte[] input, int offset)
    {
        this.done = true;
        
        return offset + this.count;
    }
}
