package RalveLin;

/** An operation whose results may be kept under a key; null means they are not kept. */
public interface Cacheable {
    default String getCacheKey() {
        return null;
    }
}
