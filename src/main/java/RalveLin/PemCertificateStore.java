/*
 * Loads one blob of key or certificate data, chosen by a numeric store type, into an in-memory
 * list of certificate entries and at most one key holder, then answers lookups from them. load
 * stores the password and type and calls parseData, which dispatches to PEM, raw certificate, SSH
 * public key, PPK, XML, OpenSSH or PKCS#8 parsers that each build a KeyHolder or CertificateEntry.
 * When a private key arrives with no certificate in the same call, a self-signed certificate is
 * generated for it. findCertificate, getPublicKey and getChain read the entries and keyPair, and
 * findCertificate records the chosen bytes for getX509. The mutating, import, export and
 * generation methods throw StoreException with code 702.
 */
package RalveLin;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.util.Vector;

/**
 * <p>Read-only certificate store that loads certificates and keys from PEM, SSH, PPK and XML data.
 */
public class PemCertificateStore extends AbstractKeyStore implements CertificateStore {
  /**
   * The one key from the last parse; each key block or key record replaces it, so when PEM text
   * holds several keys only the last one survives. It is null when only certificates were loaded,
   * which getKeyType reports as -1.
   */
  protected KeyHolder keyPair;

  /**
   * Set by setAlias, with "*" stored as empty; passed to every key holder built during parsing, so
   * it must be set before load to reach them.
   */
  protected String alias;
  /**
   * Password from load; parseData reads this field, not a parameter, to decide whether an
   * unlabeled PEM block is private.
   */
  protected String password;

  /**
   * CertificateEntry objects in load order; nothing in this class removes from it, so repeated
   * load calls accumulate entries.
   */
  protected Vector entries;

  /**
   * Subject of the certificate last chosen by findCertificate, copied into the returned
   * CertificateInfo.
   */
  protected String selectedAlias;
  /**
   * Store type from the last load call; parseData receives the type as a parameter instead of
   * reading this field.
   */
  protected int storeType;

  /**
   * The base class receives a fresh Object, and every field starts empty rather than null, except
   * pemText.
   */
  protected PemCertificateStore() {
    super(new Object());
    keyPair = null;
    alias = "";
    password = "";
    entries = new Vector();
    selectedAlias = "";
    storeType = 0;
    certificateData = EMPTY;
    encodedKey = EMPTY;
    publicKeyData = EMPTY;
    pemText = null;
  }

  /**
   * Sets the alias to return a matching entry for.
   *
   * @param value String to get the alias from
   */
  public void setAlias(final String value) {
    this.alias = TextUtil.normalize(value);
    // A "*" wildcard becomes the empty alias, so key holders built later get an empty alias
    // instead of the wildcard.
    if (this.alias.equals("*")) {
      this.alias = "";
    }
  }

  /**
   * Loads a key pair from PEM data.
   *
   * @param storeType File type to load
   * @param data      Byte array containing file data
   * @param password  Password to decrypt the key or file
   */
  @Override
  public void load(final int storeType, final byte[] data, final String password) {
    // Both are set before parsing because parseData reads the password field; they stay set even
    // if parsing throws.
    this.password = password;
    this.storeType = storeType;
    parseData(storeType, data);
  }

  /**
   * Clears only the remembered text; loaded entries, the key and the bytes saved by
   * findCertificate remain.
   */
  @Override
  public void reset() {
    pemText = null;
  }

  /**
   * Raw bytes of the CertificateInfo last returned by findCertificate; getX509 parses them, so it
   * returns null until a find has produced non-empty raw data.
   */
  protected byte[] certificateData;
  protected byte[] encodedKey;
  /**
   * PEM text of a public key block, or SSH public key bytes; when non-empty, findCertificate
   * describes this key and ignores any certificate match.
   */
  protected byte[] publicKeyData;
  /**
   * Original text for the store types that are first decoded from text; reset clears it.
   */
  protected String pemText;

  /**
   * Parses one blob, appending to entries and replacing keyPair. A PEM match decides the path: PEM
   * blocks are handled in a loop, and otherwise the store type picks a raw-format parser, with
   * unknown types rejected by code 271. A final step adds a generated certificate when this call
   * added none but produced a private key.
   */
  private void parseData(final int storeType, final byte[] d) {
    RecordReader matcher;
    byte[] data = d;
    String text = TextUtil.asText(d);
    // For these five store types the input is text that decodeText turns into bytes; both data and
    // text are replaced, and the original text is kept in pemText.
    if (storeType == 6 || storeType == 8 || storeType == 13 || storeType == 14 || storeType == 16) {
      pemText = text;
      data = CryptoUtil.decodeText(text);
      text = TextUtil.convert(data);
    }
    // Empty input returns silently, leaving entries and keyPair unchanged, so a later
    // findCertificate may throw code 272.
    if (TextUtil.isEmpty(text)) {
      return;
    }
    // Entry count before parsing, compared at the end to tell whether this call added any
    // certificate.
    final int size = entries.size();
    // Even binary types are first tried as PEM text; only when nothing matches does the store type
    // choose a binary parser.
    matcher = CryptoUtil.pemReader.match(text);
    if (matcher.hasMatch()) {
      do {
        final String raw = matcher.group(0);
        final String label = matcher.group(3);
        String keyName = matcher.group(5);
        String keyType = matcher.group(7);
        final String headers = matcher.group(8);
        final String body = matcher.group(9);
        // A block with no label is treated as a bare key: types 10 and 13 get an SSH2 key name
        // built from the captured key type, types 6 to 9 are rejected, and the key type is then
        // forced from the password, so any non-empty password means PRIVATE.
        if (label == null || label.length() == 0) {
          switch (storeType) {
            case 10:
            case 13:
              keyName = "SSH2 " + keyType;
              break;
            case 6:
            case 7:
            case 8:
            case 9:
              throw new StoreException(271, "Cannot open certificate store: public key encoding method is unknown.");
            default:
              break;
          }
          if (password != null && password.length() > 0) {
            keyType = "PRIVATE";
          } else {
            keyType = "PUBLIC";
          }
        }
        // Certificate blocks go to entries under their subject name; every other block is parsed
        // as a key.
        if (label != null && label.equalsIgnoreCase("CERTIFICATE")) {
          final CertificateEntry entry = new CertificateEntry();
          entry.holder = certificateFromBytes(CryptoUtil.unwrap(TextUtil.convert(body)));
          entry.alias = aliasOf(entry.holder);
          entries.add(entry);
        } else {
          // The entire match is kept so findCertificate can fingerprint it.
          if (TextUtil.matchesIgnoreCase(keyType, "PUBLIC")) {
            publicKeyData = TextUtil.convert(raw);
          }
          // Each key block overwrites keyPair; with two key blocks only the second is kept.
          keyPair = parseKeyText(body, password, headers, keyType, keyName, alias);
        }
      } while (matcher.next());
    } else if (storeType == 8 || storeType == 9) {
      // Types 8 and 9 fall back to a single raw certificate; for type 8 the data are the bytes
      // decoded from text above. A parse failure is rethrown with its cause as an invalid
      // certificate.
      try {
        final CertificateEntry entry = new CertificateEntry();
        entry.holder = certificateFromBytes(CryptoUtil.unwrap(data));
        entry.alias = aliasOf(entry.holder);
        entries.add(entry);
      } catch (StoreException ex) {
        throw new StoreException(ex, 271, "Invalid certificate.");
      }
    } else if (storeType == 13 || storeType == 10) {
      // When the SSH public key pattern matches, its sixth group replaces the data; otherwise the
      // whole input is used as is. The bytes are kept in publicKeyData, so findCertificate will
      // describe this key.
      matcher = CryptoUtil.sshPublicReader.match(text);
      if (matcher.hasMatch()) {
        data = TextUtil.asBytes(matcher.group(6));
      }
      publicKeyData = data;
      keyPair = parseKeyData(data, "", "", "PUBLIC", "SSH2 PUBLIC", alias);
    } else if (storeType == 14 || storeType == 15) {
      // PPK text must match the PPK pattern; the match object itself is handed to parsePpkKey.
      matcher = CryptoUtil.ppkReader.match(text);
      if (!matcher.hasMatch()) {
        throw new StoreException(271, "Cannot open certificate store: PPK encoding method is unknown.");
      }
      keyPair = parsePpkKey(matcher, password, alias);
    } else if (storeType == 16 || storeType == 17) {
      // A quick text check for one of the three element names before a full XML parse; XML with
      // none of them stops with code 271.
      if (text.indexOf("DSAKeyValue") < 0 && text.indexOf("RSAKeyValue") < 0 && text.indexOf("X509Data") < 0) {
        throw new StoreException(271, "Cannot open certificate store: XML encoding method is unknown.");
      }
      // The XML tree is walked recursively; certificates go straight into entries and key values
      // into a local list, of which only the first becomes keyPair. Finding neither is also a 271
      // error.
      final XmlKeyStore ks = new XmlKeyStore(null, new Object());
      ks.setSecure(true);
      ks.parse(text);
      final Vector keys = new Vector();
      collectXmlKeys(ks.root, alias, entries, keys);
      if (entries.size() <= 0 && keys.size() <= 0) {
        throw new StoreException(271, "Cannot open certificate store: XML encoding method is unknown.");
      }
      if (keys.size() > 0) {
        keyPair = (KeyHolder) keys.get(0);
      }
    } else if (storeType == 7 || storeType == 6) {
      // Types 6 and 7 with no PEM match are read as one raw certificate; any parse failure becomes
      // a generic 271 error without the cause.
      try {
        final CertificateEntry entry = new CertificateEntry();
        entry.holder = certificateFromBytes(CryptoUtil.unwrap(data));
        entry.alias = aliasOf(entry.holder);
        entries.add(entry);
      } catch (StoreException ex) {
        throw new StoreException(271, "Cannot open certificate store: could not read store data.");
      }
    } else {
      // Any other store type without PEM content is rejected.
      throw new StoreException(271, "Cannot open certificate store: could not read store data.");
    }
    // A key pair without a certificate gets a self-signed one
    if (entries.size() == size && keyPair != null && keyPair.privateKey() != null) {
      final CertificateEntry entry = new CertificateEntry();
      entry.holder = createCertificate(keyPair);
      TextUtil.decodeBase64(encodedOf(entry.holder));
      entry.alias = aliasOf(entry.holder);
      entry.generated = true;
      entries.add(entry);
    }
  }

  /**
   * Builds a self-signed certificate for the loaded key: key type 2 is treated as DSA and 3 as EC,
   * and any other type must hold RSA keys for the casts to succeed. The subject is a random
   * pem_key_ name, so each call produces a different alias.
   */
  private static CertificateHolder createCertificate(final KeyHolder kh) {
    final CertificateHolder h = new CertificateHolder();
    Object kp;
    if (kh.keyType() == 2) {
      kp = CryptoUtil.dsaKeyPair((DSAPrivateKey) kh.privateKey(), (DSAPublicKey) kh.publicKey());
    } else if (kh.keyType() == 3) {
      kp = CryptoUtil.ecKeyPair((ECPrivateKey) kh.privateKey(), (ECPublicKey) kh.publicKey());
    } else {
      kp = CryptoUtil.rsaKeyPair((RSAPrivateKey) kh.privateKey(), (RSAPublicKey) kh.publicKey());
    }
    try {
      // A CryptoException from signing is wrapped as StoreException, which is what callers of load
      // see.
      h.data = CryptoUtil.selfSign(kp, "CN=pem_key_" + TextUtil.randomId(), 1, 0, 365, null, null, "SHA1");
    } catch (CryptoException ex) {
      throw new StoreException(ex);
    }
    return h;
  }

  /**
   * Each entry gets its own freshly parsed CertificateHolder.
   */
  private static CertificateHolder certificateFromBytes(final byte[] data) {
    final CertificateHolder holder = new CertificateHolder();
    holder.parse(data);
    return holder;
  }

  /**
   * Depth-first walk: an X509Data, RSAKeyValue or DSAKeyValue element is consumed whole and its
   * children are not searched further, while any other element recurses into every child. A null
   * element ends that branch, so a missing root yields nothing.
   */
  private static void collectXmlKeys(final XmlElement element, final String alias, final Vector certs, final Vector keys) {
    if (element == null) {
      return;
    }
    // Only the first X509Certificate under X509Data is read; X509Data without one adds nothing.
    if (element.hasName("X509Data")) {
      final XmlElement certEl = element.find("X509Certificate");
      if (certEl != null) {
        final CertificateEntry entry = new CertificateEntry();
        entry.holder = certificateFromBytes(TextUtil.decodeBase64(certEl.text()));
        entry.alias = aliasOf(entry.holder);
        certs.add(entry);
      }
    } else if (element.hasName("RSAKeyValue")) {
      // Each child name selects one base64-decoded RSA parameter; unknown children are ignored and
      // absent ones are never set, so a public-only value fills just modulus and exponent.
      final RsaParams rsa = new RsaParams();
      for (int i = 0; i < element.childCount(); i++) {
        final XmlElement a = element.child(i);
        if (a.hasName("Modulus")) {
          rsa.modulus = TextUtil.decodeBase64(a.text());
        } else if (a.hasName("Exponent")) {
          rsa.publicExponent = TextUtil.decodeBase64(a.text());
        } else if (a.hasName("D")) {
          rsa.privateExponent = TextUtil.decodeBase64(a.text());
        } else if (a.hasName("P")) {
          rsa.p = TextUtil.decodeBase64(a.text());
        } else if (a.hasName("Q")) {
          rsa.q = TextUtil.decodeBase64(a.text());
        } else if (a.hasName("InverseQ")) {
          rsa.inverseQ = TextUtil.decodeBase64(a.text());
        }
      }
      // One holder is added per key element, with the store alias, even when no child matched.
      keys.add(new RsaParamsHolder(rsa, alias));
    } else if (element.hasName("DSAKeyValue")) {
      // Same pattern for DSA: P, Q, G, Y and X each fill the field of the same name.
      final DsaParams dsa = new DsaParams();
      for (int i = 0; i < element.childCount(); i++) {
        final XmlElement a = element.child(i);
        if (a.hasName("P")) {
          dsa.p = TextUtil.decodeBase64(a.text());
        } else if (a.hasName("Q")) {
          dsa.q = TextUtil.decodeBase64(a.text());
        } else if (a.hasName("G")) {
          dsa.g = TextUtil.decodeBase64(a.text());
        } else if (a.hasName("Y")) {
          dsa.y = TextUtil.decodeBase64(a.text());
        } else if (a.hasName("X")) {
          dsa.x = TextUtil.decodeBase64(a.text());
        }
      }
      keys.add(new DsaParamsHolder(dsa, alias));
    } else {
      for (int i = 0; i < element.childCount(); i++) {
        collectXmlKeys(element.child(i), alias, certs, keys);
      }
    }
  }

  /**
   * Group 3 of the PPK match is passed to decryptBytes as the engine name, group 6 is the public
   * blob and group 8 the private blob. The private part is decrypted first, so a bad password or
   * engine fails before the algorithm is known. The public blob starts with the algorithm string,
   * and both readers then go to the SSH holder, which reads the remaining fields.
   */
  private static KeyHolder parsePpkKey(final RecordReader matcher, String pwd, final String alias) {
    final String engine = matcher.group(3);
    final String publicData = matcher.group(6);
    final String privateData = matcher.group(8);
    final byte[] privateKeyData = CryptoUtil.decryptBytes(CryptoUtil.unwrap(TextUtil.convert(privateData)), pwd, engine);
    final SshDataReader privateReader = new SshDataReader(privateKeyData);
    final byte[] publicSshData = CryptoUtil.unwrap(TextUtil.convert(publicData));
    final SshDataReader publicReader = new SshDataReader(publicSshData);
    String alg;
    try {
      alg = publicReader.readString();
    } catch (StoreException ex) {
      throw new StoreException(ex, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
    }
    // Only ssh-rsa and ssh-dss are accepted here; every other algorithm ends in the unrecognized
    // algorithm error.
    if (alg.equalsIgnoreCase("ssh-rsa")) {
      return new SshRsaKeyHolder(publicReader, privateReader, alias);
    }
    if (alg.equalsIgnoreCase("ssh-dss")) {
      return new SshDsaKeyHolder(publicReader, privateReader, alias);
    }
    throw new StoreException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
  }

  private static KeyHolder parseKeyText(final String text, final String pwd, final String headers, final String keyType, final String keyName, final String alias) {
    return parseKeyData(TextUtil.convert(text), pwd, headers, keyType, keyName, alias);
  }

  /**
   * Builds a KeyHolder from key bytes chosen by keyName and keyType: SSH2 encrypted and public
   * formats first, then private forms (PKCS#8, OpenSSH, or DEK-Info encrypted RSA, DSA, EC), then
   * public forms. A name that matches no branch, or a branch that builds nothing, ends in a 271
   * error, so the method never returns null.
   */
  private static KeyHolder parseKeyData(byte[] data, final String pwd, final String headers, final String keyType, final String keyName, final String alias) {
    String algorithm = null;
    byte[] iv = null;
    final boolean isPrivate = keyType != null && keyType.equalsIgnoreCase("PRIVATE");
    KeyHolder kh = null;
    // Headers are scanned for DEK-Info only; its trimmed value is split at commas into the
    // algorithm name and the IV text, and other headers are ignored.
    if (headers != null && headers.length() > 0) {
      final RecordReader matcher = CryptoUtil.headerReader.match(headers);
      if (matcher.hasMatch()) {
        do {
          final String name = matcher.group(1);
          final String value = matcher.group(2);
          if (value != null && value.length() > 0) {
            final String trimmed = value.trim();
            if (name.equalsIgnoreCase("DEK-Info")) {
              final String[] parts = TextUtil.split(trimmed, ",", true);
              algorithm = parts[0];
              iv = TextUtil.trimPrefix(8, TextUtil.convert(parts[1]));
            }
          }
        } while (matcher.next());
      }
    }
    // Every branch below works on the unwrapped bytes, not the text.
    final byte[] pk = CryptoUtil.unwrap(data);
    if (keyName.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE")) {
      final SshDataReader dr = new SshDataReader(pk);
      // The first integer must equal a fixed magic value; the second integer is read and not
      // checked.
      if (dr.readInt() != 1064303083) {
        throw new StoreException(271, "Cannot open certificate store: invalid header in \"" + keyName + "\" data.");
      }
      dr.readInt();
      final String sshKeyType = dr.readString();
      final String cipher = dr.readString();
      // The remaining block is decrypted with the password and the cipher named in the data; the
      // lower-cased key type then picks the RSA, DSA or EC holder by prefix, and an unknown prefix
      // leaves kh null.
      final byte[] key = CryptoUtil.decryptKey(dr.readBytes(), pwd, cipher, null, true);
      final String pkc = sshKeyType.toLowerCase();
      if (pkc.startsWith("if-modn{sign{rsa")) {
        kh = new EncryptedRsaKeyHolder(key, alias);
      } else if (pkc.startsWith("dl-modp{sign{dsa")) {
        kh = new EncryptedDsaKeyHolder(key, alias);
      } else if (pkc.startsWith("ec-modp")) {
        kh = new EncryptedEcKeyHolder(key, alias);
      }
    } else if (keyName.equalsIgnoreCase("SSH2 PUBLIC")) {
      // The leading algorithm string picks the holder, which reads the remaining fields from the
      // same reader; every ecdsa-sha2- variant goes to the EC holder.
      final SshDataReader dr = new SshDataReader(pk);
      String alg;
      try {
        alg = dr.readString();
      } catch (StoreException ex) {
        throw new StoreException(ex, 271, "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
      }
      if (alg.equalsIgnoreCase("ssh-rsa")) {
        kh = new SshRsaPublicKeyHolder(dr, alias);
      } else if (alg.equalsIgnoreCase("ssh-dss")) {
        kh = new SshDsaPublicKeyHolder(dr, alias);
      } else {
        if (!alg.startsWith("ecdsa-sha2-")) {
          throw new StoreException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");
        }
        kh = new SshEcPublicKeyHolder(dr, alias);
      }
    } else if (isPrivate) {
      // Plain and password-based PKCS#8 are taken only when no DEK-Info header was present; a
      // PRIVATE block with DEK-Info falls to the branch below and then matches none of the named
      // holders.
      if (algorithm == null && iv == null && (keyName.equalsIgnoreCase("ENCRYPTED PRIVATE") || keyName.equalsIgnoreCase("PRIVATE"))) {
        kh = parsePkcs8Key(pk, false, keyName.equalsIgnoreCase("ENCRYPTED PRIVATE"), pwd, alias);
      } else if (keyName.equalsIgnoreCase("OPENSSH PRIVATE")) {
        kh = parseOpenSshKey(pk, pwd, alias);
      } else {
        // Algorithm and IV come from DEK-Info; without that header both are null when passed to
        // decryptKey.
        final byte[] key = CryptoUtil.decryptKey(pk, pwd, algorithm, iv, false);
        if (keyName.equalsIgnoreCase("RSA PRIVATE")) {
          kh = new RsaPrivateKeyHolder(key, alias);
        } else if (keyName.equalsIgnoreCase("DSA PRIVATE")) {
          kh = new DsaPrivateKeyHolder(key, alias);
        } else if (keyName.equalsIgnoreCase("EC PRIVATE")) {
          kh = new EcPrivateKeyHolder(key, alias);
        }
      }
    } else if (keyName.equalsIgnoreCase("RSA PUBLIC")) {
      kh = new RsaPublicKeyHolder(pk, alias);
    } else if (keyName.equalsIgnoreCase("DSA PUBLIC")) {
      kh = new DsaPublicKeyHolder(pk, alias);
    } else if (keyName.equalsIgnoreCase("EC PUBLIC")) {
      kh = new EcPublicKeyHolder(pk, alias);
    } else if (keyName.equalsIgnoreCase("PUBLIC")) {
      kh = parsePublicKeyInfo(pk, alias);
    }
    if (kh == null) {
      throw new StoreException(271, "Cannot open certificate store: the private key format is unknown.");
    }
    return kh;
  }

  /**
   * Derives the key and IV of an OpenSSH private key with bcrypt_pbkdf.
   */
  static void bcryptKdf(final String password, final String algorithm, final byte[] salt, final int rounds, final byte[] key, final byte[] iv) throws CryptoException {
    // Any algorithm other than bcrypt returns at once and leaves key and iv untouched, which for
    // parseOpenSshKey means the zero-filled arrays it allocated.
    if (TextUtil.matchesIgnoreCase(algorithm, "bcrypt")) {
      final int blen = 48;
      final byte[] output = new byte[blen];
      final byte[] tmp = new byte[32];
      final byte[] tmpHash = new byte[32];
      final int outputHashLength = 32;
      // Output is 48 bytes built from 32-byte blocks: r = (48 + 31) / 32 = 2 blocks, and stride =
      // (48 + 1) / 2 = 24 bytes taken from each block.
      final int r = (blen + outputHashLength - 1) / outputHashLength;
      int stride = (blen + r - 1) / r;
      final Digest hash = CryptoFactory.createDigest("sha512");
      hash.reset();
      // The password is hashed once with SHA-512 and that digest is reused in every bcryptHash
      // call.
      final byte[] psw = TextUtil.convert(password);
      hash.update(psw, 0, psw.length);
      final byte[] pwdHash = CryptoFactory.digest(hash);
      // Salt followed by a 4-byte big-endian block counter; the counter bytes are rewritten at the
      // start of each block.
      final byte[] saltPlusOne = new byte[salt.length + 4];
      ArrayUtil.copy(salt, 0, saltPlusOne, 0, salt.length);
      int remain = blen;
      // Runs until all 48 output bytes are filled; with the numbers above that takes counters 1
      // and 2.
      for (int counter = 1; remain > 0; ++counter) {
        saltPlusOne[salt.length] = (byte) ((counter & 0xFF000000) >> 24);
        saltPlusOne[salt.length + 1] = (byte) ((counter & 0xFF0000) >> 16);
        saltPlusOne[salt.length + 2] = (byte) ((counter & 0xFF00) >> 8);
        saltPlusOne[salt.length + 3] = (byte) (counter & 0xFF);
        hash.reset();
        hash.update(saltPlusOne, 0, saltPlusOne.length);
        // First round: bcryptHash of the password digest and SHA-512 of salt plus counter fills
        // tmp, which is copied into tmpHash to seed the later rounds.
        MacUtil.bcryptHash(pwdHash, CryptoFactory.digest(hash), tmp);
        System.arraycopy(tmp, 0, tmpHash, 0, tmpHash.length);
        // Each further round hashes the previous round's output and XORs it into tmp, so tmp ends
        // as the XOR of all rounds; with rounds of 1 the body never runs.
        for (int i = 1; i < rounds; ++i) {
          hash.reset();
          hash.update(tmpHash, 0, tmpHash.length);
          MacUtil.bcryptHash(pwdHash, CryptoFactory.digest(hash), tmpHash);
          for (int j = 0; j < tmp.length; ++j) {
            tmp[j] ^= tmpHash[j];
          }
        }
        // amount keeps the stride in force before clamping, so remain falls by the full stride
        // unless a destination index runs past the end; here 48 drops to 24 and then to 0.
        int amount = stride;
        stride = stride > remain ? remain : stride;
        for (int n = 0; n < stride; ++n) {
          // Bytes are interleaved: block 1 fills even positions 0, 2 up to 46 and block 2 fills
          // odd positions 1 up to 47.
          final int dest = n * r + (counter - 1);
          if (dest >= blen) {
            amount = n;
            break;
          }
          output[dest] = tmp[n];
        }
        remain -= amount;
      }
      // The first key.length bytes become the key and the bytes from offset 32 the IV; with the
      // 32-byte key and 16-byte IV from parseOpenSshKey all 48 bytes are used.
      System.arraycopy(output, 0, key, 0, key.length);
      System.arraycopy(output, 32, iv, 0, iv.length);
    }
  }

  /**
   * Checks the openssh-key-v1 magic, reads the KDF name and, unless it is none, its salt and
   * rounds, derives key and IV, skips the public key fields, and when bcrypt is named decrypts the
   * private section with AES before reading one key's private fields.
   */
  private static KeyHolder parseOpenSshKey(final byte[] data, final String pwd, final String alias) {
    KeyHolder kh = null;
    try {
      byte[] salt = new byte[0];
      int rounds = 0;
      final byte[] key = new byte[32];
      final byte[] iv = new byte[16];
      final SshDataReader reader = new SshDataReader(data);
      final String magic = reader.readMagic();
      if (!magic.equalsIgnoreCase("openssh-key-v1")) {
        throw new StoreException("Error decoding MAGIC.");
      }
      // The first string after the magic is read and not used; the second, engine, decides whether
      // the private section is encrypted.
      reader.readString();
      final String engine = reader.readString();
      // With none, one more string is consumed; otherwise an integer, the salt bytes and the round
      // count are read.
      if (engine.equalsIgnoreCase("none")) {
        reader.readString();
      } else {
        reader.readInt();
        salt = reader.readBytes();
        rounds = reader.readInt();
      }
      // Two integers are skipped before the public key type.
      reader.readInt();
      reader.readInt();
      bcryptKdf(pwd, engine, salt, rounds, key, iv);
      // The public key is skipped field by field for the four known types; any other type skips no
      // fields.
      final String publicKeyType = reader.readString();
      if (publicKeyType.equalsIgnoreCase("ssh-rsa")) {
        reader.readBytes();
        reader.readBytes();
      } else if (publicKeyType.equalsIgnoreCase("ssh-dss")) {
        reader.readBytes();
        reader.readBytes();
        reader.readBytes();
        reader.readBytes();
      } else if (publicKeyType.equalsIgnoreCase("ecdsa-sha2-nistp256")) {
        reader.readString();
        reader.readBytes();
      } else if (publicKeyType.equalsIgnoreCase("ssh-ed25519")) {
        reader.readBytes();
      }
      // Length of the private section; decryption consumes exactly this many bytes.
      final int privateLength = reader.readInt();
      if (TextUtil.matchesIgnoreCase(engine, "bcrypt")) {
        BlockCipher bc = null;
        try {
          bc = CryptoFactory.createCipher("aes");
        } catch (Exception ex) {
          throw new StoreException(271, StoreException.messageOf(ex));
        }
        CryptoFactory.setMode(bc, 1);
        CryptoFactory.setPadding(bc, 1);
        // AES is keyed with the 32 derived key bytes and the 16-byte IV; the reader is then reset
        // onto the decrypted bytes so every later read comes from the plaintext. Without bcrypt
        // the same reader simply continues.
        final byte[] pk = bc.init(key, iv).doFinal(reader.readFixed(privateLength), 0, privateLength);
        reader.reset();
        reader.setData(pk, 0, pk.length);
      }
      // Two integers before the key type are read without being compared.
      reader.readInt();
      reader.readInt();
      final String type = reader.readString();
      // The read order follows the layout of the data, with inverseQ before p and q, and must not
      // be changed.
      if (type.equalsIgnoreCase("ssh-rsa")) {
        final RsaParams params = new RsaParams();
        params.modulus = reader.readBytes();
        params.publicExponent = reader.readBytes();
        params.privateExponent = reader.readBytes();
        params.inverseQ = reader.readBytes();
        params.p = reader.readBytes();
        params.q = reader.readBytes();
        kh = new RsaParamsHolder(params, alias);
      } else if (type.equalsIgnoreCase("ssh-dss")) {
        final DsaParams params = new DsaParams();
        params.p = reader.readBytes();
        params.q = reader.readBytes();
        params.g = reader.readBytes();
        params.y = reader.readBytes();
        params.x = reader.readBytes();
        kh = new DsaParamsHolder(params, alias);
      } else if (type.equalsIgnoreCase("ecdsa-sha2-nistp256")) {
        // The curve identifier is mapped to a curve name, the public point is decoded on that
        // curve, and the private scalar is read as an unsigned BigInteger.
        final String curve = EcCurves.curveName(reader.readString());
        final byte[] encPoint = reader.readBytes();
        final ECPoint point = EcCurves.decodePoint(encPoint, curve);
        final BigInteger d = new BigInteger(1, reader.readBytes());
        kh = new OpenSshEcKeyHolder(curve, point, d, alias);
      } else if (type.equalsIgnoreCase("ssh-ed25519")) {
        // Ed25519 fields are consumed but no holder is built, so kh stays null and parseKeyData
        // then throws its unknown-format error.
        reader.readBytes();
        reader.readBytes();
        reader.readBytes();
      }
      return kh;
    } catch (StoreException ex) {
      // StoreException passes through with its own code and message; any other failure, including
      // those from bcryptKdf and AES, becomes code 271.
      throw ex;
    } catch (CryptoException ex) {
      throw new StoreException(271, "Failed to decode OpenSSH private key: " + StoreException.messageOf(ex));
    } catch (Exception ex) {
      throw new StoreException(271, "Failed to decode OpenSSH private key: " + StoreException.messageOf(ex));
    }
  }

  /**
   * withLength unwraps the input first; the only caller passes false. Encrypted input is walked as
   * an EncryptedPrivateKeyInfo tree to collect ciphertext, scheme OID, KDF OID, salt, iteration
   * count, cipher OID and IV, which are checked and then used to decrypt.
   */
  private static KeyHolder parsePkcs8Key(byte[] data, final boolean withLength, final boolean isEncrypted, final String pwd, final String alias) {
    KeyHolder kh = null;
    Asn1Reader reader = null;
    try {
      if (withLength) {
        data = CryptoUtil.unwrap(data);
      }
      if (isEncrypted) {
        reader = new Asn1Reader(data);
        final byte[] encryptedKey = reader.child(0).bytesAt(1);
        final String schemeOid = reader.child(0).child(0).oid();
        final String kdfAlgorithmOid = reader.child(0).child(0).child(1).child(0).oid();
        final Asn1Reader kdfParams = reader.child(0).child(0).child(1).child(0).child(1);
        final byte[] keySalt = kdfParams.octets();
        final int iterationCount = kdfParams.intValue();
        final Asn1Reader encAlgSequence = reader.child(0).child(0).child(1).child(1);
        final String encAlgOid = encAlgSequence.oid();
        final byte[] iv = encAlgSequence.octets();
        // Only PBES2 with PBKDF2 is accepted, and the cipher must be DES-EDE3-CBC; anything else
        // stops with code 271 before decryption.
        if (!kdfAlgorithmOid.equals("1.2.840.113549.1.5.12") || !schemeOid.equals("1.2.840.113549.1.5.13")) {
          throw new StoreException(271, "Failed to decode PKCS8 private key: we only support pkcs5PBKDF2 & pkcs5PBES2.");
        }
        if (!encAlgOid.equals("1.2.840.113549.3.7")) {
          throw new StoreException(271, "Failed to decode PKCS8 private key: we only support DES-EDE3-CBC encryption schema.");
        }
        // PBKDF2 uses HMAC-SHA1 with the salt and iteration count read above; the result replaces
        // data so the code below treats both paths alike.
        data = CryptoUtil.decryptKey(encryptedKey, pwd, "DES-EDE3-CBC", keySalt, false, "hmacsha1", iterationCount, iv);
      }
      reader = new Asn1Reader(data);
      reader.decode();
      // The second element of the decoded structure carries the algorithm OID: rsaEncryption,
      // id-dsa or id-ecPublicKey picks the holder, which receives the whole PKCS#8 bytes.
      final String keyAlgorithmOid = reader.child(1).oid();
      if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
        kh = new RsaPrivateKeyHolder(data, alias);
      } else if (keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
        kh = new DsaPrivateKeyHolder(data, alias);
      } else if (keyAlgorithmOid.equals("1.2.840.10045.2.1")) {
        kh = new Pkcs8EcKeyHolder(data, alias);
      } else {
        throw new StoreException(271, "Cannot open certificate store: unknown algorithm OID: " + keyAlgorithmOid);
      }
    } catch (StoreException ex) {
      throw ex;
    } catch (Exception ex) {
      // Other exceptions, such as a failed decode or decryption, become code 271 with the cause's
      // message.
      throw new StoreException(271, "Failed to decode PKCS8 private key: " + StoreException.messageOf(ex));
    }
    return kh;
  }

  /**
   * The first child holds the algorithm OID; the same three OIDs as in parsePkcs8Key choose RSA,
   * DSA or EC, and any other OID is a 271 error.
   */
  private static KeyHolder parsePublicKeyInfo(byte[] data, final String alias) {
    KeyHolder kh = null;
    Asn1Reader reader = null;
    try {
      reader = new Asn1Reader(data);
      reader.decode();
      final String oid = reader.child(0).oid();
      if (oid.equals("1.2.840.113549.1.1.1")) {
        kh = new RsaPublicKeyHolder(data, alias);
      } else if (oid.equals("1.2.840.10040.4.1")) {
        kh = new DsaPublicKeyHolder(data, alias);
      } else {
        if (!oid.equals("1.2.840.10045.2.1")) {
          throw new StoreException(271, "Cannot open certificate store: unknown algorithm OID: " + oid);
        }
        kh = new EcPublicKeyHolder(data, alias);
      }
    } catch (StoreException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new StoreException(271, "Failed to decode public key: " + StoreException.messageOf(ex));
    }
    return kh;
  }

  /**
   * Same text that parseOpenSshKey compares the magic against.
   */
  public static final String OPENSSH_MAGIC = "openssh-key-v1";

  /**
   * When issuer and serial are both non-empty only the issuer branch of findCertificate runs; if
   * either is empty the alias branch runs with an empty alias.
   */
  @Override
  public CertificateInfo findInfo(final String issuer, final String serial) {
    return this.findCertificate(issuer, serial, "", null);
  }

  /**
   * Empty issuer and serial force the alias branch of findCertificate.
   */
  @Override
  public CertificateInfo findInfoByHash(final String alias, final byte[] hashData) {
    return this.findCertificate("", "", alias, hashData);
  }

  /**
   * Scans every entry, then builds a CertificateInfo. Issuer mode keeps the last entry that
   * matches. Alias mode stops at "*" or at an exact or normalized match, otherwise keeps the first
   * substring match, and an entry whose base64 form equals hashData overrides. Loaded public key
   * data takes priority over any found certificate.
   */
  protected CertificateInfo findCertificate(final String issuer, final String serial, final String alias, final byte[] hashData) {
    CertificateEntry found = null;
    for (int i = 0; i < entries.size(); ++i) {
      final CertificateEntry e = (CertificateEntry) entries.get(i);
      if (issuer.length() > 0 && serial.length() > 0) {
        final String targetIssuer = this.issuerOf(e.holder);
        final String targetSerial = this.serialOf(e.holder);
        // Serials compare ignoring case but must carry the zero padding of serialOf: 1A does not
        // match 001A.
        if (targetIssuer.equals(issuer) && targetSerial.toUpperCase().equals(serial.toUpperCase())) {
          found = e;
        }
      } else {
        final String subject = aliasOf(e.holder);
        // "*" takes the first entry and stops, so no later hash match is considered.
        if (alias.equals("*")) {
          found = e;
          break;
        }
        if (TextUtil.matchesIgnoreCase(subject, alias) || TextUtil.matchesIgnoreCase(CryptoUtil.normalizeName(subject), CryptoUtil.normalizeName(alias))) {
          found = e;
          break;
        }
        // Substring matches count only while nothing is found; with an empty alias every subject
        // contains it, so the first entry is picked unless a later entry matches exactly or by
        // hash.
        if (found == null && (subject.toLowerCase().indexOf(alias.toLowerCase()) > -1 || CryptoUtil.normalizeName(subject).toLowerCase().indexOf(CryptoUtil.normalizeName(alias.toLowerCase())) > -1)) {
          found = e;
        }
        // hashData is compared with the base64 text from encodedOf, so callers must pass those
        // base64 bytes.
        if (TextUtil.bytesEqual(hashData, this.encodedOf(e.holder))) {
          found = e;
        }
      }
    }
    final CertificateInfo c = new CertificateInfo();
    // Bare-key mode: the info describes the loaded public key, with fingerprints taken over key
    // bytes rather than a certificate.
    if (this.publicKeyData != null && this.publicKeyData.length > 0) {
      c.setRaw(this.publicKeyData);
      final int keyType = this.keyPair == null ? 0 : this.keyPair.keyType();
      if (keyType == 1) {
        c.setKeyAlgorithm("RSA");
      } else if (keyType == 2) {
        c.setKeyAlgorithm("DSA");
      } else if (keyType == 3) {
        c.setKeyAlgorithm("ECC");
      }
      byte[] keyData = PemCertificateStore.EMPTY;
      // PEM text goes through rawBytes and other data through unwrap before hashing.
      if (CryptoUtil.pemReader.match(TextUtil.bytesToString(this.publicKeyData)).hasMatch()) {
        keyData = CryptoUtil.rawBytes(this.publicKeyData);
      } else {
        keyData = CryptoUtil.unwrap(this.publicKeyData);
      }
      c.setMd5(CryptoUtil.digestHex("MD5", keyData));
      c.setSha1(CryptoUtil.digestHex("SHA1", keyData));
      c.setSha256(CryptoUtil.digestHex("SHA256", keyData));
      // raw is then replaced by the key holder's own raw form, after the fingerprints were
      // computed from publicKeyData.
      if (this.keyPair != null) {
        c.setRaw(this.keyPair.raw());
      }
    } else if (found != null) {
      // Certificate mode copies every descriptive field from the found holder; fingerprints use
      // holder.encoded(), not the base64 form.
      this.selectedAlias = aliasOf(found.holder);
      c.setRaw(this.encodedOf(found.holder));
      c.setNotBefore(this.notBeforeDate(found.holder));
      c.setNotAfter(this.notAfterDate(found.holder));
      c.setExtensions(this.extensionList(found.holder));
      c.setIssuer(this.issuerOf(found.holder));
      c.setSubject(found.alias);
      c.setKeyAlgorithm(this.keyAlgorithm(found.holder));
      c.setKeySize(this.keySize(found.holder));
      c.setSerial(this.serialOf(found.holder));
      c.setSignatureAlgorithm(this.signatureAlgorithm(found.holder));
      c.setSelectedAlias(this.selectedAlias);
      c.setMd5(CryptoUtil.digestHex("MD5", found.holder.encoded()));
      c.setSha1(CryptoUtil.digestHex("SHA1", found.holder.encoded()));
      c.setSha256(CryptoUtil.digestHex("SHA256", found.holder.encoded()));
      c.setVersion(this.version(found.holder));
      c.setLabel(found.label);
      c.setGenerated(found.generated);
    } else if (this.keyPair == null) {
      // Code 272 only when there is no public key data, no match and no key; a key with no match
      // returns an empty CertificateInfo.
      throw new StoreException(272, "Cannot find specified certificate.");
    }
    // Whatever is returned is remembered for getX509, including an empty result.
    this.certificateData = c.raw();
    return c;
  }

  @Override
  public void remove(final String pwd) {
    throw new StoreException(702, "Not implemented.");
  }

  /**
   * Base64 form of the holder's encoding; used for hash comparison and as the PEM body in chains
   * and enumeration.
   */
  protected byte[] encodedOf(final CertificateHolder cert) {
    return TextUtil.encodeBase64(cert.encoded());
  }

  protected String notBeforeDate(final CertificateHolder h) {
    return DateUtil.format(CryptoUtil.toDate(h.data.tbs.validity.notBefore.millis, h.data.tbs.validity.notBefore.zone), "dd-MMM-yyyy HH:mm:ss");
  }

  protected String notAfterDate(final CertificateHolder h) {
    return DateUtil.format(CryptoUtil.toDate(h.data.tbs.validity.notAfter.millis, h.data.tbs.validity.notAfter.zone), "dd-MMM-yyyy HH:mm:ss");
  }

  /**
   * Empty vector when the certificate has no extensions block.
   */
  protected Vector extensionList(final CertificateHolder h) {
    Vector v = new Vector();
    if (h.data.tbs.extensions.present) {
      final ExtensionSet eset = new ExtensionSet();
      eset.setItems(h.data.tbs.extensions.items);
      v = CryptoUtil.toVector(eset);
    }
    return v;
  }

  protected String issuerOf(final CertificateHolder cert) {
    return CryptoUtil.nameToString(cert.data.tbs.issuer.name);
  }

  protected static String publicKeyInfoOf(final CertificateHolder cert) {
    return CryptoUtil.publicKeyString(cert.data.tbs.publicKeyInfo);
  }

  protected String keyAlgorithm(final CertificateHolder cert) {
    return CryptoUtil.algorithmName(cert.data.tbs.publicKeyInfo);
  }

  protected int keySize(final CertificateHolder cert) {
    return CryptoUtil.keyLength(cert.data.tbs.publicKeyInfo);
  }

  /**
   * Upper-case hex padded with zeros to two digits per stored byte: bytes 00 1A give 26, printed
   * as 1A, padded to 001A. Reading the bytes as unsigned keeps a leading 0x80 byte positive.
   */
  protected String serialOf(final CertificateHolder cert) {
    final byte[] numRaw = cert.data.tbs.serial.value;
    final BigInteger num = new BigInteger(1, numRaw);
    String str = num.toString(16).toUpperCase();
    final int n = str.length();
    for (int i = n; i < numRaw.length * 2; ++i) {
      str = "0" + str;
    }
    return str;
  }

  protected String signatureAlgorithm(final CertificateHolder cert) {
    return CryptoUtil.oidName(cert.data.signature.algorithm.value);
  }

  protected static String aliasOf(final CertificateHolder cert) {
    return CryptoUtil.nameToString(cert.data.tbs.subject.name);
  }

  protected String version(final CertificateHolder cert) {
    // The stored X.509 version counts from zero, so 0 is V1 and 2 is V3; other values give an
    // empty string.
    switch (((CertVersion) cert.data.tbs.version.value).value) {
      case 0: {
        return "V1";
      }
      case 1: {
        return "V2";
      }
      case 2: {
        return "V3";
      }
      default: {
        return "";
      }
    }
  }

  /**
   * Alias and password are ignored; the single loaded key is returned, or null when none was
   * loaded.
   */
  @Override
  public PrivateKey getPrivateKey(final String alias, final String pwd) {
    if (this.keyPair != null) {
      return this.keyPair.privateKey();
    }
    return null;
  }

  /**
   * A loaded key always wins; only without one are certificates searched. Unlike findCertificate,
   * "*" keeps the last entry, exact matches are case-sensitive, and a later exact match replaces
   * an earlier substring match.
   */
  @Override
  public PublicKey getPublicKey(final String alias, final byte[] hashData) {
    if (this.keyPair != null) {
      return this.keyPair.publicKey();
    }
    CertificateEntry found = null;
    for (int i = 0; i < entries.size(); ++i) {
      final CertificateEntry e = (CertificateEntry) entries.get(i);
      if (alias.equals("*")) {
        found = e;
      } else if (aliasOf(e.holder).equals(alias)) {
        found = e;
      } else if (found == null && aliasOf(e.holder).indexOf(alias) > -1) {
        found = e;
      }
      if (TextUtil.bytesEqual(hashData, this.encodedOf(e.holder))) {
        found = e;
      }
    }
    // No match gives null rather than an exception.
    return this.toPublicKey(found != null ? found.holder : null);
  }

  protected PublicKey toPublicKey(final CertificateHolder cert) {
    if (cert == null) {
      return null;
    }
    return CryptoUtil.parsePublicKey(cert.data.tbs.publicKeyInfo);
  }

  @Override
  public String getPublicKeyText(final String alias, final byte[] hashData) {
    // Same matching as getPublicKey, but here a matching certificate takes priority over the
    // loaded key.
    CertificateEntry found = null;
    for (int i = 0; i < entries.size(); ++i) {
      final CertificateEntry e = (CertificateEntry) entries.get(i);
      if (alias.equals("*")) {
        found = e;
      } else if (aliasOf(e.holder).equals(alias)) {
        found = e;
      } else if (found == null && aliasOf(e.holder).indexOf(alias) > -1) {
        found = e;
      }
      if (TextUtil.bytesEqual(hashData, this.encodedOf(e.holder))) {
        found = e;
      }
    }
    byte[] pk = PemCertificateStore.EMPTY;
    PublicKey key = null;
    String type = "";
    if (found != null && found.holder != null) {
      key = this.toPublicKey(found.holder);
      type = this.keyAlgorithm(found.holder);
    } else if (this.keyPair != null) {
      key = this.keyPair.publicKey();
      if (this.keyPair.keyType() == 1) {
        type = "RSA";
      } else if (this.keyPair.keyType() == 2) {
        type = "DSA";
      } else if (this.keyPair.keyType() == 3) {
        type = "ECC";
      }
    }
    if (key != null) {
      pk = key.getEncoded();
    }
    // The encoded key is wrapped in a PEM block labelled by algorithm; any other type leaves the
    // bytes unwrapped, and with no key the result is the text of an empty array.
    if (type.equals("RSA")) {
      pk = TextUtil.wrapPem(pk, "RSA PUBLIC KEY");
    } else if (type.equals("DSA")) {
      pk = TextUtil.wrapPem(pk, "DSA PUBLIC KEY");
    } else if (type.equals("ECC")) {
      pk = TextUtil.wrapPem(pk, "EC PUBLIC KEY");
    }
    return TextUtil.convert(pk);
  }

  /**
   * Alias and password are ignored; returns the loaded private key in PEM labelled by getKeyType,
   * null without a key, and null on any exception. A holder without a private key gives a PEM
   * block around empty bytes.
   */
  @Override
  public String getPrivateKeyText(final String alias, final String pwd) {
    try {
      if (this.keyPair == null) {
        return null;
      }
      final PrivateKey pk = this.keyPair.privateKey();
      byte[] keyData = PemCertificateStore.EMPTY;
      if (pk != null) {
        keyData = pk.getEncoded();
      }
      switch (this.getKeyType()) {
        case 1: {
          keyData = TextUtil.wrapPem(keyData, "RSA PRIVATE KEY");
          break;
        }
        case 2: {
          keyData = TextUtil.wrapPem(keyData, "DSA PRIVATE KEY");
          break;
        }
        case 3: {
          keyData = TextUtil.wrapPem(keyData, "EC PRIVATE KEY");
          break;
        }
      }
      return TextUtil.convert(keyData);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Alias is ignored; true only when a holder is loaded and exposes a private key, and any
   * exception reads as false.
   */
  @Override
  public boolean hasPrivateKey(final String alias) {
    try {
      if (this.keyPair == null) {
        return false;
      }
      return this.keyPair.privateKey() != null;
    } catch (Exception ex) {
      return false;
    }
  }

  @Override
  public String getDescription(final String alias) {
    return "";
  }

  /**
   * 0 for an empty store, -1 for certificates only, otherwise the holder's type code, which this
   * class treats as 1 RSA, 2 DSA, 3 EC.
   */
  @Override
  public int getKeyType() {
    if (this.keyPair == null) {
      if (this.entries.size() > 0) {
        return -1;
      }
      return 0;
    } else {
      return this.keyPair.keyType();
    }
  }

  /**
   * The last entry whose alias equals the argument is the leaf, and with no match the first entry
   * is used. The leaf is followed by its verified issuers in order, each as a PEM CERTIFICATE
   * block.
   */
  @Override
  public CertificateChainItem[] getChain(final String alias) {
    final Vector items = new Vector();
    CertificateHolder ch = null;
    for (int i = 0; i < this.entries.size(); ++i) {
      final CertificateEntry e = (CertificateEntry) this.entries.get(i);
      if (e.alias.equals(alias)) {
        ch = e.holder;
      }
    }
    if (ch == null && this.entries.size() > 0) {
      ch = ((CertificateEntry) this.entries.get(0)).holder;
    }
    if (ch != null) {
      items.add(new CertificateChainItem(TextUtil.wrapPem(this.encodedOf(ch), "CERTIFICATE")));
      this.collectChainInto(ch, items);
    }
    return (CertificateChainItem[]) items.toArray(new CertificateChainItem[0]);
  }

  /**
   * Walks upward by issuer name: a self-issued certificate ends the chain, and the first entry
   * whose subject equals the issuer and whose signature verifies is added, then the walk continues
   * from it. Candidates that fail or throw during verification are skipped; if none verifies, the
   * chain ends.
   */
  private void collectChainInto(final CertificateHolder ch, final Vector items) {
    final String ownSubject = aliasOf(ch);
    final String ownIssuer = this.issuerOf(ch);
    if (ownSubject.equals(ownIssuer)) {
      return;
    }
    for (int i = 0; i < this.entries.size(); ++i) {
      final CertificateEntry e = (CertificateEntry) this.entries.get(i);
      final String subject = aliasOf(e.holder);
      if (ownIssuer.equals(subject)) {
        final CertificateChainItem parent = new CertificateChainItem(TextUtil.wrapPem(this.encodedOf(e.holder), "CERTIFICATE"));
        try {
          if (!CryptoUtil.verify(ch.data, parent)) {
            continue;
          }
        } catch (CryptoException ex) {
          continue;
        }
        items.add(parent);
        this.collectChainInto(e.holder, items);
        return;
      }
    }
  }

  /**
   * Reports every entry as PEM text with subject, issuer and serial; the last argument is always
   * false.
   */
  @Override
  public void enumerate(final CertificateVisitor v) throws Exception {
    for (int i = 0; i < this.entries.size(); ++i) {
      final CertificateHolder h = ((CertificateEntry) this.entries.get(i)).holder;
      v.visit(TextUtil.wrapPem(this.encodedOf(h), "CERTIFICATE"), aliasOf(h), this.issuerOf(h), this.serialOf(h), false);
    }
  }

  /**
   * Converts the items from getChain into X509Certificate objects in the same order.
   */
  @Override
  public Certificate[] getCertificates(final String alias) {
    final CertificateChainItem[] ci = this.getChain(alias);
    final Certificate[] out = new Certificate[ci.length];
    for (int i = 0; i < ci.length; ++i) {
      out[i] = CryptoUtil.parseX509(ci[i].encoded());
    }
    return out;
  }

  @Override
  public void setCertEntry(final String pwd, final Certificate cert, final PrivateKey key, final String val, final Certificate[] chain) {
    // Like the other write, import, export and generation methods, this throws code 702 because
    // the store only reads.
    throw new StoreException(702, "Functionality not available");
  }

  @Override
  public void addEntry(final String pwd, final int storeType, final int keyType, final int keySize, final CertificateChainItem cert, final CertificateInfo info, final Vector chain, final String val, final int storeType2, final String keyType2) {
    throw new StoreException(702, "Functionality not available");
  }

  @Override
  public byte[] getEncoded(final String val) {
    throw new StoreException(702, "Functionality not available");
  }

  @Override
  public void setKeyEntry(final String pwd, final String val, final String type, final int format) {
    throw new StoreException(702, "Functionality not available");
  }

  @Override
  public void importKey(final byte[] data, final String pass, final String dn, final int type) {
    throw new StoreException(702, "Functionality not available");
  }

  @Override
  public void importEntry(final String pwd, final int storeType, final int keyType, final int keySize, final CertificateChainItem cert, final CertificateInfo info, final Vector chain, final String val, final int storeType2, final String keyType2) {
    throw new StoreException(702, "Functionality not available");
  }

  @Override
  public String generate(final byte[] data, final long bits, final int storeType, final int algType, final String val) {
    throw new StoreException(702, "Functionality not available");
  }

  /**
   * Parses the bytes saved by the last findCertificate; null before any find or when that find
   * returned empty data. In bare-key mode those bytes come from the key rather than a certificate.
   */
  @Override
  public X509Certificate getX509() {
    if (this.certificateData != null && this.certificateData.length > 0) {
      return CryptoUtil.parseX509(this.certificateData);
    }
    return null;
  }

  @Override
  public void setX509(final X509Certificate cert) {
    throw new StoreException(702, "Functionality not available");
  }
}
