/*
 * Checks EcSignatureEngine's signing, verification and key agreement against the JDK's Signature
 * and KeyAgreement. It reuses CurveKeyPairTest's helpers to turn CurveKeyPair keys into JDK keys.
 * Each engine is built by engine(), which hands it a key pair through setKeyParams, and set()
 * writes private engine fields by reflection. ECDSA is checked on curve ids 0-2 in raw and DER
 * form, and EdDSA on ids 3-4 in pure, context and prehashed forms. Shared secrets are checked on
 * ids 0-2 and 5-6, along with the errors for missing keys, bad lengths and null input.
 */
package RalveLin;

import static RalveLin.CurveKeyPairTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.spec.*;
import javax.crypto.KeyAgreement;
import org.junit.jupiter.api.Test;

class EcSignatureEngineTest {
    /**
     * Two fixed messages: a signature over MSG must fail against OTHER.
     */
    static final byte[] MSG = "a message to sign".getBytes(StandardCharsets.UTF_8);
    static final byte[] OTHER = "another message".getBytes(StandardCharsets.UTF_8);

    static EcSignatureEngine engine(CurveKeyPair key) throws Exception {
        EcSignatureEngine e = new EcSignatureEngine();
        e.setKeyParams(key);
        return e;
    }

    /**
     * Works by reflection on EcSignatureEngine's declared fields, so a renamed field makes every
     * caller throw NoSuchFieldException.
     */
    static void set(Object target, String field, Object value) throws Exception {
        java.lang.reflect.Field f = EcSignatureEngine.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * The JDK algorithm name picks both the hash and the signature format that is verified.
     */
    static boolean jdkVerify(String alg, PublicKey pub, byte[] msg, byte[] sig) throws Exception {
        Signature s = Signature.getInstance(alg);
        s.initVerify(pub);
        s.update(msg);
        return s.verify(sig);
    }

    @Test
    void ecdsaSignaturesVerifyBothWaysWithTheJdk() throws Exception {
        for (int id = 0; id <= 2; id++) {
            CurveKeyPair key = CurveKeyPair.generate(id);
            EcSignatureEngine e = engine(key);
            PublicKey pub = ecPublic(key);
            byte[] raw = e.sign(MSG);
            // The default output is raw r||s, each half padded to the key length: 64 bytes for
            // P-256, the layout the JDK reads as P1363 format.
            assertEquals(2 * key.getKeyLength(), raw.length);
            assertTrue(jdkVerify("SHA256withECDSAinP1363Format", pub, MSG, raw));
            assertTrue(e.verify(MSG, raw));
            // Mode 1 switches sign to DER output, the JDK's plain SHA256withECDSA format.
            // toRawSignature turns DER back into r||s and returns an already raw signature as the
            // same array.
            e.setSignatureMode(1);
            byte[] der = e.sign(MSG);
            assertTrue(jdkVerify("SHA256withECDSA", pub, MSG, der));
            assertTrue(jdkVerify("SHA256withECDSAinP1363Format", pub, MSG, EcSignatureEngine.toRawSignature(der, id)));
            assertSame(raw, EcSignatureEngine.toRawSignature(raw, id));

            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(ecPrivate(key));
            s.update(MSG);
            byte[] jdkSig = s.sign();
            // Still in mode 1, verify accepts a DER signature made by the JDK and rejects it for
            // another message.
            assertTrue(e.verify(MSG, jdkSig));
            assertFalse(e.verify(OTHER, jdkSig));
            // Flipping the last bit of s must break the raw signature.
            raw[raw.length - 1] ^= 1;
            assertFalse(e.verify(MSG, raw));
        }
    }

    @Test
    void ecdsaTruncatesLongHashesAndUsesShortOnesWhole() throws Exception {
        byte[] sha512 = MessageDigest.getInstance("SHA-512").digest(MSG);
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(MSG);
        CurveKeyPair p256 = CurveKeyPair.generate(0), p521 = CurveKeyPair.generate(2);
        EcSignatureEngine e256 = engine(p256), e521 = engine(p521);
        // signHash takes the hash as given. A 64-byte SHA-512 hash on P-256 is cut to its leftmost
        // 256 bits, as the JDK does, while a 32-byte hash on P-521 is used whole.
        assertTrue(jdkVerify("SHA512withECDSAinP1363Format", ecPublic(p256), MSG, e256.signHash(sha512)));
        assertTrue(jdkVerify("SHA256withECDSAinP1363Format", ecPublic(p521), MSG, e521.signHash(sha256)));
        assertTrue(e256.verifyHash(sha512, e256.signHash(sha512)));
        // A signature over one hash does not verify against a different hash.
        assertFalse(e256.verifyHash(sha256, e256.signHash(sha512)));
        // Under the legacy mode (nothing sets it, hence reflection) mode 1 reduces the hash modulo the order.
        set(e256, "legacyEncoding", true);
        e256.setSignatureMode(1);
        // The expected input is the SHA-512 hash read as a number mod the P-256 order and fitted
        // to 32 bytes. NONEwithECDSA signs these bytes without hashing them again.
        byte[] reduced = CurveKeyPair.fitToLength(new BigInteger(1, sha512).mod(ecSpec(0).getOrder()).toByteArray(), 32);
        assertTrue(jdkVerify("NONEwithECDSA", ecPublic(p256), reduced, e256.signHash(sha512)));
    }

    @Test
    void ecdsaKeyAndArgumentErrors() throws Exception {
        CurveKeyPair key = CurveKeyPair.generate(0);
        EcSignatureEngine e = engine(key);
        // A null hash or a null signature is a NullParameterException.
        assertThrows(NullParameterException.class, () -> e.signHash(null));
        assertThrows(NullParameterException.class, () -> e.verifyHash(new byte[32], null));
        CurveKeyPair pub = new CurveKeyPair();
        pub.copyFrom(key, false);
        EcSignatureEngine publicOnly = engine(pub);
        // A public-only key can verify but cannot sign.
        assertThrows(CryptoKeyException.class, () -> publicOnly.signHash(new byte[32]));
        assertTrue(publicOnly.verify(MSG, e.sign(MSG)));
        CurveKeyPair priv = new CurveKeyPair();
        priv.copyFrom(key, true);
        priv.publicX = null;
        // A private key without its public point cannot sign either.
        assertThrows(CryptoKeyException.class, () -> engine(priv).signHash(new byte[32]));
        // An empty key pair is rejected by setKeyParams itself.
        assertThrows(CryptoKeyException.class, () -> e.setKeyParams(new CurveKeyPair()));
        // copyKeyParams(true) gives back the private scalar that was set.
        assertArrayEquals(key.privateScalar, e.copyKeyParams(true).privateScalar);
    }

    @Test
    void copyKeyParamsGeneratesAKeyWhenNoneIsSet() throws Exception {
        EcSignatureEngine e = new EcSignatureEngine();
        e.setCurveId(4);
        // With only a curve id set, copyKeyParams generates a pair. Both copies carry the same
        // public key, so the second call reuses the pair rather than generating another.
        CurveKeyPair withPrivate = e.copyKeyParams(true), publicOnly = e.copyKeyParams(false);
        assertTrue(withPrivate.isValid(true));
        assertArrayEquals(withPrivate.publicKey, publicOnly.publicKey);
        assertNull(publicOnly.privateKey);
    }

    @Test
    void eddsaSignaturesEqualTheJdksInEveryForm() throws Exception {
        byte[] ctx = "context".getBytes(StandardCharsets.UTF_8);
        for (int id = 3; id <= 4; id++) {
            CurveKeyPair key = CurveKeyPair.generate(id);
            KeyPair jdk = jdkPair(key);
            for (int form = 0; form < 3; form++) {
                EcSignatureEngine e = engine(key);
                // Form 0 is pure EdDSA with an empty context, form 1 adds a context, and form 2 is
                // the prehashed variant with that context. The JDK's EdDSAParameterSpec is set to
                // match each form.
                byte[] context = form == 0 ? new byte[0] : ctx;
                set(e, "contextData", context);
                set(e, "preHashed", form == 2);
                Signature s = Signature.getInstance(JDK_NAMES[id]);
                s.initSign(jdk.getPrivate());
                s.setParameter(form == 0 ? new EdDSAParameterSpec(false) : new EdDSAParameterSpec(form == 2, context));
                s.update(MSG);
                // EdDSA is deterministic, so the engine's signature must equal the JDK's byte for
                // byte.
                byte[] expected = s.sign();
                byte[] input = MSG;
                if (form == 2) {
                    // The prehash is SHA-512 for Ed25519 and a 512-bit SHAKE output for Ed448, 64
                    // bytes either way.
                    if (id == 3) {
                        input = MessageDigest.getInstance("SHA-512").digest(MSG);
                    } else {
                        ShakeDigest shake = new ShakeDigest();
                        shake.setOutputBits(512);
                        input = shake.computeHash(MSG, 0, MSG.length);
                    }
                    assertArrayEquals(expected, e.signHash(input));
                    assertTrue(e.verifyHash(input, expected));
                    // In prehashed form, a 32-byte hash has the wrong length and is refused with
                    // CryptoKeyException.
                    assertThrows(CryptoKeyException.class, () -> e.signHash(new byte[32]));
                } else {
                    assertArrayEquals(expected, e.sign(MSG), JDK_NAMES[id] + " form " + form);
                    assertTrue(e.verify(MSG, expected));
                    // Outside prehashed form, signHash refuses its input with
                    // CryptoRuntimeException.
                    assertThrows(CryptoRuntimeException.class, () -> e.signHash(new byte[64]));
                }
                // verifyEddsa must reject a different message or hash, and then the signature with
                // one bit of R flipped.
                assertFalse(e.verifyEddsa(form == 2 ? new byte[64] : OTHER, expected));
                expected[1] ^= 1;
                assertFalse(e.verifyEddsa(input, expected));
            }
        }
    }

    @Test
    void eddsaLengthAndKeyErrors() throws Exception {
        CurveKeyPair ed25519 = CurveKeyPair.generate(3), ed448 = CurveKeyPair.generate(4);
        EcSignatureEngine e = engine(ed25519), e448 = engine(ed448);
        // An Ed25519 signature is 64 bytes, so a 63-byte one is rejected without throwing.
        assertFalse(e.verify(MSG, new byte[63]));
        byte[] sig448 = e448.sign(MSG);
        // The last byte of a 114-byte Ed448 signature is always zero, so setting it to 1 makes the
        // signature invalid.
        sig448[113] = 1;
        assertFalse(e448.verify(MSG, sig448));
        byte[] sig = e.sign(MSG);
        // Setting the top bit of the last byte puts S at or above 2^255, beyond the group order,
        // so verification fails.
        sig[63] |= (byte) 0x80;
        assertFalse(e.verify(MSG, sig));
        CurveKeyPair public448 = new CurveKeyPair();
        public448.copyFrom(ed448, false);
        // An Ed448 key without its private part cannot sign.
        assertThrows(CryptoKeyException.class, () -> engine(public448).sign(MSG));
        set(e, "contextData", new byte[256]);
        // A 256-byte context is over the 255-byte limit EdDSA allows.
        assertThrows(CryptoKeyException.class, () -> e.sign(MSG));
        // An Ed25519 key under the Ed448 id: 32-byte keys where 57 are needed.
        e.setCurveId(4);
        assertThrows(CryptoKeyException.class, () -> e.sign(MSG));
        // Verification under the mismatched id returns false rather than throwing.
        assertFalse(e.verify(MSG, new byte[114]));
    }

    @Test
    void sharedSecretsEqualTheJdksKeyAgreement() throws Exception {
        // Ids 3 and 4 are signing-only curves and are skipped. Ids 0-2 are compared with ECDH and
        // 5-6 with XDH.
        for (int id : new int[] { 0, 1, 2, 5, 6 }) {
            CurveKeyPair mine = CurveKeyPair.generate(id), peer = CurveKeyPair.generate(id);
            PrivateKey myJdkKey;
            PublicKey peerJdkKey;
            KeyAgreement ka;
            byte[] secret;
            // Prime curves pass the private scalar to deriveSharedSecret, and X curves pass the
            // raw private key.
            if (id <= 2) {
                ka = KeyAgreement.getInstance("ECDH");
                myJdkKey = ecPrivate(mine);
                peerJdkKey = ecPublic(peer);
                secret = mine.privateScalar;
            } else {
                ka = KeyAgreement.getInstance("XDH");
                myJdkKey = jdkPair(mine).getPrivate();
                peerJdkKey = jdkPair(peer).getPublic();
                secret = mine.privateKey;
            }
            ka.init(myJdkKey);
            ka.doPhase(peerJdkKey, true);
            byte[] expected = ka.generateSecret();
            // The P curves' secret comes back in whole 32-bit words, without leading zero words
            // (a P-521 secret below 2^512 in 64 bytes): compare it fitted to the JDK's length.
            assertArrayEquals(expected, CurveKeyPair.fitToLength(EcSignatureEngine.deriveSharedSecret(secret, peer, true), expected.length), JDK_NAMES[id]);
        }
        // Validated over a curve with cofactor 2, the scalar is doubled: the JDK's secret for 2d.
        CurveKeyPair mine = CurveKeyPair.generate(0), peer = CurveKeyPair.generate(0);
        peer.getParameters().cofactor = 2;
        // Shifting left one bit gives 2d, and reducing it mod the order keeps it a private scalar
        // the JDK accepts.
        BigInteger doubled = new BigInteger(1, mine.privateScalar).shiftLeft(1).mod(ecSpec(0).getOrder());
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(doubled, ecSpec(0))));
        ka.doPhase(ecPublic(peer), true);
        byte[] expected = ka.generateSecret();
        assertArrayEquals(expected, CurveKeyPair.fitToLength(EcSignatureEngine.deriveSharedSecret(mine.privateScalar, peer, true), expected.length));
    }
}
