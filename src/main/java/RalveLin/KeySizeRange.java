package RalveLin;

/**
 * Legal sizes in bits: min to max in steps of skip (skip 0: min only).
 */
public class KeySizeRange
{
    public final int min;
    public final int max;
    public final int skip;

    public KeySizeRange(int min, int max, int skip)
    {
        this.min = min;
        this.max = max;
        this.skip = skip;
    }

    public boolean contains(int bits)
    {
        return bits == min || (skip > 0 && bits >= min && bits <= max && (bits - min) % skip == 0);
    }
}
