package RalveLin;

/**
 * SHAKE256 under the name the key code uses; see {@link ShakeDigest}.
 */
public class Shake256Digest extends ShakeDigest {
}
