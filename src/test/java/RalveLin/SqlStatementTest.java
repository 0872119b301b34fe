/*
 * Tests Statement.parse and Statement.prepare. The parse tests split a SELECT into its table,
 * joins, columns and clause texts, recognise view statements, and report error positions. The
 * prepare tests check how columns sharing an alias are renamed, and that a renaming failure is
 * collected in the caller's list instead of ending the call.
 */
package RalveLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SqlStatementTest {
  @Test
  void parsesSelectWithJoinAndClauses() throws Exception {
    // The sf. prefix is not part of the table name, and each clause is kept as its text without
    // the keyword.
    SelectStatement s = (SelectStatement)Statement.parse(
        "SELECT a.Name AS n, c.LastName, COUNT(c.Id) AS cnt, a.* FROM sf.Account a "
        + "LEFT JOIN Contact c ON c.AccountId = a.Id WHERE a.Type = 'X' GROUP BY a.Name, c.LastName "
        + "HAVING COUNT(c.Id) > 1 ORDER BY a.Name DESC LIMIT 10 OFFSET 5");
    assertEquals(StatementType.SELECT, s.getType());
    assertEquals("Account", s.getTableName());
    assertEquals("a", s.getTable().getAlias());
    TableJoin join = s.getJoins().get(0);
    assertEquals("LEFT", join.getType());
    assertEquals("Contact", join.getTable().getName());
    assertEquals("c.AccountId = a.Id", join.getCondition());
    ColumnList<Column> cols = s.getColumns();
    assertEquals(4, cols.size());
    assertEquals("Name", cols.get(0).getName());
    assertEquals("n", cols.get(0).getAlias());
    // A prefixed column points to the table object of its alias: a to the FROM table, c to the
    // joined one. COUNT becomes a ComputedColumn whose name is its whole expression text.
    assertSame(s.getTable(), cols.get(0).getSchema());
    assertSame(join.getTable(), cols.get(1).getSchema());
    assertEquals("c", cols.get(1).getTableAlias());
    assertTrue(cols.get(2) instanceof ComputedColumn);
    assertEquals("COUNT", ((ComputedColumn)cols.get(2)).getFunction());
    assertEquals("COUNT(c.Id)", cols.get(2).getName());
    assertEquals("*", cols.get(3).getName());
    assertEquals("a.Type = 'X'", s.getWhere());
    assertEquals("a.Name, c.LastName", s.getGroupBy());
    assertEquals("COUNT(c.Id) > 1", s.getHaving());
    assertEquals("a.Name DESC", s.getOrderBy());
    assertEquals("10", s.getLimit());
    assertEquals("5", s.getOffset());
  }

  @Test
  void recognisesViews() throws Exception {
    Statement create = Statement.parse("CREATE VIEW v AS SELECT Id FROM Account");
    assertEquals(StatementType.CREATEVIEW, create.getType());
    assertEquals("v", create.getTarget().getName());
    assertEquals("Account", create.getSelect().getTableName());
    assertEquals(StatementType.ALTERVIEW, Statement.parse("ALTER VIEW v AS SELECT Id FROM Account").getType());
  }

  @Test
  void syntaxErrorNamesPosition() {
    ParseException2 e = assertThrows(ParseException2.class, () -> Statement.parse("SELECT Id FROM Account\nWHERE Id = = 1"));
    assertTrue(e.getMessage().contains("line 2, column 10"), e.getMessage());
  }

  @Test
  void preparingAppendsCountersToSharedAliases() throws Exception {
    List<Exception> errors = new ArrayList<>();
    SelectStatement s = (SelectStatement)Statement.prepare("SELECT Id AS x, Account.Name AS x, c.Id AS x, "
        + "a.Type AS x, COUNT(Id) AS x, Phone AS y FROM Account JOIN Contact c ON c.AccountId = Account.Id",
        new RewriteContext(), errors);
    // prepare records failures in the list it is given, and this statement produces none.
    assertTrue(errors.isEmpty());
    // Id (no prefix, so in FROM Account), Account.Name and the computed column share "x" in Account;
    // the computed column keeps its alias but counts; c.Id is in Contact; "a" names no table here.
    String[] aliases = {"x1", "x2", "x", "x", "x", "y"};
    for (int i = 0; i < aliases.length; i++) assertEquals(aliases[i], s.getColumns().get(i).getAlias(), "column " + i);
    // Account.Name is bound to the FROM table by that table's own name, since Account has no alias
    // here.
    assertSame(s.getTable(), s.getColumns().get(1).getSchema());
  }

  @Test
  void aliasFailureGoesToErrorList() throws Exception {
    List<Exception> errors = new ArrayList<>();
    // No FROM table to place the unprefixed column in: the failure is recorded, the statement kept.
    Statement s = Statement.prepare("SELECT 1 AS x, t.a AS x", new RewriteContext(), errors);
    // Exactly one failure is recorded, and the second column keeps its alias x, not renamed.
    assertEquals(1, errors.size());
    assertEquals("x", s.getSelect().getColumns().get(1).getAlias());
  }
}
