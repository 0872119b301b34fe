/*
 * Turns a JSqlParser PlainSelect into this statement's model, all in the constructor. The FROM
 * table and the joins are read first so that column prefixes in the select list can be resolved
 * against them. Each select item then becomes a column definition or a computed column, and the
 * remaining clauses are kept only as their SQL text. After construction only the column list can
 * be replaced.
 */
package RalveLin;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * A parsed SELECT: the select list, the FROM table and its joins, and the text of the WHERE,
 * GROUP BY, HAVING and ORDER BY clauses, LIMIT and OFFSET (null where the SQL has none).
 */
public class SelectStatement extends Statement {
  private ColumnList<Column> columns = new ColumnList<Column>();
  private Schema table;
  private final List<TableJoin> joins = new ArrayList<TableJoin>();
  private String where;
  private String groupBy;
  private String having;
  private String orderBy;
  private String limit;
  private String offset;

  SelectStatement(PlainSelect ps) throws ParseException2 {
    super(StatementType.SELECT, null, null);
    // A SELECT without FROM leaves table null, so getTarget, getTable and getFromSchema return
    // null.
    if (ps.getFromItem() != null) table = toSchema(ps.getFromItem());
    if (ps.getJoins() != null) {
      for (Join j : ps.getJoins()) {
        // A comma join or CROSS JOIN both become "CROSS"; a join with none of the flags, such as a
        // plain JOIN, becomes "INNER".
        String type = j.isLeft() ? "LEFT" : j.isRight() ? "RIGHT" : j.isFull() ? "FULL"
            : j.isCross() || j.isSimple() ? "CROSS" : "INNER";
        List<String> on = new ArrayList<String>();
        // Several ON expressions are joined with AND; no ON gives a null condition.
        for (Expression e : j.getOnExpressions()) on.add(e.toString());
        joins.add(new TableJoin(type, toSchema(j.getFromItem()), on.isEmpty() ? null : String.join(" AND ", on)));
      }
    }
    for (SelectItem<?> item : ps.getSelectItems()) {
      Expression e = item.getExpression();
      String alias = item.getAlias() == null ? null : item.getAlias().getUnquotedName();
      // AllTableColumns is a kind of AllColumns in JSqlParser, so it is tested first; otherwise
      // "t.*" would lose its table.
      if (e instanceof AllTableColumns) {
        columns.getItems().add(new ColumnDefinition(findTable(((AllTableColumns)e).getTable()), "*", alias, null));
      } else if (e instanceof AllColumns) {
        columns.getItems().add(new ColumnDefinition(null, "*", alias, null));
      } else if (e instanceof net.sf.jsqlparser.schema.Column) {
        net.sf.jsqlparser.schema.Column c = (net.sf.jsqlparser.schema.Column)e;
        columns.getItems().add(new ColumnDefinition(findTable(c.getTable()), c.getUnquotedColumnName(), alias, null));
      } else {
        // Only function calls record their name, upper-cased: count(x) gives "COUNT"; other
        // expressions such as a + 1 get null.
        String function = e instanceof Function ? ((Function)e).getName().toUpperCase() : null;
        columns.getItems().add(new ComputedColumn(e.toString(), alias, function));
      }
    }
    where = text(ps.getWhere());
    having = text(ps.getHaving());
    if (ps.getGroupBy() != null) groupBy = ps.getGroupBy().getGroupByExpressionList().toString();
    if (ps.getOrderByElements() != null) {
      List<String> order = new ArrayList<String>();
      for (OrderByElement o : ps.getOrderByElements()) order.add(o.toString());
      orderBy = String.join(", ", order);
    }
    Limit l = ps.getLimit();
    if (l != null) {
      limit = text(l.getRowCount());
      offset = text(l.getOffset());
    }
    // A separate OFFSET clause overrides any offset read from LIMIT.
    if (ps.getOffset() != null) offset = text(ps.getOffset().getOffset());
  }

  static Schema toSchema(FromItem item) throws ParseException2 {
    // Subqueries and other non-table FROM items are rejected with code 300.
    if (!(item instanceof Table)) throw ErrorFactory.create("300", "Only tables can be selected from: {0}", new Object[] {item});
    Table t = (Table)item;
    return new Schema(t.getUnquotedName(), t.getAlias() == null ? null : t.getAlias().getUnquotedName());
  }

  /** The FROM or JOIN table a column prefix names, by alias or else by name. */
  private Schema findTable(Table prefix) {
    // Unprefixed columns get a null table; getFromSchema names the table they belong to.
    if (prefix == null || prefix.getName() == null) return null;
    String name = prefix.getUnquotedName();
    List<Schema> tables = new ArrayList<Schema>();
    if (table != null) tables.add(table);
    for (TableJoin j : joins) tables.add(j.getTable());
    // Aliases win over names: in "FROM T a JOIN a b", the prefix "a" resolves to T, not the joined
    // table a.
    for (Schema s : tables) if (name.equalsIgnoreCase(s.getAlias())) return s;
    for (Schema s : tables) if (name.equalsIgnoreCase(s.getName())) return s;
    // A prefix matching no FROM or JOIN table still yields a schema, one that is not among them.
    return new Schema(name, null);
  }

  /**
   * Expression text is JSqlParser's rendering, not the original SQL characters.
   */
  private static String text(Expression e) {
    return e == null ? null : e.toString();
  }

  /**
   * The FROM table is the statement's target; a join table never is.
   */
  @Override
  public Schema getTarget() {
    return table;
  }

  @Override
  public SelectStatement getSelect() {
    return this;
  }

  public ColumnList<Column> getColumns() {
    return columns;
  }

  public void setColumns(ColumnList<Column> columns) {
    this.columns = columns;
  }

  public Schema getTable() {
    return table;
  }

  public String getTableName() {
    return table == null ? null : table.getName();
  }

  /** The schema of the FROM table, which columns without a prefix belong to. */
  public Schema getFromSchema() {
    return table;
  }

  public List<TableJoin> getJoins() {
    return joins;
  }

  public String getWhere() {
    return where;
  }

  public String getGroupBy() {
    return groupBy;
  }

  public String getHaving() {
    return having;
  }

  public String getOrderBy() {
    return orderBy;
  }

  public String getLimit() {
    return limit;
  }

  public String getOffset() {
    return offset;
  }

  // The parts of a script around a SELECT: the parser reads single statements, so there are none.

  public Statement getSet() {
    return null;
  }

  public Statement getSetDefault() {
    return null;
  }

  public Statement getDeclare() {
    return null;
  }

  public Statement getLog() {
    return null;
  }

  public Statement getExec() {
    return null;
  }

  public Statement getCreate() {
    return null;
  }

  public Statement getCall() {
    return null;
  }

  public Statement getPrint() {
    return null;
  }

  public Statement getIf() {
    return null;
  }
}
