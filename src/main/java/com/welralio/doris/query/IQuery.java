/*
 * What QueryBuilder needs from a query: SQL text, parameter binding, batch mode and builder.
 */
package com.welralio.doris.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface IQuery {
	public String getQuery();
	public void applyQuery(PreparedStatement statement) throws SQLException;
	
	public boolean isBatch();
	public QueryBuilder<?> build();
}
