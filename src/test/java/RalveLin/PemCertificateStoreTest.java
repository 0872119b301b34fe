/*
 * Exercises PemCertificateStore by loading certificates and keys that the test builds itself,
 * passing an integer format type and a password, and checking lookups, chains, key types and error
 * messages. Helper methods create certificates with Bouncy Castle, wrap DER in PEM text, and
 * hand-encode DER and SSH wire structures. Each test loads one store and queries it by alias,
 * issuer and serial, or by hash. signs proves that a returned private key matches a public key by
 * signing and verifying. Any load failure surfaces as a StoreException, and its message text is
 * compared exactly.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class PemCertificateStoreTest {
  /**
   * Generated once when the class loads and shared by every test; the bit count is ignored for EC,
   * which always uses the named curve secp256r1.
   */
  static KeyPair rsa = gen("RSA", 1024), dsa = gen("DSA", 2048), ec = gen("EC", 256);

  static KeyPair gen(String alg, int bits) {
    try {
      KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
      if (alg.equals("EC")) g.initialize(new ECGenParameterSpec("secp256r1")); else g.initialize(bits);
      return g.generateKeyPair();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** A certificate signed by signer's key; a self-signed one is marked as a CA (basic constraints, critical). */
  static byte[] cert(String subject, String issuer, KeyPair key, KeyPair signer, long serial) throws Exception {
    // Validity starts now and ends 86400000 ms, one day, later.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal(issuer), BigInteger.valueOf(serial), new Date(),
        new Date(System.currentTimeMillis() + 86400000L), new X500Principal(subject), key.getPublic());
    // A certificate counts as self-signed only when the same KeyPair object is passed twice, and
    // only then does it get the critical CA extension that caInfo.extensions checks later.
    if (key == signer) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    // The signature algorithm is fixed as SHA256withRSA, so signer must be an RSA pair; every call
    // here passes rsa or an RSA CA key.
    return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())).getEncoded();
  }

  /**
   * The MIME encoder breaks Base64 into 76-character lines ending in CRLF, which is why the chain
   * comparison below strips carriage returns and joins lines.
   */
  static String pem(String label, byte[] der) {
    return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + label + "-----\n";
  }

  static PemCertificateStore load(int type, String text, String pwd) {
    PemCertificateStore s = new PemCertificateStore();
    // ISO-8859-1 maps each char 0 to 255 to one byte, so raw DER carried in a String reaches the
    // store unchanged.
    s.load(type, text.getBytes(StandardCharsets.ISO_8859_1), pwd);
    return s;
  }

  static void signs(PrivateKey k, PublicKey p) throws Exception {
    // The JCA names an EC key "EC" but its signature "SHA256withECDSA"; RSA and DSA keys use their
    // own names, as in SHA256withRSA.
    String alg = "SHA256with" + (k.getAlgorithm().equals("EC") ? "ECDSA" : k.getAlgorithm());
    Signature s = Signature.getInstance(alg);
    s.initSign(k);
    s.update(new byte[] {1, 2, 3});
    byte[] sig = s.sign();
    s.initVerify(p);
    s.update(new byte[] {1, 2, 3});
    assertTrue(s.verify(sig));
  }

  static byte[] der(int tag, byte[]... parts) {
    ByteArrayOutputStream c = new ByteArrayOutputStream();
    for (byte[] p : parts) c.writeBytes(p);
    int n = c.size();
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(tag);
    // Short-form length below 128, otherwise 0x82 plus two length bytes, so the contents must stay
    // under 65536 bytes; for example 300 bytes of content gives 82 01 2C.
    if (n < 128) o.write(n); else { o.write(0x82); o.write(n >> 8); o.write(n); }
    o.writeBytes(c.toByteArray());
    return o.toByteArray();
  }

  static byte[] num(BigInteger b) {
    // toByteArray is two's complement, so a value with its top bit set gets the leading zero byte
    // that a DER INTEGER needs.
    return der(2, b.toByteArray());
  }

  /** SSH wire data: strings, byte strings and numbers (as mpints) length-prefixed, Integers as uint32. */
  static byte[] ssh(Object... parts) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (Object p : parts) {
      // Byte strings, UTF-8 strings and BigIntegers get a four-byte big-endian length followed by
      // their bytes; BigInteger.toByteArray already has the sign-byte form of an SSH mpint.
      byte[] b = p instanceof String ? ((String) p).getBytes(StandardCharsets.UTF_8) : p instanceof BigInteger ? ((BigInteger) p).toByteArray() : p instanceof byte[] ? (byte[]) p : null;
      // An Integer part is written as its own four-byte value with nothing after it, so 7 becomes
      // 00 00 00 07.
      int n = b == null ? (Integer) p : b.length;
      o.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
      if (b != null) o.writeBytes(b);
    }
    return o.toByteArray();
  }

  static String hex(byte[] b) {
    // The width is two digits per byte, so leading zero bytes survive: {0x00, 0x0A} gives "000a".
    return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
  }

  static String message(int type, String text, String pwd) {
    return assertThrows(StoreException.class, () -> load(type, text, pwd)).getMessage();
  }

  @Test
  void certificatesAreFoundByAliasIssuerSerialAndHash() throws Exception {
    KeyPair caKey = gen("RSA", 1024);
    byte[] ca = cert("CN=Test CA, O=Org", "CN=Test CA, O=Org", caKey, caKey, 1);
    byte[] leaf = cert("CN=Leaf, O=Org", "CN=Test CA, O=Org", rsa, caKey, 0x1F0);
    // Format type 6 with the leaf placed before its CA; a store with certificates but no key
    // reports key type -1.
    PemCertificateStore s = load(6, pem("CERTIFICATE", leaf) + pem("CERTIFICATE", ca), "");
    assertEquals(-1, s.getKeyType());
    // The serial is given in lowercase and without regard to padding, yet it still matches, and it
    // is reported back as uppercase hex with an even number of digits.
    CertificateInfo i = s.findInfo("CN=Test CA, O=Org", "01f0");
    assertEquals("CN=Leaf, O=Org", i.subject);
    assertEquals("01F0", i.serial);
    assertEquals("RSA", i.keyAlgorithm);
    assertEquals(1024, i.keySize);
    assertEquals("SHA256WITHRSA", i.signatureAlgorithm);
    assertEquals("V3", i.version);
    assertEquals(hex(MessageDigest.getInstance("SHA-1").digest(leaf)), i.sha1);
    assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(leaf)), i.sha256);
    // The date has the form dd-Mmm-yyyy HH:mm:ss.
    assertTrue(i.notAfter.matches("\\d\\d-[A-Z][a-z]{2}-\\d{4} \\d\\d:\\d\\d:\\d\\d"), i.notAfter);
    assertTrue(i.extensions.isEmpty());
    assertFalse(i.generated);
    assertArrayEquals(leaf, s.getX509().getEncoded());
    // A lowercase fragment of the subject finds the CA; below, the subject without the space after
    // the comma and the Base64 of its DER find it as well.
    CertificateInfo caInfo = s.findInfoByHash("test ca", null);
    assertEquals("CN=Test CA, O=Org", caInfo.subject);
    // Each extension is written as its OID, "(critical)" when set, and the hex of the extension
    // value, here the basic-constraints sequence with CA true.
    assertEquals(List.of("2.5.29.19 (critical)=30030101ff"), caInfo.extensions);
    assertEquals("CN=Test CA, O=Org", s.findInfoByHash("CN=Test CA,O=Org", null).subject);
    assertEquals("CN=Test CA, O=Org", s.findInfoByHash("x", Base64.getEncoder().encode(ca)).subject);
    assertEquals("Cannot find specified certificate.", assertThrows(StoreException.class, () -> s.findInfo("CN=Other", "01")).getMessage());
    // The chain goes from the leaf to the CA that signed it.
    CertificateChainItem[] chain = s.getChain("CN=Leaf, O=Org");
    assertEquals(2, chain.length);
    // The chain's second item is the CA as PEM text, compared with line breaks inside the Base64
    // removed because the two encoders break lines differently.
    assertEquals(pem("CERTIFICATE", ca).replace("\r", "").replaceAll("\n(?!-)", ""), new String(chain[1].encoded()).replaceAll("\n(?!-)", ""));
    assertArrayEquals(ca, s.getCertificates("CN=Leaf, O=Org")[1].getEncoded());
    // A self-signed certificate has a chain of just itself.
    assertEquals(1, s.getChain("CN=Test CA, O=Org").length);
    List<String> seen = new ArrayList<>();
    s.enumerate((pem, subject, issuer, serial, key) -> seen.add(subject + "/" + serial));
    // Enumeration follows the order in which the certificates appeared in the loaded text.
    assertEquals(List.of("CN=Leaf, O=Org/01F0", "CN=Test CA, O=Org/01"), seen);
    assertEquals(caKey.getPublic(), s.getPublicKey("CN=Test CA, O=Org", null));
    assertTrue(s.getPublicKeyText("CN=Leaf, O=Org", null).startsWith("-----BEGIN RSA PUBLIC KEY-----"));
    // With no private key loaded, the wildcard alias gives null instead of throwing.
    assertNull(s.getPrivateKey("*", ""));
    assertEquals("Functionality not available", assertThrows(StoreException.class, () -> s.setX509(null)).getMessage());
    assertEquals("Not implemented.", assertThrows(StoreException.class, () -> s.remove("")).getMessage());
  }

  @Test
  void certificatesLoadInBinaryAndBase64Form() throws Exception {
    byte[] c = cert("CN=Bin", "CN=Bin", rsa, rsa, 5);
    // Types 6 to 9 all accept a bare DER certificate and its Base64 text.
    for (int type = 6; type <= 9; type++) {
      assertEquals("CN=Bin", load(type, new String(c, StandardCharsets.ISO_8859_1), "").findInfo("", "").subject);
      assertEquals("CN=Bin", load(type, Base64.getMimeEncoder().encodeToString(c), "").findInfo("", "").subject);
    }
    // Unreadable input is refused with a different message under type 9 than under types 7 and 1.
    assertEquals("Invalid certificate.", message(9, "not a certificate", ""));
    assertEquals("Cannot open certificate store: could not read store data.", message(7, "not a certificate", ""));
    assertEquals("Cannot open certificate store: could not read store data.", message(1, "nothing", ""));
  }

  @Test
  void privateKeysLoadInEachFormWithAGeneratedCertificate() throws Exception {
    byte[] rsa8 = rsa.getPrivate().getEncoded();
    // The test takes the PKCS#1 RSAPrivateKey carried inside the PKCS#8 structure, so the store
    // also sees the unwrapped form under the RSA PRIVATE KEY label.
    byte[] rsa1 = new Asn1Reader(rsa8).child(0).bytesAt(2);
    DSAPrivateKey d = (DSAPrivateKey) dsa.getPrivate();
    BigInteger y = ((DSAPublicKey) dsa.getPublic()).getY();
    // Traditional OpenSSL DSA layout: a version of 0, then p, q, g, y and x as INTEGERs.
    byte[] dsaTrad = der(0x30, num(BigInteger.ZERO), num(d.getParams().getP()), num(d.getParams().getQ()), num(d.getParams().getG()), num(y), num(d.getX()));
    byte[] p256 = {6, 8, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 3, 1, 7};
    // SEC1 ECPrivateKey: version 1, the private scalar as an OCTET STRING, and the curve OID in
    // the context-tagged [0] parameters field.
    byte[] sec1 = der(0x30, num(BigInteger.ONE), der(4, ((ECPrivateKey) ec.getPrivate()).getS().toByteArray()), der(0xa0, p256));
    // Each row holds the PEM label, the DER body, the pair that must match, and the expected
    // getKeyType value (1 RSA, 2 DSA, 3 EC).
    Object[][] forms = {{"PRIVATE KEY", rsa8, rsa, 1}, {"RSA PRIVATE KEY", rsa1, rsa, 1}, {"PRIVATE KEY", dsa.getPrivate().getEncoded(), dsa, 2},
        {"DSA PRIVATE KEY", dsaTrad, dsa, 2}, {"PRIVATE KEY", ec.getPrivate().getEncoded(), ec, 3}, {"EC PRIVATE KEY", sec1, ec, 3}};
    for (Object[] f : forms) {
      PemCertificateStore s = load(6, pem((String) f[0], (byte[]) f[1]), "");
      KeyPair kp = (KeyPair) f[2];
      assertEquals(f[3], s.getKeyType());
      assertTrue(s.hasPrivateKey(""));
      assertEquals(kp.getPublic(), s.getPublicKey("", null));
      signs(s.getPrivateKey("", ""), kp.getPublic());
      CertificateInfo i = s.findInfo("", "");
      // A key loaded without a certificate gets a generated self-signed one, with subject and
      // issuer "CN=pem_key_" plus a suffix and the same public key.
      assertTrue(i.generated);
      assertTrue(i.subject.startsWith("CN=pem_key_"), i.subject);
      assertEquals(i.subject, i.issuer);
      assertEquals(kp.getPublic(), s.getX509().getPublicKey());
      // The key type indexes the label, so type 3 must export as EC PRIVATE KEY whatever form was
      // loaded.
      assertTrue(s.getPrivateKeyText("", "").startsWith("-----BEGIN " + new String[] {"RSA", "DSA", "EC"}[(int) f[3] - 1] + " PRIVATE KEY-----"));
    }
  }

  @Test
  void openSshPrivateKeyWithoutPassphraseLoads() throws Exception {
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) rsa.getPrivate();
    byte[] pub = ssh("ssh-rsa", k.getPublicExponent(), k.getModulus());
    // The private section of openssh-key-v1: two equal check integers, then the key type, n, e, d,
    // the CRT coefficient, p, q and a comment.
    byte[] priv = ssh(7, 7, "ssh-rsa", k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getCrtCoefficient(), k.getPrimeP(), k.getPrimeQ(), "comment");
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.writeBytes("openssh-key-v1\0".getBytes(StandardCharsets.US_ASCII));
    // After the magic string: cipher "none", KDF "none", empty KDF options, a count of one key,
    // the public blob and the private section.
    o.writeBytes(ssh("none", "none", "", 1, pub, priv));
    PemCertificateStore s = load(6, pem("OPENSSH PRIVATE KEY", o.toByteArray()), "");
    signs(s.getPrivateKey("", ""), rsa.getPublic());
    assertEquals(rsa.getPublic(), s.getPublicKey("", null));
  }

  @Test
  void publicKeysLoadAndDescribeThemselves() throws Exception {
    RSAPublicKey r = (RSAPublicKey) rsa.getPublic();
    Object[][] forms = {{"PUBLIC KEY", r.getEncoded(), rsa, "RSA"}, {"RSA PUBLIC KEY", der(0x30, num(r.getModulus()), num(r.getPublicExponent())), rsa, "RSA"},
        {"PUBLIC KEY", dsa.getPublic().getEncoded(), dsa, "DSA"}, {"DSA PUBLIC KEY", dsa.getPublic().getEncoded(), dsa, "DSA"},
        {"PUBLIC KEY", ec.getPublic().getEncoded(), ec, "ECC"}, {"EC PUBLIC KEY", ec.getPublic().getEncoded(), ec, "ECC"}};
    for (Object[] f : forms) {
      KeyPair kp = (KeyPair) f[2];
      PemCertificateStore s = load(7, pem((String) f[0], (byte[]) f[1]), "");
      assertFalse(s.hasPrivateKey(""));
      signs(kp.getPrivate(), s.getPublicKey("", null));
      CertificateInfo i = s.findInfoByHash("", null);
      // EC keys are reported as "ECC", and the DSA and EC labelled forms here still carry
      // SubjectPublicKeyInfo DER.
      assertEquals(f[3], i.keyAlgorithm);
      // The MD5 is taken over the bytes as given, while raw is always the SubjectPublicKeyInfo
      // encoding; for the RSA PUBLIC KEY row these are two different encodings.
      assertEquals(hex(MessageDigest.getInstance("MD5").digest((byte[]) f[1])), i.md5);
      assertArrayEquals(kp.getPublic().getEncoded(), i.raw);
    }
  }

  @Test
  void sshPublicKeysLoadFromOneLineAndSsh2Blocks() throws Exception {
    RSAPublicKey r = (RSAPublicKey) rsa.getPublic();
    DSAPublicKey d = (DSAPublicKey) dsa.getPublic();
    ECPublicKey e = (ECPublicKey) ec.getPublic();
    // SSH ECDSA keys carry the uncompressed point: byte 4, then X and Y, each 32 bytes.
    byte[] point = new byte[65];
    point[0] = 4;
    byte[] x = e.getW().getAffineX().toByteArray(), y = e.getW().getAffineY().toByteArray();
    // toByteArray gives 31 to 33 bytes; each coordinate is right-aligned in its 32.
    System.arraycopy(x, Math.max(0, x.length - 32), point, 33 - Math.min(32, x.length), Math.min(32, x.length));
    System.arraycopy(y, Math.max(0, y.length - 32), point, 65 - Math.min(32, y.length), Math.min(32, y.length));
    Object[][] blobs = {{ssh("ssh-rsa", r.getPublicExponent(), r.getModulus()), rsa}, {ssh("ssh-dss", d.getParams().getP(), d.getParams().getQ(), d.getParams().getG(), d.getY()), dsa},
        {ssh("ecdsa-sha2-nistp256", "nistp256", point), ec}};
    for (Object[] b : blobs) {
      String b64 = Base64.getEncoder().encodeToString((byte[]) b[0]);
      // The first field of every SSH public-key blob is its algorithm name, which prefixes the
      // one-line form.
      String alg = new SshDataReader((byte[]) b[0]).readString();
      PemCertificateStore s = load(10, alg + " " + b64 + " me@host\n", "");
      assertEquals(((KeyPair) b[1]).getPublic(), s.getPublicKey("", null));
      // The SHA-256 is taken over the decoded wire blob, not over the text line.
      assertEquals(hex(MessageDigest.getInstance("SHA-256").digest((byte[]) b[0])), s.findInfoByHash("", null).sha256);
      String block = "---- BEGIN SSH2 PUBLIC KEY ----\nComment: \"a key\"\n" + Base64.getMimeEncoder().encodeToString((byte[]) b[0]) + "\n---- END SSH2 PUBLIC KEY ----\n";
      // Type 13 reads the block form with a Comment header; type 10 below also accepts the bare
      // binary blob.
      assertEquals(((KeyPair) b[1]).getPublic(), load(13, block, "").getPublicKey("", null));
      assertEquals(((KeyPair) b[1]).getPublic(), load(10, new String((byte[]) b[0], StandardCharsets.ISO_8859_1), "").getPublicKey("", null));
    }
    // An unknown algorithm name followed by the single integer 1.
    String block = "---- BEGIN SSH2 PUBLIC KEY ----\n" + Base64.getEncoder().encodeToString(ssh("ssh-foo", 1)) + "\n---- END SSH2 PUBLIC KEY ----\n";
    assertEquals("Cannot open certificate store: unrecognized SSH public key algorithm.", message(13, block, ""));
    // The same block under type 6 fails earlier, at recognising the encoding, so the message
    // differs.
    assertEquals("Cannot open certificate store: public key encoding method is unknown.", message(6, block, ""));
  }

  @Test
  void xmlKeyValuesAndCertificatesLoad() throws Exception {
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) rsa.getPrivate();
    Base64.Encoder b = Base64.getEncoder();
    String rsaXml = "<RSAKeyValue><Modulus>" + b.encodeToString(k.getModulus().toByteArray()) + "</Modulus><Exponent>" + b.encodeToString(k.getPublicExponent().toByteArray())
        + "</Exponent><P>" + b.encodeToString(k.getPrimeP().toByteArray()) + "</P><Q>" + b.encodeToString(k.getPrimeQ().toByteArray()) + "</Q><InverseQ>"
        + b.encodeToString(k.getCrtCoefficient().toByteArray()) + "</InverseQ><D>" + b.encodeToString(k.getPrivateExponent().toByteArray()) + "</D></RSAKeyValue>";
    // .NET-style XML with Base64 big-endian values; P, Q, InverseQ and D make it a private RSA key
    // of type 1.
    PemCertificateStore s = load(16, rsaXml, "");
    assertEquals(1, s.getKeyType());
    signs(s.getPrivateKey("", ""), rsa.getPublic());
    assertTrue(s.findInfo("", "").generated);
    DSAPrivateKey d = (DSAPrivateKey) dsa.getPrivate();
    String dsaXml = "<KeyInfo><DSAKeyValue><P>" + b.encodeToString(d.getParams().getP().toByteArray()) + "</P><Q>" + b.encodeToString(d.getParams().getQ().toByteArray())
        + "</Q><G>" + b.encodeToString(d.getParams().getG().toByteArray()) + "</G><Y>" + b.encodeToString(((DSAPublicKey) dsa.getPublic()).getY().toByteArray())
        + "</Y><X>" + b.encodeToString(d.getX().toByteArray()) + "</X></DSAKeyValue></KeyInfo>";
    // Type 17 takes a DSAKeyValue nested in KeyInfo, with X giving the private part.
    signs(load(17, dsaXml, "").getPrivateKey("", ""), dsa.getPublic());
    String certXml = "<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
        + b.encodeToString(cert("CN=Xml", "CN=Xml", rsa, rsa, 9)) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo>";
    // An XMLDSig KeyInfo holding only a certificate loads as certificate data with no key, so the
    // key type is -1.
    PemCertificateStore c = load(16, certXml, "");
    assertEquals(-1, c.getKeyType());
    assertEquals("CN=Xml", c.findInfo("", "").subject);
    assertEquals("Cannot open certificate store: XML encoding method is unknown.", message(16, "<a><b/></a>", ""));
  }

  @Test
  void unknownKeyFormatsAreRefused() {
    assertEquals("Cannot open certificate store: the private key format is unknown.", message(6, pem("FOO PRIVATE KEY", new byte[] {48, 0}), ""));
    byte[] pkcs8 = der(0x30, num(BigInteger.ZERO), der(0x30, new byte[] {6, 3, 0x2b, 6, 1}), der(4, new byte[] {1}));
    assertEquals("Cannot open certificate store: unknown algorithm OID: 1.3.6.1", message(6, pem("PRIVATE KEY", pkcs8), ""));
    // The same OID inside a SubjectPublicKeyInfo fails with the same message.
    assertEquals("Cannot open certificate store: unknown algorithm OID: 1.3.6.1", message(6, pem("PUBLIC KEY", der(0x30, der(0x30, new byte[] {6, 3, 0x2b, 6, 1}))), ""));
  }
}
