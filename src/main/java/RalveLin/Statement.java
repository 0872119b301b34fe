package RalveLin;

import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.statement.create.view.AlterView;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

/**
 * A parsed SQL statement: a SELECT, or a CREATE VIEW / ALTER VIEW with the view as its target
 * and its SELECT.
 */
public class Statement extends Node {
  private final StatementType type;
  private final Schema target;
  private final SelectStatement select;

  protected Statement(StatementType type, Schema target, SelectStatement select) {
    this.type = type;
    this.target = target;
    this.select = select;
  }

  public StatementType getType() {
    return type;
  }

  /** The table or view the statement works on. */
  public Schema getTarget() {
    return target;
  }

  public SelectStatement getSelect() {
    return select;
  }

  /** Parses one SQL statement; a syntax error names its line and column. */
  public static Statement parse(String sql) throws ParseException2 {
    net.sf.jsqlparser.statement.Statement parsed;
    try {
      parsed = CCJSqlParserUtil.parse(sql);
    } catch (JSQLParserException e) {
      Token token = null;
      for (Throwable t = e; t != null && token == null; t = t.getCause()) {
        if (t instanceof net.sf.jsqlparser.parser.ParseException) token = ((net.sf.jsqlparser.parser.ParseException)t).currentToken;
      }
      if (token != null && token.next != null) token = token.next;
      if (token == null) throw new ParseException2("300", "SQL syntax error: " + e.getMessage(), e);
      throw new ParseException2("300", "SQL syntax error at line " + token.beginLine + ", column "
          + token.beginColumn + " near '" + token.image + "'.", e);
    }
    if (parsed instanceof CreateView) {
      CreateView view = (CreateView)parsed;
      return new Statement(StatementType.CREATEVIEW, SelectStatement.toSchema(view.getView()), select(view.getSelect()));
    }
    if (parsed instanceof AlterView) {
      AlterView view = (AlterView)parsed;
      return new Statement(StatementType.ALTERVIEW, SelectStatement.toSchema(view.getView()), select(view.getSelect()));
    }
    if (parsed instanceof Select) return select((Select)parsed);
    throw ErrorFactory.create("300", "Statement not supported: {0}", new Object[] {sql});
  }

  /** Parses a statement for execution: the rewrite rules on in ctx are applied to it. */
  public static Statement prepare(String sql, RewriteContext ctx, List<Exception> errors) throws ParseException2 {
    Statement stmt = parse(sql);
    new UniqueAliasFixer(ctx, errors).apply(stmt);
    return stmt;
  }

  private static SelectStatement select(Select select) throws ParseException2 {
    if (!(select instanceof PlainSelect)) throw ErrorFactory.create("300", "Only a plain SELECT is supported: {0}", new Object[] {select});
    return new SelectStatement((PlainSelect)select);
  }
}
