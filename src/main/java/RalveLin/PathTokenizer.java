/*
 * Splits a path string into tokens on dots and brackets, and serves the tokens in order through
 * nextToken; isExpression separately decides whether a string uses the dot or bracket syntax
 * rather than a slash path.
 */
package RalveLin;

import java.util.Vector;

/*
 * Parses a path or expression into a list of path tokens.
 */
class PathTokenizer 
{
   private Vector<String> tokens = null;
   private int index = 0;
   
   /**
    * The token list is cleared but kept, so hasMoreTokens returns false until setPath is called
    * again.
    */
   public void reset() { if (tokens != null) tokens.clear(); index = 0; }

   public void setPath(String path) {
      tokens = tokenize(path);
      index = 0;
   }

   /**
    * Returns null when no path is set or all tokens have been used.
    */
   public String nextToken() {
      return ((tokens != null && hasMoreTokens()) ? tokens.get(index++) : null);
   }

   public boolean hasMoreTokens() {
      return (tokens != null && (index < tokens.size()));
   }

   public static boolean isExpression(String path) 
   {
      if (TextUtil.isEmpty(path))
         return false;
      if (path.charAt(0) == '$')
         return true;
      if (path.charAt(0) == '/')
         return false;
      // A quoted bracket such as "a['b']" marks an expression even without a leading $.
      if (path.indexOf("['") >= 0 && path.indexOf("']") > 0)
         return true;
      
      // "a.b" is an expression, while ".b", "a..b" and "a./b" are not, because the first dot must
      // have a character before it and be followed by neither a dot nor a slash.
      int dot = path.indexOf('.');
      if (dot > 0 && path.length() > (dot + 1) && 
          path.charAt(dot + 1) != '.' &&
          path.charAt(dot + 1) != '/')
         return true;
      
      return false;
   }
      
   // this is not a general-purpose tokenizer, it is designed for parsing out a path string
   private static Vector<String> tokenize(String path) 
   {
      Vector<String> result = new Vector<String>();
      char ch, last = '0';
      int start = 0, pos = 0, length = path.length();

      if (length <= 0)
         return result;

      while (pos < length) {
         ch = path.charAt(pos);
         switch (ch) {
            case '.':
               // A second dot in a row emits "..", so "a..b" gives "a", "..", "b".
               if (last == '.') {
                  result.add("..");
               }
               else if ((pos - start) > 0) {
                  result.add(TextUtil.substring(path, start, pos));
               }
               start = pos + 1;
               break;
            case '[':
               if ((pos - start) > 0) {
                  result.add(TextUtil.substring(path, start, pos));
               }
               // The token starts at the bracket itself, so a plain index keeps its brackets:
               // "b[0]" gives "b" and "[0]".
               start = pos;
               break;
            case ']':
               if (last == '\'') {
                  // A quote before the closing bracket drops the quote marks and brackets:
                  // "x['k']" gives "x" and "k".
                  result.add(TextUtil.substring(path, start + 2, pos - 1));
               }
               else {
                  result.add(TextUtil.substring(path, start, pos + 1));
               }
               start = pos + 1;
               break;
         }
         last = ch;
         pos++;
      }
      
      // Text after the last separator becomes the final token.
      if (start < length)
         result.add(TextUtil.substring(path, start));
      
      return result;
   }
}
