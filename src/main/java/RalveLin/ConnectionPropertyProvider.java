package RalveLin;

/**
 * Supplies a connection property table: one flat array, 15 strings per property.
 */
interface ConnectionPropertyProvider {
  String[] getConnectionProperties();
}
