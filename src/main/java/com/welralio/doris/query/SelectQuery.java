/*
 * Builds a SELECT * over one table with a parameterised WHERE plus optional ORDER BY, LIMIT and
 * OFFSET text; RemoveQuery and UpdateQuery reuse this state. WHERE values are bound in the order
 * where() received them, and in batch mode each stored row is bound and added as one batch entry.
 */
package com.welralio.doris.query;

import com.welralio.doris.sql.QueryMethod;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SelectQuery<T> extends AbstractQuery<T> {
	protected StringBuilder where = new StringBuilder();
	protected List<Object> whereValues = new ArrayList<Object>();
	
	protected List<List<Object>> batchedValues = new ArrayList<List<Object>>();
	
	protected String order = "";
	protected String limit = "";
	protected String offset = "";
	
	public SelectQuery(QueryBuilder<T> queryBuilder, String tableName) {
		super(queryBuilder, tableName);
	}
	
	/**
	 * Takes pairs of column name and value. A QueryMethod given between them replaces EQUALS for
	 * that pair only, for example ("age", QueryMethod.GREATER, 5).
	 */
	public SelectQuery<T> where(Object... values) {
		String id = null;
		QueryMethod method = QueryMethod.EQUALS;
		for (Object obj : values) {
			if (id == null)
				id = String.valueOf(obj);
			else if (obj instanceof QueryMethod)
				method = (QueryMethod) obj;
			else {
				// Once batching starts the clause text stays fixed, so later rows supply only
				// values, which must match the first row's columns.
				if (!batch) {
					if (where.length() == 0)
						where.append("WHERE ");
					else
						where.append(" AND ");
					where.append(id);
					where.append(method.getMethod());
					where.append("?");
				}
				
				whereValues.add(obj);
				id = null;
				// Reset so that a QueryMethod affects only its own pair.
				method = QueryMethod.EQUALS;
			}
		}
		return this;
	}
	
	public SelectQuery<T> addBatch() {
		batch = true;
		batchedValues.add(whereValues);
		whereValues = new ArrayList<Object>();
		return this;
	}
	
	public SelectQuery<T> orderASC(String id) { order = "ORDER BY " + id + " ASC"; return this; }
	public SelectQuery<T> orderDESC(String id) { order = "ORDER BY " + id + " DESC"; return this; }
	
	public SelectQuery<T> limit(int i) { limit = "LIMIT " + i; return this; }
	/**
	 * Produces "LIMIT i,c", for example limitCount(10, 5) gives "LIMIT 10,5".
	 */
	public SelectQuery<T> limitCount(int i, int c) { limit = "LIMIT " + i + "," + c; return this; }
	public SelectQuery<T> offset(int i, int c) { offset = "OFFSET " + i; return this; }
	
	/**
	 * Unused parts leave extra spaces but add no SQL.
	 */
	@Override
	public String getQuery() { return "SELECT * FROM " + tableQuery() + " " + where + " " + order + " " + limit + " " + offset; }
	
	@Override
	public void applyQuery(PreparedStatement statement) throws SQLException {
		if (!batch) {
			// JDBC parameter indexes start at 1.
			for (int i=0;i<whereValues.size();i++)
				statement.setObject(i + 1, whereValues.get(i));
		} else {
			for (List<Object> values : batchedValues) {
				for (int i=0;i<values.size();i++)
					statement.setObject(i + 1, values.get(i));
				statement.addBatch();
			}
		}
	}
}
