package RalveLin;

/**
 * Receives the events of an XML document parsed by XmlKeyStore without buffering: element starts
 * and ends, the characters in between, and the other parts of the document.
 */
public interface SaxHandler
{
   void startElement(String uri, String localName, String qName, boolean consumedText);
   void endElement(String uri, String localName, String qName, boolean consumedText);
   void characters(char[] chars, int start, int length);
   void onText(String text);
   void onWhitespace(String text);
   void onNamespace(String name, String value);
   void onPrefixMapping(String name, String value);
   void onAttributes(String name, String[] values);
   void onDocType(String text);
   void onDeclaration(String text);
   void onComment(String text);
   void onEntity(String uri, String localName, String qName, String value, String other, boolean flag);
   void onEntityReference(String text);
   void onIgnorable(String text);
}
