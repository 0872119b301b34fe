package RalveLin;

/**
 * Collects the characters an XML parser hands over piece by piece and, on finish, gives them to
 * the handler as one text: onWhitespace when they are only whitespace, else onText.
 */
public class XmlEventReader
{
   private final SaxHandler handler;
   private final StringBuilder buffer = new StringBuilder();

   public XmlEventReader(SaxHandler handler)
   {
      this.handler = handler;
   }

   public void write(char[] chars, int start, int length)
   {
      this.buffer.append(chars, start, length);
   }

   public void finish()
   {
      if (this.buffer.length() == 0)
         return;
      String text = this.buffer.toString();
      this.buffer.setLength(0);
      if (text.trim().isEmpty())
         this.handler.onWhitespace(text);
      else
         this.handler.onText(text);
   }
}
