package RalveLin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A record pattern, and the reader of its matches in one text: match gives a reader at the first
 * match, next moves to the following one.
 */
public class RecordReader {
  private final Pattern pattern;
  private Matcher matcher;
  private boolean found;

  public RecordReader(final String regex) {
    this.pattern = Pattern.compile(regex);
  }

  public RecordReader match(final String text) {
    final RecordReader r = new RecordReader(pattern.pattern());
    r.matcher = pattern.matcher(text == null ? "" : text);
    r.found = r.matcher.find();
    return r;
  }

  public boolean hasMatch() {
    return found;
  }

  public String group(final int i) {
    return matcher.group(i);
  }

  public boolean next() {
    found = matcher.find();
    return found;
  }
}
