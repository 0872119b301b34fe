/*
 * Checks that a KeyStore holding one algorithm's raw key fields, chosen by its numeric mode,
 * reports through hasData whether the current mode's key data is enough for a private-key export.
 * It also checks that exports compute the dependent values and that missing or mismatched data
 * raises a CryptoException with a numeric code. Each test sets the public data fields directly,
 * then calls hasData and the export methods in turn; reset then clears the name and the mode.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import org.junit.jupiter.api.Test;

class KeyStoreTest {
    /**
     * The signum of 1 reads the bytes as unsigned, so the leading zero that toByteArray adds to a
     * value whose top bit is set does not change the number.
     */
    static BigInteger big(byte[] b) { return new BigInteger(1, b); }
    static byte[] bytes(BigInteger v) { return v.toByteArray(); }

    /**
     * Runs the export, requires it to throw CryptoException, and returns that exception's code for
     * comparison.
     */
    static int code(Runnable r) { return assertThrows(CryptoException.class, r::run).getCode(); }

    @Test
    void rsaCrtValuesAreCompletedFromDpq() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
        KeyStore ks = new KeyStore();
        // The test pairs mode 1 with the RSA fields, mode 2 with DSA, mode 3 with EC and mode 4
        // with the Ed fields.
        ks.mode = 1;
        ks.rsaData.modulus = bytes(k.getModulus());
        ks.rsaData.publicExponent = bytes(k.getPublicExponent());
        assertFalse(ks.hasData());
        // Modulus and public exponent alone are enough for the public export but not for the
        // private one, which fails with code 288.
        assertEquals(288, code(ks::exportRsaPrivateKey));
        assertEquals(k.getModulus(), big(ks.exportRsaPublicKey().modulus));
        ks.rsaData.privateExponent = bytes(k.getPrivateExponent());
        ks.rsaData.prime1 = bytes(k.getPrimeP());
        ks.rsaData.prime2 = bytes(k.getPrimeQ());
        assertTrue(ks.hasData());
        RsaKeyData r = ks.exportRsaPrivateKey();
        // Only d, p and q were supplied, so d mod (p-1), d mod (q-1) and the coefficient q^-1 mod
        // p must be computed during the export to match the JCA key's CRT values.
        assertEquals(k.getPrimeExponentP(), big(r.exponent1));
        assertEquals(k.getPrimeExponentQ(), big(r.exponent2));
        assertEquals(k.getCrtCoefficient(), big(r.coefficient));
        assertEquals(k.getPublicExponent(), big(r.publicExponent));
        // In RSA mode, exports for any other algorithm fail with the same code 288, even though
        // their data objects exist.
        assertEquals(288, code(ks::exportDsaPublicKey));
        assertEquals(288, code(ks::exportEcPublicKey));
        assertEquals(288, code(ks::exportEdPrivateKey));
    }

    @Test
    void dsaPublicValueComesFromPrivate() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        var kp = g.generateKeyPair();
        DSAPrivateKey x = (DSAPrivateKey) kp.getPrivate();
        KeyStore ks = new KeyStore();
        ks.mode = 2;
        ks.dsaData.prime = bytes(x.getParams().getP());
        ks.dsaData.subprime = bytes(x.getParams().getQ());
        ks.dsaData.generator = bytes(x.getParams().getG());
        assertFalse(ks.hasData());
        // The public export without x fails with 280 rather than 288, and it succeeds once x is
        // set, matching y = g^x mod p from the generated key.
        assertEquals(280, code(ks::exportDsaPublicKey));
        assertEquals(288, code(ks::exportDsaPrivateKey));
        ks.dsaData.privateValue = bytes(x.getX());
        assertTrue(ks.hasData());
        BigInteger y = ((DSAPublicKey) kp.getPublic()).getY();
        assertEquals(y, big(ks.exportDsaPublicKey().publicValue));
        DsaKeyData d = ks.exportDsaPrivateKey();
        assertEquals(x.getX(), big(d.privateValue));
        assertEquals(y, big(d.publicValue));
        assertEquals(288, code(ks::exportRsaPublicKey));
    }

    @Test
    void ecAndEdExportsAndKeyName() {
        KeyStore ks = new KeyStore();
        assertFalse(ks.hasData());
        // A new store's key name reads back as the empty string, not null.
        assertEquals("", ks.getKeyName());
        ks.setKeyName("k1");
        assertEquals("k1", ks.getKeyName());
        ks.mode = 3;
        ks.ecData.curve = "P-256";
        ks.ecData.publicX = new byte[] {1};
        assertEquals(288, code(ks::exportEcPrivateKey));
        ks.ecData.privateValue = new byte[] {2};
        assertTrue(ks.hasData());
        EcKeyData e = ks.exportEcPrivateKey();
        assertEquals("P-256", e.curve);
        assertArrayEquals(new byte[] {2}, e.privateValue);
        // The public EC export leaves privateValue null even though the store holds one.
        assertNull(ks.exportEcPublicKey().privateValue);
        ks.mode = 4;
        // hasData follows the current mode: the EC data is still present, but in mode 4 it is the
        // Ed fields that are checked.
        assertFalse(ks.hasData());
        assertEquals(288, code(ks::exportEdPublicKey));
        ks.edData.publicKey = new byte[] {3};
        assertArrayEquals(new byte[] {3}, ks.exportEdPublicKey().publicKey);
        assertEquals(288, code(ks::exportEdPrivateKey));
        ks.edData.privateKey = new byte[] {4};
        assertTrue(ks.hasData());
        assertArrayEquals(new byte[] {4}, ks.exportEdPrivateKey().privateKey);
        // After reset the name is empty again and the mode returns to 0.
        ks.reset();
        assertEquals("", ks.getKeyName());
        assertEquals(0, ks.mode);
    }
}
