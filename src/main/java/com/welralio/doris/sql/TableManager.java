/*
 * Collects column and foreign-key definitions for one table, then turns them into a single CREATE
 * TABLE IF NOT EXISTS statement run on a connection taken from a DBPools pool. The builder methods
 * store entries in insertion-ordered maps and return the same manager, so calls can chain. create
 * must come after them, because it reads the maps once. The ready flag records whether that
 * statement succeeded. query hands the manager to a TableQueryBuilder, and getConnection is the
 * single place connections are obtained.
 */
package com.welralio.doris.sql;

import com.welralio.doris.orm.annotation.ForeignKey;
import com.welralio.doris.query.QueryBuilder;
import com.welralio.doris.sql.column.Column;
import com.welralio.doris.sql.column.ColumnForeign;

import io.brutus.minecraft.dbpools.DBPools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TableManager {

  private final String dbPoolId;
  public final String tableName;

  /**
   * Set only after the CREATE statement executes without error, so it stays false if create was
   * never called or failed.
   */
  private boolean ready = false;

  public boolean isReady() {
    return this.ready;
  }

  /**
   * Insertion order decides column order in the statement. A repeated id replaces the column but
   * keeps its first position, while the new Column's index is the current size: after a and b,
   * re-adding a gives index 2 at position 0.
   */
  private Map<String, Column> columns = new LinkedHashMap<>();

  public Column getColumn(String id) {
    return columns.get(id);
  }

  public Set<Map.Entry<String, Column>> getColumns() {
    return columns.entrySet();
  }

  private Map<String, ColumnForeign> foreigns = new LinkedHashMap<>();

  public ColumnForeign getForeign(String id) {
    return foreigns.get(id);
  }

  public Set<Map.Entry<String, ColumnForeign>> getForeigns() {
    return foreigns.entrySet();
  }

  public TableManager(String dbPoolId, String tableName) {
    this.dbPoolId = dbPoolId;
    this.tableName = tableName;
  }

  public TableManager primary(String id, String type) {
    this.columns.put(id, new Column(this.columns.size(), id, type, true, false, false, false));
    return this;
  }

  public TableManager column(String id, String type) {
    this.columns.put(id, new Column(this.columns.size(), id, type, false, false, false, false));
    return this;
  }

  public TableManager column(String id, String type, boolean primary, boolean index, boolean unique, boolean autoIncrement) {
    this.columns.put(id, new Column(this.columns.size(), id, type, primary, index, unique, autoIncrement));
    return this;
  }

  public TableManager foreign(String id, String foreignTable, String foreignColumn, ForeignKey.Trigger foreignOnUpdate, ForeignKey.Trigger foreignOnDelete) {
    foreigns.put(id, new ColumnForeign(id, foreignTable, foreignColumn, foreignOnUpdate, foreignOnDelete));
    return this;
  }

  public QueryBuilder<ResultSet> query() {
    return new TableQueryBuilder(this);
  }

  /**
   * SQL errors are logged with the statement text and swallowed, so callers must check isReady.
   * The IllegalArgumentException from getConnection is not caught here.
   */
  public TableManager create() {
    StringBuilder query = null;
    try (Connection connection = getConnection()) {
      // Ids, types and names are inserted verbatim. For example, primary auto-increment id INT
      // plus unique name VARCHAR(16) yields t(id INT AUTO_INCREMENT, name VARCHAR(16), PRIMARY
      // KEY(id), CONSTRAINT u_name_1 UNIQUE (name)) followed by the engine clause.
      query = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append('(');

      if (columns.size() != 0) {
        for (Column c : columns.values())
          query.append(c.getId())
               .append(' ').append(c.getType())
               .append(c.isAutoIncrement() ? " AUTO_INCREMENT" : "")
               .append(", ");
        // Drops the trailing ", " left by the loop; each later loop ends with the same trim.
        query.setLength(query.length() - 2);

        boolean hasPrimaries = false;

        for (Column c : columns.values())
          if (c.isPrimary()) {
            if (hasPrimaries == false) {
              hasPrimaries = true;
              query.append(", PRIMARY KEY(");
            }

            query.append(c.getId()).append(", ");
          }

        if (hasPrimaries) {
          query.setLength(query.length() - 2);
          query.append(')');
        }

        boolean hasIndex = false;

        for (Column c : columns.values())
          if (c.isIndexed()) {
            if (hasIndex == false) {
              hasIndex = true;
              query.append(", ");
            }

            // Names combine the column id with its registration index, for example i_name_1.
            query.append("INDEX i_").append(c.getId()).append('_').append(c.getIndex()).append(" (").append(c.getId()).append("), ");
          }

        if (hasIndex) query.setLength(query.length() - 2);

        boolean hasUnique = false;

        for (Column c : columns.values())
          if (c.isUnique()) {
            if (hasUnique == false) {
              hasUnique = true;
              query.append(", ");
            }

            query.append("CONSTRAINT u_").append(c.getId()).append('_').append(c.getIndex()).append(" UNIQUE (").append(c.getId()).append("), ");
          }

        if (hasUnique) query.setLength(query.length() - 2);
      }

      if (foreigns.size() != 0) {
        query.append(',');
        for (ColumnForeign k : foreigns.values())
          query.append(k.toString()).append(", ");
        query.setLength(query.length() - 2);
      }

      query.append(") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

      try (PreparedStatement statement = connection.prepareStatement(query.toString())) {
        statement.execute();
      }
      // Reached only after execute returns, and try-with-resources closes the statement and
      // connection on both paths.
      ready = true;
    }
    catch (SQLException ex) {
      System.err.println("Encountered an issue while initializing database tables: " + query);
      ex.printStackTrace();
    }

    return this;
  }

  /**
   * Callers own the returned connection and close it, as create does. A null from the pool is
   * reported and then raised as an IllegalArgumentException.
   */
  public Connection getConnection() {
    Connection ret = DBPools.getInstance().getSqlConnection(dbPoolId);
    if (ret == null) {
      System.err.println("No connection could be made to the database with the name of '" + dbPoolId + "'. Check that it is correctly defined in DBPools " +
                               "and that the database itself is currently online and reachable. This may also be the result of a flood of traffic hogging " +
                               "connections to the database. ");
      throw new IllegalArgumentException("A connection to the given database could not be made");
    }
    return ret;
  }
}
