package RalveLin;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes CSV bytes in a charset as they arrive, in pieces that may split a character or a field,
 * and gives each field to the listener's onField and each record end to onRecordEnd. Fields may be
 * quoted ("" inside quotes is one quote); records end with LF or CRLF. A write of no bytes ends the
 * input: a last record without its line end is given then, and the next write starts afresh.
 */
public class ByteDecoder
{
   private final ResultListener listener;
   private final CharsetDecoder decoder;
   private ByteBuffer pending = ByteBuffer.allocate(0);
   private final StringBuilder field = new StringBuilder();
   private boolean quoted = false;
   /** The last character was the quote that closes a quoted part, or the quote of a "" pair. */
   private boolean quoteSeen = false;
   private boolean afterCr = false;
   /** Characters of a record have been read since the last record end. */
   private boolean inRecord = false;

   public ByteDecoder(String charset, ResultListener listener)
   {
      this.listener = listener;
      this.decoder = Charset.forName(charset).newDecoder()
         .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
   }

   public void write(byte[] bytes, int offset, int length)
   {
      if (length == 0) {
         if (this.inRecord) {
            endField();
            this.listener.onRecordEnd();
         }
         this.pending = ByteBuffer.allocate(0);
         this.decoder.reset();
         this.quoted = this.quoteSeen = this.afterCr = this.inRecord = false;
         return;
      }
      ByteBuffer in = ByteBuffer.allocate(this.pending.remaining() + length);
      in.put(this.pending).put(bytes, offset, length).flip();
      CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
      this.decoder.decode(in, out, false);
      // Bytes of a character cut at the end of this piece wait for the next one.
      this.pending = in;
      out.flip();
      while (out.hasRemaining())
         read(out.get());
   }

   private void read(char c)
   {
      boolean cr = this.afterCr;
      this.afterCr = false;
      this.inRecord = this.quoted || (c != '\r' && c != '\n');
      if (this.quoted) {
         if (c == '"')
            this.quoted = false;
         else
            this.field.append(c);
         this.quoteSeen = c == '"';
         return;
      }
      if (c == '"') {
         if (this.quoteSeen)
            this.field.append('"');
         this.quoted = true;
      }
      else if (c == ',') {
         endField();
      }
      else if (c == '\r') {
         endField();
         this.listener.onRecordEnd();
         this.afterCr = true;
      }
      else if (c == '\n') {
         if (!cr) {
            endField();
            this.listener.onRecordEnd();
         }
      }
      else {
         this.field.append(c);
      }
      this.quoteSeen = false;
   }

   private void endField()
   {
      this.listener.onField(this.field.toString());
      this.field.setLength(0);
   }
}
