/*
 * A mutable record of certificate or key details: every field is public and also has a plain
 * setter, so a store can fill it either way, and raw() reads back the bytes. Nothing is checked or
 * derived here; each field holds whatever was last assigned to it.
 */
package RalveLin;

/**
 * What a store tells of a certificate, or of a key loaded without one: the fields are read as
 * they are, the store sets them.
 */
public class CertificateInfo {
  /**
   * raw() and setRaw pass the array by reference with no copy, so a later change to that array
   * changes what this record holds.
   */
  public byte[] raw;
  public String subject;
  public String issuer;
  public String serial;
  public String notBefore;
  public String notAfter;
  public String keyAlgorithm;
  /**
   * Stays 0 until set, just as the String fields stay null and generated stays false.
   */
  public int keySize;
  public String signatureAlgorithm;
  public String version;
  public String md5;
  public String sha1;
  public String sha256;
  /**
   * A raw Vector with no fixed element type, so whoever reads it must cast what they take out.
   */
  public java.util.Vector extensions;
  public String label;
  public String selectedAlias;
  public boolean generated;

  public byte[] raw() {
    return raw;
  }

  public void setRaw(final byte[] value) {
    this.raw = value;
  }

  public void setSubject(final String value) {
    this.subject = value;
  }

  public void setIssuer(final String value) {
    this.issuer = value;
  }

  public void setSerial(final String value) {
    this.serial = value;
  }

  public void setNotBefore(final String value) {
    this.notBefore = value;
  }

  public void setNotAfter(final String value) {
    this.notAfter = value;
  }

  public void setKeyAlgorithm(final String value) {
    this.keyAlgorithm = value;
  }

  public void setKeySize(final int value) {
    this.keySize = value;
  }

  public void setSignatureAlgorithm(final String value) {
    this.signatureAlgorithm = value;
  }

  public void setVersion(final String value) {
    this.version = value;
  }

  public void setMd5(final String value) {
    this.md5 = value;
  }

  public void setSha1(final String value) {
    this.sha1 = value;
  }

  public void setSha256(final String value) {
    this.sha256 = value;
  }

  public void setExtensions(final java.util.Vector value) {
    this.extensions = value;
  }

  public void setLabel(final String value) {
    this.label = value;
  }

  public void setSelectedAlias(final String value) {
    this.selectedAlias = value;
  }

  public void setGenerated(final boolean value) {
    this.generated = value;
  }
}
