/*
 * Callback that receives a query result and an affected count, and may throw SQLException.
 */
package com.welralio.doris.sql;

import java.sql.SQLException;

@FunctionalInterface
public interface QueryCallback<T> {
	public void run(T result, Integer affected) throws SQLException;
}
