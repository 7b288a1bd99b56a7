/*
 * Binds the generic query builder to a TableManager's table and passes each ResultSet straight to
 * the callback with an affected count of 0.
 */
package com.welralio.doris.sql;

import com.welralio.doris.query.QueryBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TableQueryBuilder extends QueryBuilder<ResultSet> {

  public TableQueryBuilder(TableManager tm) {
    super(tm, tm.tableName);
  }

  @Override
  public void onEach(ResultSet result, QueryCallback<ResultSet> callback) throws SQLException {
    callback.run(result, 0);
  }
}
