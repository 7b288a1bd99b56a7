/*
 * Builds an UPDATE whose SET assignments come from set() pairs, reusing SelectQuery's WHERE and
 * trailing clauses; all values are bound as parameters.
 */
package com.welralio.doris.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UpdateQuery<T> extends SelectQuery<T> {
	private StringBuilder updates = new StringBuilder();
	private List<Object> updateValues = new ArrayList<Object>();

	UpdateQuery(QueryBuilder<T> queryBuilder, String tableName) {
		super(queryBuilder, tableName);
	}
	
	/**
	 * Pairs name, value; set("a", 1, "b", 2) builds "a=?,b=?" and values [1, 2].
	 */
	public UpdateQuery<T> set(Object... values) {
		String id = null;
		for (Object obj : values) {
			if (id == null)
				id = String.valueOf(obj);
			else {
				if (updates.length() > 0) updates.append(",");
				updates.append(id);
				updates.append("=");
				updates.append("?");
				
				updateValues.add(obj);
				id = null;
			}
		}
		return this;
	}
	
	@Override
	public String getQuery() { return "UPDATE " + tableQuery() + " SET " + updates + " " + where + " " + order + " " + limit + " " + offset; }
	
	@Override
	public void applyQuery(PreparedStatement statement) throws SQLException {
		// With set("a", 1, "b", 2) and where("id", 7), the values 1 and 2 bind at indexes 1 and 2,
		// and 7 binds at index 3.
		for (int i=0;i<updateValues.size();i++)
			statement.setObject(i + 1, updateValues.get(i));
		// Where placeholders follow the SET placeholders
		for (int i=0;i<whereValues.size();i++)
			statement.setObject(updateValues.size() + i + 1, whereValues.get(i));
	}
}
