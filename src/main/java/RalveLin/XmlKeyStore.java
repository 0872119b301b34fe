package RalveLin;

import java.util.Vector;

/**
 * An XML document read with XmlElement's loader. Buffering (the default) keeps the element tree
 * in root, where select moves by path ("/a/b[2]/c", "../d", "/" for the root) and getText and
 * count read the selected element. Without buffering, parse hands the document to the handler as
 * SAX events instead.
 */
public class XmlKeyStore
{
   public XmlElement root;
   private Object handler;
   private boolean buffering = true;
   private boolean secure = false;
   /** The selected element and its ancestors, root first; empty before the first select. */
   private final Vector<XmlElement> selection = new Vector<XmlElement>();

   public XmlKeyStore(XmlElement root, Object handler)
   {
      this.root = root;
      this.handler = handler;
   }

   public void setHandler(Object handler) { this.handler = handler; }

   public void setBuffering(boolean buffering) { this.buffering = buffering; }

   /** True refuses documents with a DOCTYPE. */
   public void setSecure(boolean secure) { this.secure = secure; }

   public void reset()
   {
      this.root = null;
      this.selection.clear();
   }

   /** Text that is not well-formed XML throws a StoreException with the loader's ParseException2. */
   public void parse(String xml)
   {
      XmlElement element;
      try {
         element = XmlElement.parse(xml, this.secure);
      }
      catch (ParseException2 e) {
         throw new StoreException(e, 271, "Invalid XML: " + e.getMessage());
      }
      this.selection.clear();
      if (this.buffering)
         this.root = element;
      else if (this.handler instanceof SaxHandler)
         fire((SaxHandler)this.handler, element);
   }

   /**
    * Each element's own text comes as characters after its start; the handler is asked to flush
    * (onEvent(1), when it is a ProgressListener) before each start and end.
    */
   private void fire(SaxHandler h, XmlElement element)
   {
      String local = element.name.substring(element.name.indexOf(':') + 1);
      flush(h);
      h.startElement("", local, element.name, false);
      char[] text = element.text().toCharArray();
      if (text.length > 0)
         h.characters(text, 0, text.length);
      for (XmlElement child : element.getChildren())
         fire(h, child);
      flush(h);
      h.endElement("", local, element.name, true);
   }

   private static void flush(SaxHandler h)
   {
      if (h instanceof ProgressListener)
         ((ProgressListener)h).onEvent(1);
   }

   public void select(String path) throws ParseException2
   {
      Vector<XmlElement> next = locate(path);
      if (next == null)
         throw new ParseException2("xml", "No element at " + path);
      // "/" alone selects the root element.
      if (next.isEmpty() && this.root != null)
         next.add(this.root);
      this.selection.clear();
      this.selection.addAll(next);
   }

   /**
    * The element at the path and its ancestors, root first, or null when there is none. A step
    * may pick among same-named elements by position ("b[2]") or attribute ("b[@name='x']").
    */
   protected Vector<XmlElement> locate(String path)
   {
      Vector<XmlElement> next = new Vector<XmlElement>(path.startsWith("/") ? new Vector<XmlElement>() : this.selection);
      for (String step : path.split("/"))
      {
         if (step.isEmpty() || step.equals("."))
            continue;
         if (step.equals("..")) {
            if (next.isEmpty())
               return null;
            next.remove(next.size() - 1);
            continue;
         }
         int bracket = step.indexOf('[');
         String name = bracket < 0 ? step : step.substring(0, bracket);
         String predicate = bracket < 0 ? "1" : step.substring(bracket + 1, step.lastIndexOf(']'));
         String attribute = null, value = null;
         int position = 1;
         if (predicate.startsWith("@")) {
            int eq = predicate.indexOf('=');
            attribute = predicate.substring(1, eq).trim();
            value = predicate.substring(eq + 1).trim();
            value = value.substring(1, value.length() - 1);
         }
         else
            position = Integer.parseInt(predicate);
         XmlElement found = null;
         Vector<XmlElement> candidates = new Vector<XmlElement>();
         if (next.isEmpty()) {
            if (this.root != null)
               candidates.add(this.root);
         }
         else
            candidates = next.lastElement().getChildren();
         for (XmlElement child : candidates) {
            if (child.hasName(name) && (attribute == null || value.equals(attributeOf(child, attribute))) && --position == 0) {
               found = child;
               break;
            }
         }
         if (found == null)
            return null;
         next.add(found);
      }
      return next;
   }

   private static String attributeOf(XmlElement element, String name)
   {
      for (String[] attribute : element.attributes)
         if (attribute[0].equals(name))
            return attribute[1];
      return null;
   }

   /** The selected element, or null before the first select. */
   protected XmlElement selected()
   {
      return this.selection.isEmpty() ? null : this.selection.lastElement();
   }

   /** The selected element's own text; "" before the first select. */
   public String getText()
   {
      return this.selection.isEmpty() ? "" : this.selection.lastElement().text();
   }

   /** The number of elements in the selected element (before the first select, 1 for the root). */
   public int count()
   {
      if (this.selection.isEmpty())
         return this.root == null ? 0 : 1;
      return this.selection.lastElement().childCount();
   }
}
