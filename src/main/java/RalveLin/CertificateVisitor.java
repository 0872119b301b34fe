package RalveLin;

/**
 * Called by a store's enumerate for each certificate: its PEM text, subject, issuer and serial.
 */
public interface CertificateVisitor {
  void visit(byte[] pem, String subject, String issuer, String serial, boolean hasKey) throws Exception;
}
