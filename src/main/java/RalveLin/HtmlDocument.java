package RalveLin;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

/**
 * An HTML page read leniently (jsoup tidies it into well-formed XHTML) and then walked by path as
 * an XmlDocument, e.g. /html/body/form/input[@name='x'].
 */
public class HtmlDocument extends XmlDocument {

    public void load(String html) throws ParseException2 {
        Document page = Jsoup.parse(html);
        page.outputSettings().syntax(Document.OutputSettings.Syntax.xml).escapeMode(Entities.EscapeMode.xhtml).prettyPrint(false);
        parse(page.select("html").first().outerHtml());
    }

    public boolean exists(String path) {
        return locate(path) != null;
    }

    public int getAttributeCount() {
        return size();
    }

    public String getAttributeName(int index) {
        return nameAt(index);
    }

    public String getAttributeValue(int index) {
        return valueAt(index);
    }
}
