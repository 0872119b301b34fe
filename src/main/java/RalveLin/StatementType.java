package RalveLin;

/** The kinds of SQL statement the parser recognises. */
public enum StatementType {
  SELECT, CREATEVIEW, ALTERVIEW
}
