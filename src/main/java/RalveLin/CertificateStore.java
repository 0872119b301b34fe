/*
 * A contract for certificate stores: load takes the store's data with a numbered store type and a
 * password, and lookups by alias, by issuer and serial, or by hash return details, keys and
 * chains. Entries come in through setCertEntry, addEntry or importEntry, and enumerate hands each
 * certificate to a visitor. Only the signatures are fixed here; each implementation decides how
 * they behave.
 */
package RalveLin;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * A store of certificates and keys loaded from data, with lookups by alias, issuer and serial, or
 * hash. Store types, key types (1 RSA, 2 DSA, 3 EC) and error codes are the stores' numbers.
 */
public interface CertificateStore {
  void load(int storeType, byte[] data, String password);

  void reset();

  void remove(String pwd);

  CertificateInfo findInfo(String issuer, String serial);

  CertificateInfo findInfoByHash(String alias, byte[] hashData);

  PrivateKey getPrivateKey(String alias, String pwd);

  PublicKey getPublicKey(String alias, byte[] hashData);

  String getPublicKeyText(String alias, byte[] hashData);

  String getPrivateKeyText(String alias, String pwd);

  boolean hasPrivateKey(String alias);

  String getDescription(String alias);

  int getKeyType();

  CertificateChainItem[] getChain(String alias);

  /**
   * May pass on any Exception, since the visitor's visit itself declares one.
   */
  void enumerate(CertificateVisitor v) throws Exception;

  Certificate[] getCertificates(String alias);

  void setCertEntry(String pwd, Certificate cert, PrivateKey key, String val, Certificate[] chain);

  /**
   * addEntry and importEntry take the same ten parameters: two store type numbers, plus a key type
   * given both as a number and as a string.
   */
  void addEntry(String pwd, int storeType, int keyType, int keySize, CertificateChainItem cert, CertificateInfo info, Vector chain, String val, int storeType2, String keyType2);

  byte[] getEncoded(String val);

  void setKeyEntry(String pwd, String val, String type, int format);

  void importKey(byte[] data, String pass, String dn, int type);

  void importEntry(String pwd, int storeType, int keyType, int keySize, CertificateChainItem cert, CertificateInfo info, Vector chain, String val, int storeType2, String keyType2);

  String generate(byte[] data, long bits, int storeType, int algType, String val);

  /**
   * This pair reads and writes one X509Certificate and, unlike the lookups, takes no alias.
   */
  X509Certificate getX509();

  void setX509(X509Certificate cert);
}
