/*
 * Checks CurveKeyPair against the JDK's own curve code for seven curve ids. Ids 0-2 are the prime
 * curves, with X/Y public points and a private scalar; 3-4 are the Edwards signing curves and 5-6
 * the Montgomery agreement curves, whose keys are single byte strings. The helpers turn a
 * CurveKeyPair into JDK keys: ecSpec, ecPublic and ecPrivate for ids 0-2, and jdkPair for the
 * rest. The tests compare generated and derived public keys and cover validation, point encoding,
 * the id/OID/length tables, copying and the fitToLength padding rule.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.*;
import java.security.spec.*;
import java.util.Arrays;
import javax.crypto.KeyAgreement;
import org.junit.jupiter.api.Test;

class CurveKeyPairTest {
    /**
     * Indexed by curve id, so the order of the names must match CurveKeyPair's ids.
     * EcSignatureEngineTest imports this table too.
     */
    static final String[] JDK_NAMES = { "secp256r1", "secp384r1", "secp521r1", "Ed25519", "Ed448", "X25519", "X448" };

    /**
     * Builds the JDK's domain parameters (order, generator, cofactor) for curve ids 0-2 from their
     * standard names.
     */
    static ECParameterSpec ecSpec(int curveId) throws Exception {
        AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
        p.init(new ECGenParameterSpec(JDK_NAMES[curveId]));
        return p.getParameterSpec(ECParameterSpec.class);
    }

    static PublicKey ecPublic(CurveKeyPair k) throws Exception {
        // BigInteger with signum 1 reads the big-endian bytes as unsigned, so a leading byte of
        // 0x80 or more does not make the coordinate negative.
        ECPoint w = new ECPoint(new BigInteger(1, k.publicX), new BigInteger(1, k.publicY));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, ecSpec(k.curveId)));
    }

    static PrivateKey ecPrivate(CurveKeyPair k) throws Exception {
        return KeyFactory.getInstance("EC").generatePrivate(
                new ECPrivateKeySpec(new BigInteger(1, k.privateScalar), ecSpec(k.curveId)));
    }

    /** The JDK's key pair for an Ed or X private key: its generator is fed the key as its randomness. */
    static KeyPair jdkPair(CurveKeyPair k) throws Exception {
        String name = JDK_NAMES[k.curveId];
        KeyPairGenerator g = KeyPairGenerator.getInstance(name);
        g.initialize(new NamedParameterSpec(name), new SecureRandom() {
            @Override
            public void nextBytes(byte[] b) {
                // Copying the first b.length bytes makes the generator's private key equal
                // k.privateKey, so the public key it derives is the one to compare against.
                System.arraycopy(k.privateKey, 0, b, 0, b.length);
            }
        });
        return g.generateKeyPair();
    }

    /**
     * Returns the last n bytes. The JDK's X.509 encoding ends with the raw public key, so this
     * strips the header.
     */
    static byte[] tail(byte[] data, int n) {
        return Arrays.copyOfRange(data, data.length - n, data.length);
    }

    @Test
    void generatedAndDerivedPublicKeysEqualTheJdks() throws Exception {
        for (int id = 0; id <= 6; id++) {
            CurveKeyPair key = CurveKeyPair.generate(id);
            assertTrue(key.isValid(true), JDK_NAMES[id]);
            CurveKeyPair derived = new CurveKeyPair();
            derived.copyFrom(key, true);
            // Clearing every public form forces derivePublicKey to rebuild the key from the
            // private part alone.
            derived.publicKey = derived.publicX = derived.publicY = null;
            derived.derivePublicKey();
            if (id <= 2) {
                // Coordinates are padded to the full key length, e.g. 32 bytes for id 0, even when
                // the number itself is smaller.
                assertEquals(CurveKeyPair.keyLengthFor(id), key.publicX.length);
                assertArrayEquals(key.publicX, derived.publicX);
                assertArrayEquals(key.publicY, derived.publicY);
                // ECDH of the private scalar with the generator gives the x of the public point.
                KeyAgreement ka = KeyAgreement.getInstance("ECDH");
                ka.init(ecPrivate(key));
                ECParameterSpec spec = ecSpec(id);
                ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(spec.getGenerator(), spec)), true);
                assertArrayEquals(key.publicX, ka.generateSecret(), JDK_NAMES[id]);
            } else {
                assertArrayEquals(key.publicKey, derived.publicKey);
                // For ids 3-6, the JDK pair made from the same private key must have the same raw
                // public key.
                assertArrayEquals(tail(jdkPair(key).getPublic().getEncoded(), key.getKeyLength()), key.publicKey, JDK_NAMES[id]);
            }
        }
    }

    @Test
    void isValidChecksPresenceOrTheFullKey() throws Exception {
        for (int id : new int[] { 0, 3, 6 }) {
            CurveKeyPair key = CurveKeyPair.generate(id);
            // One bit of the public key is flipped. isValid(false) still passes because it only
            // checks that the parts are present, while isValid(true) checks the full key and
            // fails.
            if (id == 0) key.publicX[5] ^= 1; else key.publicKey[5] ^= 1;
            assertTrue(key.isValid(false));
            assertFalse(key.isValid(true));
            // With no public key left, full validation has nothing to compare and passes on the
            // private key alone.
            key.publicKey = key.publicX = null;
            assertTrue(key.isValid(true));
        }
        CurveKeyPair p256 = CurveKeyPair.generate(0);
        p256.privateScalar = null;
        assertTrue(p256.isValid(true));
        // A private scalar equal to the group order is outside 1..n-1 and is rejected.
        p256.privateScalar = ecSpec(0).getOrder().toByteArray();
        assertFalse(p256.isValid(true));
        CurveKeyPair ed448 = CurveKeyPair.generate(4);
        // Ed448 private keys are 57 bytes; one cut to 56 fails even the presence check.
        ed448.privateKey = Arrays.copyOf(ed448.privateKey, 56);
        assertFalse(ed448.isValid(false));
        // An empty pair fails, and so does a pair whose curve id is unknown.
        assertFalse(new CurveKeyPair().isValid(false));
        CurveKeyPair unknown = CurveKeyPair.generate(1);
        unknown.curveId = -1;
        assertFalse(unknown.isValid(false));
    }

    @Test
    void pointsEncodeAsTheJdkDoesAndDecodeBack() throws Exception {
        for (int id = 0; id <= 2; id++) {
            CurveKeyPair key = CurveKeyPair.generate(id);
            int n = key.getKeyLength();
            byte[] full = key.encodePoint(false);
            // The uncompressed form is 0x04 followed by X and Y: 2n+1 bytes, 65 for P-256. It must
            // match the tail of the JDK's encoding.
            assertArrayEquals(tail(ecPublic(key).getEncoded(), 2 * n + 1), full);
            byte[] compressed = key.encodePoint(true);
            assertEquals(n + 1, compressed.length);
            // The compressed form is n+1 bytes. Its first byte is 2 for even Y and 3 for odd Y,
            // taken from the low bit of Y's last byte.
            assertEquals(2 + (key.publicY[n - 1] & 1), compressed[0]);
            for (byte[] enc : new byte[][] { full, compressed }) {
                CurveKeyPair back = new CurveKeyPair();
                back.curveId = id;
                // curveId is set before decoding, which supplies the coordinate length. Both forms
                // must decode to the same X and Y.
                back.decodePoint(enc);
                assertArrayEquals(key.publicX, back.publicX);
                assertArrayEquals(key.publicY, back.publicY);
            }
            // An X padded with an extra leading zero to n+1 bytes still encodes the same, and
            // afterwards publicX is back to n bytes.
            key.publicX = CurveKeyPair.fitToLength(key.publicX, n + 1);
            assertArrayEquals(full, key.encodePoint(false));
            assertEquals(n, key.publicX.length);
        }
        CurveKeyPair key = CurveKeyPair.generate(0);
        byte[] x = key.publicX;
        // Three bytes are too short for any point. The call throws and leaves the existing publicX
        // array in place.
        assertThrows(CryptoRuntimeException.class, () -> key.decodePoint(new byte[] { 4, 1, 2 }));
        assertSame(x, key.publicX);
    }

    @Test
    void curveIdsOidsAndKeyLengths() {
        // Key lengths in bytes per id. 66 for P-521 is 521 bits rounded up, and Ed448's 57 is one
        // more than X448's 56.
        int[] lengths = { 32, 48, 66, 32, 57, 32, 56 };
        for (int id = 0; id <= 6; id++) {
            CurveKeyPair key = new CurveKeyPair();
            // Going from id to OID and back through setCurveOid must land on the same id.
            key.setCurveOid(CurveKeyPair.curveOidFromId(id));
            assertEquals(id, key.curveId);
            assertEquals(lengths[id], key.getKeyLength());
        }
        assertEquals("1.3.101.112", CurveKeyPair.curveOidFromId(3));
        // Unknown input gives -1 or an empty string rather than throwing.
        assertEquals(-1, CurveKeyPair.curveIdFromOid("1.2.3"));
        assertEquals("", CurveKeyPair.curveOidFromId(9));
        assertEquals(-1, CurveKeyPair.keyLengthFor(-1));
    }

    @Test
    void copyFromWithAndWithoutPrivateParts() throws Exception {
        CurveKeyPair ed = CurveKeyPair.generate(3), copy = new CurveKeyPair();
        copy.copyFrom(ed, true);
        assertArrayEquals(ed.privateKey, copy.privateKey);
        // copyFrom clones the private bytes rather than sharing the array.
        assertNotSame(ed.privateKey, copy.privateKey);
        // Copying without private parts also clears the private key left over from the previous
        // copy.
        copy.copyFrom(ed, false);
        assertNull(copy.privateKey);
        assertTrue(copy.hasPublicKey());
        CurveKeyPair p = CurveKeyPair.generate(2);
        // Copying a prime-curve key fills X and Y and clears the single-string publicKey left from
        // the Ed copy.
        copy.copyFrom(p, false);
        assertFalse(copy.hasPrivateKey());
        assertArrayEquals(p.publicY, copy.publicY);
        assertNull(copy.publicKey);
    }

    @Test
    void fitToLengthPadsAndStripsLeadingZeros() {
        // Short input is left-padded with zeros, and only leading zero bytes are dropped from long
        // input. A value that needs more bytes, such as 1,0,7 for length 2, comes back longer than
        // asked. Null gives null.
        assertArrayEquals(new byte[] { 0, 0, 7 }, CurveKeyPair.fitToLength(new byte[] { 7 }, 3));
        assertArrayEquals(new byte[] { 0, 7 }, CurveKeyPair.fitToLength(new byte[] { 0, 0, 0, 7 }, 2));
        assertArrayEquals(new byte[] { 1, 0, 7 }, CurveKeyPair.fitToLength(new byte[] { 0, 1, 0, 7 }, 2));
        assertNull(CurveKeyPair.fitToLength(null, 2));
    }
}
