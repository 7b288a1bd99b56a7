/*
 * Immutable description of one foreign key, whose toString renders the FOREIGN KEY clause that
 * TableManager.create appends to the table statement.
 */
package com.welralio.doris.sql.column;

import com.welralio.doris.orm.annotation.ForeignKey;

public class ColumnForeign {

  private final String id;
  private final String foreignTable;
  private final String foreignColumn;
  private final ForeignKey.Trigger foreignOnUpdate;
  private final ForeignKey.Trigger foreignOnDelete;

  public String getId() {
    return id;
  }

  public String getForeignTable() {
    return foreignTable;
  }

  public String getForeignColumn() {
    return foreignColumn;
  }

  public ForeignKey.Trigger getUpdateTrigger() {
    return foreignOnUpdate;
  }

  public ForeignKey.Trigger getDeleteTrigger() {
    return foreignOnDelete;
  }

  public ColumnForeign(String id, String table, String foreignColumn, ForeignKey.Trigger foreignOnUpdate, ForeignKey.Trigger foreignOnDelete) {
    this.id = id;
    this.foreignTable = table;
    this.foreignColumn = foreignColumn;
    this.foreignOnUpdate = foreignOnUpdate;
    this.foreignOnDelete = foreignOnDelete;
  }

  /**
   * Both triggers are dereferenced, so a null trigger throws NullPointerException. A trigger whose
   * sql is null simply omits its clause, and ON DELETE comes before ON UPDATE. For id owner, table
   * users, column id and no sql on either trigger, the result is FOREIGN KEY (owner) REFERENCES
   * users(id).
   */
  @Override
  public String toString() {
    String query = "FOREIGN KEY (" + this.id + ") REFERENCES " + this.foreignTable + "(" + this.foreignColumn + ")";
    if (foreignOnDelete.sql != null) query += " ON DELETE " + foreignOnDelete.sql;
    if (foreignOnUpdate.sql != null) query += " ON UPDATE " + foreignOnUpdate.sql;
    return query;
  }
}
