package RalveLin;

import java.util.EnumSet;
import java.util.Set;

/** Which rewrite rules are on while a statement is prepared. */
public class RewriteContext {
  private final Set<RewriteRule> rules;

  public RewriteContext(Set<RewriteRule> rules) {
    this.rules = EnumSet.copyOf(rules);
  }

  public RewriteContext() {
    this(EnumSet.allOf(RewriteRule.class));
  }

  public boolean isEnabled(RewriteRule rule) {
    return rules.contains(rule);
  }
}
