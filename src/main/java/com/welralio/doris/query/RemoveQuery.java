/*
 * Reuses SelectQuery's WHERE, ORDER BY, LIMIT and OFFSET building but produces a DELETE FROM
 * statement instead.
 */
package com.welralio.doris.query;

public class RemoveQuery<T> extends SelectQuery<T> {
	RemoveQuery(QueryBuilder<T> queryBuilder, String tableName) {
		super(queryBuilder, tableName);
	}
	
	@Override
	public String getQuery() { return "DELETE FROM " + tableQuery() + " " + where + " " + order + " " + limit + " " + offset; }	
}
