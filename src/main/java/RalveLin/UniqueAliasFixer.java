/*
 * A rewrite visitor that treats each accepted node as a Statement and, for select statements,
 * appends counters to column aliases that clash within the same schema. Exceptions raised while
 * fixing a node go into the caller's errors list instead of stopping the traversal.
 */
package RalveLin;

import java.util.List;

final class UniqueAliasFixer extends BaseVisitor {
  private List<Exception> errors;

  public UniqueAliasFixer(RewriteContext ctx, List<Exception> errors) {
    super(RewriteRule.FixUniqueAlias, ctx);
    this.errors = errors;
  }

  @Override
  protected void visit(Node node) {
    try {
      // A node that is not a Statement fails this cast, and the exception is collected like any
      // other.
      fixUniqueAliases((Statement)node);
    } catch (Exception e) {
      errors.add(e);
    }
  }

  @Override
  protected boolean accept(Node node) {
    return isApplicable(node);
  }

  private static Statement fixUniqueAliases(Statement stmt) throws Exception {
    if (stmt instanceof SelectStatement) {
      SelectStatement select = (SelectStatement)stmt;
      ColumnList<Column> columns = select.getColumns();
      select.getSet();
      select.getSetDefault();
      select.getDeclare();
      select.getLog();
      select.getExec();
      select.getCreate();
      select.getCall();
      select.getPrint();
      select.getIf();

      // The column list is edited in place and then set back on the statement.
      renameDuplicates(columns, select.getFromSchema());

      select.setColumns(columns);

      return select;
    }
    return stmt;
  }

  // Appends a counter to the alias of a column when other columns of the same
  // schema use the same alias.
  private static void renameDuplicates(ColumnList<Column> columns, Schema fromSchema) throws Exception {
    if (columns == null) return;
    // The loop runs from last to first and compares against the current aliases. For example,
    // three columns aliased "a" in one schema: i=2 sees two matches and becomes "a2", i=1 sees one
    // match and becomes "a1", and i=0 sees none and stays "a".
    for (int i = columns.size() - 1; i >= 0; i--) {
      Column c = columns.get(i);

      // Only ColumnAttribute columns, and ColumnDefinition columns that are not ComputedColumn,
      // are renamed.
      if ((!(c instanceof ColumnDefinition) || c instanceof ComputedColumn) && !(c instanceof ColumnAttribute))
          continue;
      String label = c.getAlias();
      int counter = 0;
      if (label != null) {
        for (int j = 0; j < columns.size(); j++) {
          Column cj = columns.get(j);
          if (j == i || cj.getAlias() == null) continue;
          boolean match = false;
          if (label.equals(cj.getAlias())) {
            // If both columns name a schema, the names must be equal ignoring case. If only one
            // does, that name must equal fromSchema's name. If neither does, the aliases match.
            if (cj.getSchema() != null && c.getSchema() != null) {
              if (cj.getSchema().getName().equalsIgnoreCase(c.getSchema().getName())) {
                match = true;
              }
            } else {
              if (cj.getSchema() != null) {
                if (cj.getSchema().getName().equalsIgnoreCase(fromSchema.getName())) {
                  match = true;
                }
              } else if (c.getSchema() != null) {
                if (c.getSchema().getName().equalsIgnoreCase(fromSchema.getName())) {
                  match = true;
                }
              } else if (cj.getSchema() == null && c.getSchema() == null) {
                match = true;
              }
            }
          }
          if (match) {
            counter++;
          }
        }
      }
      if (counter > 0) {
        label = label + counter;
        // The replacement keeps every property of the original column except the alias.
        if (c instanceof ColumnDefinition) {
          c = new ColumnDefinition(c.getSchema(), c.getName(), label, c.getDataType());
        } else if (c instanceof ColumnAttribute) {
          c = new ColumnAttribute(c.getName(), label, ((ColumnAttribute)c).getAttributeName(), ((ColumnAttribute)c).getAttributeValue());
        }
        columns.set(i, c);
      }
    }
  }
}
