package RalveLin;

/** A rewrite rule's visitor: a node it accepts is visited. */
abstract class BaseVisitor {
  protected final RewriteRule rule;
  protected final RewriteContext context;

  protected BaseVisitor(RewriteRule rule, RewriteContext context) {
    this.rule = rule;
    this.context = context;
  }

  protected abstract void visit(Node node);

  protected abstract boolean accept(Node node);

  /** True when the rule is on in the context. */
  protected boolean isApplicable(Node node) {
    return node != null && context.isEnabled(rule);
  }

  public void apply(Node node) {
    if (accept(node)) visit(node);
  }
}
