package RalveLin;

import java.util.EnumSet;
import java.util.Set;

/** Which rewrite rules are on while a statement is prepared: all of them. */
public class RewriteContext {
  private final Set<RewriteRule> rules = EnumSet.allOf(RewriteRule.class);

  public boolean isEnabled(RewriteRule rule) {
    return rules.contains(rule);
  }
}
