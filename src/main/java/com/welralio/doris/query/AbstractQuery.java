/*
 * Keeps the owning QueryBuilder and table name; build() stores this query in that builder, whose
 * execution then takes its SQL and bindings from here.
 */
package com.welralio.doris.query;

public abstract class AbstractQuery<T> implements IQuery {
	private final QueryBuilder<T> queryBuilder;
	private final String tableQuery;
	
	@Override
	public QueryBuilder<T> build() {
		queryBuilder.query = this;
		return queryBuilder;
	}
	
	public String tableQuery() {
		return tableQuery;
	}
	
	@Override
	public abstract String getQuery();
	
	/**
	 * Set by subclasses in their addBatch methods.
	 */
	protected boolean batch = false;
	@Override
	public boolean isBatch() { return batch; }
	
	public AbstractQuery(QueryBuilder<T> queryBuilder, String tableName) {
		this.queryBuilder = queryBuilder;
		this.tableQuery = tableName;
	}
}
