/*
 * Immutable description of one table column: its registration position, id, SQL type text, and the
 * primary, index, unique and auto-increment flags that TableManager.create reads when it builds
 * the table statement.
 */
package com.welralio.doris.sql.column;

public class Column {

  /**
   * Position in the manager's map when the column was registered, used in generated index and
   * unique-constraint names.
   */
  private final int columnIndex;
  private final String id;
  private final String type;
  private final boolean primary;
  private final boolean index;
  private final boolean unique;
  private final boolean autoIncrement;

  public int getIndex() {
    return columnIndex;
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public boolean isPrimary() {
    return primary;
  }

  public boolean isIndexed() {
    return index;
  }

  public boolean isUnique() {
    return unique;
  }

  public boolean isAutoIncrement() {
    return autoIncrement;
  }

  public Column(int columnIndex, String id, String type, boolean primary, boolean index, boolean unique, boolean autoIncrement) {
    this.columnIndex = columnIndex;
    this.id = id;
    this.type = type;
    this.primary = primary;
    this.index = index;
    this.unique = unique;
    this.autoIncrement = autoIncrement;
  }
}
