package RalveLin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.TimeZone;
import java.util.Vector;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The PEM store's readers of key and certificate text (PEM, headers, SSH, PPK), key and
 * certificate helpers, the self-signed certificate for a key loaded alone, and the decryption of
 * encrypted keys.
 */
public class CryptoUtil extends CryptoUtils {
  /**
   * A PEM block, or an SSH2 block (four dashes). Groups: 3 the PEM label, 5 the key name (the
   * label without " KEY"), 7 PRIVATE or PUBLIC (for an SSH2 block also ENCRYPTED PRIVATE), 8 the
   * header lines, 9 the base64 body. An SSH2 block has no group 3.
   */
  public static final RecordReader pemReader = new RecordReader("(-----BEGIN |---- BEGIN SSH2 )"
      + "(?:(?<=-----BEGIN )(?=((CERTIFICATE|[A-Z0-9 ]+? KEY)-----)))?"
      + "(?:(CERTIFICATE)|(((?:[A-Z0-9]+ )*?)((?<=SSH2 )ENCRYPTED PRIVATE|PRIVATE|PUBLIC)) KEY)(?:-----| ----)[ \\t]*\\r?\\n"
      + "((?:[A-Za-z0-9-]+:(?:[^\\r\\n]*\\\\\\r?\\n)*[^\\r\\n]*\\r?\\n)*)\\s*"
      + "([A-Za-z0-9+/=\\s]*?)(?:-----END [A-Z0-9 ]+-----|---- END SSH2 [A-Z ]+ ----)");

  /** A header line: group 1 the name, 2 the value. */
  public static final RecordReader headerReader = new RecordReader("(?m)^([A-Za-z0-9-]+):[ \\t]*(.*?)\\r?$");

  /** A one-line OpenSSH public key: group 1 the algorithm, 6 the base64 key data. */
  public static final RecordReader sshPublicReader = new RecordReader("(?m)^\\s*((ssh-(rsa|dss|ed25519))|(ecdsa-sha2-[A-Za-z0-9-]+))(\\s+)([A-Za-z0-9+/]+=*)");

  /**
   * A PuTTY key file: group 1 the version, 2 the algorithm, 3 the encryption, 4 the comment, 6
   * the public lines, 8 the private lines.
   */
  public static final RecordReader ppkReader = new RecordReader("PuTTY-User-Key-File-(\\d+): *(\\S+)\\s+Encryption: *(\\S+)\\s+Comment: *([^\\r\\n]*)\\s+"
      + "Public-Lines: *(\\d+)\\s+([A-Za-z0-9+/=\\s]*?)\\s*Private-Lines: *(\\d+)\\s+([A-Za-z0-9+/=\\s]*?)\\s*Private-MAC");

  /** True if the data is base64 text: only its alphabet and white space, and not empty. */
  public static boolean isBase64(final byte[] data) {
    boolean any = false;
    for (final byte b : data) {
      final char c = (char) (b & 0xff);
      if (c == ' ' || c == '\r' || c == '\n' || c == '\t') {
        continue;
      }
      if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '+' || c == '/' || c == '=')) {
        return false;
      }
      any = true;
    }
    return any;
  }

  /** Base64 text decoded; other data as it is. */
  public static byte[] unwrap(final byte[] data) {
    return isBase64(data) ? TextUtil.decodeBase64(data) : data;
  }

  /** The bytes of text that may hold base64 data. */
  public static byte[] decodeText(final String text) {
    return unwrap(TextUtil.convert(text));
  }

  /** The decoded body of the first PEM block in the data, or the data unwrapped. */
  public static byte[] rawBytes(final byte[] data) {
    final RecordReader r = pemReader.match(TextUtil.convert(data));
    return r.hasMatch() ? TextUtil.decodeBase64(r.group(9)) : unwrap(data);
  }

  /** The digest of the data as lower-case hex; the name as in "MD5", "SHA1", "SHA256". */
  public static String digestHex(final String algorithm, final byte[] data) {
    return HexFormat.of().formatHex(getDigest(algorithm).computeHash(data));
  }

  public static KeyPair rsaKeyPair(final RSAPrivateKey priv, final RSAPublicKey pub) {
    return new KeyPair(pub, priv);
  }

  public static KeyPair dsaKeyPair(final DSAPrivateKey priv, final DSAPublicKey pub) {
    return new KeyPair(pub, priv);
  }

  public static KeyPair ecKeyPair(final ECPrivateKey priv, final ECPublicKey pub) {
    return new KeyPair(pub, priv);
  }

  /**
   * A certificate for the key pair, signed with its own key, valid from startDays days from now
   * for the given days, with the digest named (e.g. "SHA1"). The issuer key and certificate are
   * not used: the certificate is self-signed.
   */
  public static CertificateHolder.Data selfSign(final Object keyPair, final String dn, final long serial, final int startDays, final int days, final Object issuerKey, final Object issuerCert, final String digest) {
    final KeyPair kp = (KeyPair) keyPair;
    final String alg = kp.getPrivate().getAlgorithm();
    final long day = 86400000L;
    final long now = System.currentTimeMillis();
    try {
      final X500Name name = new X500Name(dn);
      final JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial), new Date(now + startDays * day), new Date(now + (startDays + days) * day), name, kp.getPublic());
      return CertificateHolder.read(b.build(new JcaContentSignerBuilder(digest + "with" + (alg.equals("EC") ? "ECDSA" : alg)).setProvider(new BouncyCastleProvider()).build(kp.getPrivate())).getEncoded());
    } catch (Exception ex) {
      throw new CryptoException(271, "Cannot create a self-signed certificate: " + StringUtil.getMessage(ex));
    }
  }

  public static Calendar toDate(final long millis, final TimeZone zone) {
    final Calendar c = Calendar.getInstance(zone);
    c.setTimeInMillis(millis);
    return c;
  }

  public static String nameToString(final X500Principal name) {
    return name.toString();
  }

  /** A distinguished name without the spaces around its separators. */
  public static String normalizeName(final String name) {
    return name == null ? "" : name.replaceAll("\\s*([,=+;])\\s*", "$1").trim();
  }

  /** Each extension as "OID=hex value", with " (critical)" after the OID of a critical one. */
  public static Vector toVector(final ExtensionSet set) {
    final Vector v = new Vector();
    for (final Object[] e : set.items) {
      v.add(e[0] + ((Boolean) e[1] ? " (critical)" : "") + "=" + HexFormat.of().formatHex((byte[]) e[2]));
    }
    return v;
  }

  /** A SubjectPublicKeyInfo as base64 text. */
  public static String publicKeyString(final byte[] publicKeyInfo) {
    return TextUtil.convert(TextUtil.encodeBase64(publicKeyInfo));
  }

  /** RSA, DSA or ECC for a SubjectPublicKeyInfo of that kind, else its algorithm OID. */
  public static String algorithmName(final byte[] publicKeyInfo) {
    final Asn1Reader r = new Asn1Reader(publicKeyInfo);
    r.decode();
    final String oid = r.child(0).oid();
    return oid.equals("1.2.840.113549.1.1.1") ? "RSA" : oid.equals("1.2.840.10040.4.1") ? "DSA" : oid.equals("1.2.840.10045.2.1") ? "ECC" : oid;
  }

  /** The key size in bits: the modulus, the DSA prime or the curve's field size. */
  public static int keyLength(final byte[] publicKeyInfo) {
    final PublicKey k = parsePublicKey(publicKeyInfo);
    if (k instanceof RSAPublicKey) {
      return ((RSAPublicKey) k).getModulus().bitLength();
    }
    if (k instanceof DSAPublicKey) {
      return ((DSAPublicKey) k).getParams().getP().bitLength();
    }
    return ((ECPublicKey) k).getParams().getCurve().getField().getFieldSize();
  }

  public static PublicKey parsePublicKey(final byte[] publicKeyInfo) {
    final String alg = algorithmName(publicKeyInfo);
    try {
      return KeyFactory.getInstance(alg.equals("ECC") ? "EC" : alg).generatePublic(new X509EncodedKeySpec(publicKeyInfo));
    } catch (GeneralSecurityException ex) {
      throw new StoreException(ex, 271, "Cannot read the public key: " + StringUtil.getMessage(ex));
    }
  }

  /** The name of a signature algorithm OID, such as SHA256WITHRSA; the OID when unknown. */
  public static String oidName(final String oid) {
    return new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(oid));
  }

  /** True if the certificate's signature checks with the public key of the parent certificate. */
  public static boolean verify(final CertificateHolder.Data cert, final CertificateChainItem parent) {
    try {
      parseX509(cert.encoded).verify(parseX509(parent.encoded()).getPublicKey());
      return true;
    } catch (GeneralSecurityException ex) {
      return false;
    }
  }

  /** A certificate from DER, base64 or PEM data. */
  public static X509Certificate parseX509(final byte[] data) {
    try {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(rawBytes(data)));
    } catch (Exception ex) {
      throw new StoreException(ex, 271, "Invalid certificate: " + StringUtil.getMessage(ex));
    }
  }

  /**
   * Decrypts a traditional PEM key (DEK-Info) or, with ssh, the key blob of an SSH2 ENCRYPTED
   * PRIVATE KEY. A null or "none" algorithm leaves the data as it is (for ssh, only its length is
   * taken off).
   *
   * @param algorithm the DEK-Info cipher (AES-128-CBC, AES-192-CBC, AES-256-CBC, DES-EDE3-CBC,
   *                  DES-CBC) or the ssh.com one (3des-cbc)
   * @param ivText    the DEK-Info IV as its hex text; its first 8 bytes salt the key
   * @param ssh       the ssh.com key and IV and unpadded data, which start with their length
   */
  public static byte[] decryptKey(final byte[] data, final String pwd, final String algorithm, final byte[] ivText, final boolean ssh) {
    if (algorithm == null || algorithm.equalsIgnoreCase("none")) {
      return ssh ? new SshDataReader(data).readBytes() : data;
    }
    final int[] keyLength = new int[1];
    final BlockCipher bc = cipherOf(algorithm, keyLength);
    final byte[] pass = passwordBytes(pwd);
    if (ssh) {
      // ssh.com: key = MD5(pass) || MD5(pass || MD5(pass)) ..., zero IV, no padding.
      final byte[] plain = decrypt(bc, 1, md5Key(pass, null, keyLength[0]), new byte[bc.ivBits / 8], data);
      try {
        return new SshDataReader(plain).readBytes();
      } catch (StoreException ex) {
        throw new StoreException(ex, 271, "Cannot open certificate store: the password is wrong or the key is damaged.");
      }
    }
    final byte[] iv = HexFormat.of().parseHex(TextUtil.convert(ivText));
    // OpenSSL's EVP_BytesToKey with MD5, one round, the first 8 IV bytes as salt.
    return decrypt(bc, 2, md5Key(pass, Arrays.copyOf(iv, 8), keyLength[0]), iv, data);
  }

  /**
   * Decrypts a PKCS#8 EncryptedPrivateKeyInfo body under PBES2: the key is PBKDF2 of the password
   * with the prf (such as "hmacsha1"), salt and iterations; the cipher runs in CBC with PKCS#7
   * padding.
   */
  public static byte[] decryptKey(final byte[] data, final String pwd, final String algorithm, final byte[] salt, final boolean ssh,
      final String prf, final int iterations, final byte[] iv) {
    final int[] keyLength = new int[1];
    final BlockCipher bc = cipherOf(algorithm, keyLength);
    final char[] pass = pwd == null ? new char[0] : pwd.toCharArray();
    final byte[] key;
    try {
      key = SecretKeyFactory.getInstance("PBKDF2With" + prf).generateSecret(new PBEKeySpec(pass, salt, iterations, keyLength[0] * 8)).getEncoded();
    } catch (GeneralSecurityException ex) {
      throw new StoreException(ex, 271, "Cannot open certificate store: " + StringUtil.getMessage(ex));
    }
    return decrypt(bc, 2, key, iv, data);
  }

  /**
   * Decrypts the private lines of a PuTTY PPK version 2 file. Engine "none" returns data as it is;
   * "aes256-cbc" takes the key SHA1(0, pwd) || SHA1(1, pwd) cut to 32 bytes and a zero IV.
   */
  public static byte[] decryptBytes(final byte[] data, final String pwd, final String engine) {
    if (engine == null || engine.equalsIgnoreCase("none")) {
      return data;
    }
    if (!engine.equalsIgnoreCase("aes256-cbc")) {
      throw new StoreException(271, "Cannot open certificate store: unsupported PPK encryption " + engine + ".");
    }
    final byte[] pass = passwordBytes(pwd);
    final byte[] key = new byte[32];
    final Digest sha1 = CryptoFactory.createDigest("SHA1");
    for (int i = 0; i < 2; i++) {
      sha1.update(new byte[] { 0, 0, 0, (byte) i }, 0, 4);
      sha1.update(pass, 0, pass.length);
      System.arraycopy(CryptoFactory.digest(sha1), 0, key, 20 * i, 20 - 8 * i);
    }
    return decrypt(CryptoFactory.createCipher("aes"), 1, key, new byte[16], data);
  }

  private static BlockCipher cipherOf(final String algorithm, final int[] keyLength) {
    final String name = algorithm.toLowerCase();
    if (name.matches("aes-(128|192|256)-cbc")) {
      keyLength[0] = Integer.parseInt(name.substring(4, 7)) / 8;
      return CryptoFactory.createCipher("aes");
    }
    if (name.equals("des-ede3-cbc") || name.equals("3des-cbc")) {
      keyLength[0] = 24;
      return CryptoFactory.createCipher("3des");
    }
    if (name.equals("des-cbc")) {
      keyLength[0] = 8;
      return CryptoFactory.createCipher("des");
    }
    throw new StoreException(271, "Cannot open certificate store: unsupported key encryption " + algorithm + ".");
  }

  private static byte[] decrypt(final BlockCipher bc, final int padding, final byte[] key, final byte[] iv, final byte[] data) {
    CryptoFactory.setMode(bc, 1);
    CryptoFactory.setPadding(bc, padding);
    try {
      return bc.init(key, iv).doFinal(data, 0, data.length);
    } catch (CipherException ex) {
      throw new StoreException(ex, 271, "Cannot open certificate store: the password is wrong or the key is damaged.");
    }
  }

  /** MD5 blocks D(i) = MD5(D(i-1) || pass || salt) up to length bytes; without salt, MD5(pass || D(i-1)). */
  private static byte[] md5Key(final byte[] pass, final byte[] salt, final int length) {
    final Digest md5 = CryptoFactory.createDigest("MD5");
    final byte[] key = new byte[length];
    byte[] block = new byte[0];
    for (int n = 0; n < length; n += block.length) {
      if (salt != null) {
        md5.update(block, 0, block.length);
      }
      md5.update(pass, 0, pass.length);
      md5.update(salt == null ? block : salt, 0, salt == null ? block.length : salt.length);
      block = CryptoFactory.digest(md5);
      System.arraycopy(block, 0, key, n, Math.min(block.length, length - n));
    }
    return key;
  }

  private static byte[] passwordBytes(final String pwd) {
    return pwd == null ? new byte[0] : pwd.getBytes(StandardCharsets.UTF_8);
  }
}
