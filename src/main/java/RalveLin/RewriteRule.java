package RalveLin;

/** The rewrites applied to a statement parsed for execution. */
public enum RewriteRule {
  FixUniqueAlias
}
