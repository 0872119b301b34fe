package RalveLin;

import java.util.HashSet;

/** What a statement's execution knows: its command, connection, schema and parameters. */
public interface ParameterContext {
  Command getCommand();

  ParameterList getParameterList();

  int getCommandType();

  Schema getSchema();

  CommandContext getBindings();

  ResultSetInfo getResultInfo();

  HashSet<Schema> getReferencedSchemas();

  void setReferencedSchemas(HashSet<Schema> schemas);

  Connection getConnection();

  /** The parameter of the name; an error when there is none. */
  Parameter findParameter(String name) throws Exception;
}
