/*
 * Builds a single-table INSERT from column/value pairs, binding every value as a parameter. Column
 * names and placeholders come only from values() calls made before the first addBatch; each
 * addBatch then stores the pending row, and applyQuery adds one batch entry per stored row. Unless
 * onDuplicateUpdate is called, the statement is INSERT IGNORE.
 */
package com.welralio.doris.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class InsertQuery<T> extends AbstractQuery<T> {
	private StringBuilder insertIds = new StringBuilder();
	private StringBuilder insertHolders = new StringBuilder();
	private List<Object> insertValues = new ArrayList<Object>();
	
	private List<List<Object>> batchedValues = new ArrayList<List<Object>>();
	
	private String onDuplicateUpdate = "";

	public InsertQuery(QueryBuilder<T> queryBuilder, String tableQuery) {
		super(queryBuilder, tableQuery);
	}
	
	/**
	 * Reads arguments as name, value pairs, and a trailing name without a value is dropped; for
	 * example values("id", 5, "name", "x") gives columns id,name, placeholders "?, ?" and values
	 * [5, "x"].
	 */
	public InsertQuery<T> values(Object... values) {
		String id = null;
		for (Object obj : values) {
			if (id == null)
				id = String.valueOf(obj);
			else {
				if (!batch) {
					if (insertIds.length() > 0) insertIds.append(",");
					insertIds.append(id);
					if (insertHolders.length() == 0)
						insertHolders.append("?");
					else
						insertHolders.append(", ?");
				}
				
				insertValues.add(obj);
				id = null;
			}
		}
		return this;
	}
	
	/**
	 * Rows added after this only collect values, so they must follow the first row's column order.
	 */
	public InsertQuery<T> addBatch() {
		batch = true;
		batchedValues.add(insertValues);
		insertValues = new ArrayList<Object>();
		return this;
	}
	
	/**
	 * Needs at least one id; the trailing comma is cut and spaces trimmed, so ("a", "b") yields
	 * "a=VALUES(a), b=VALUES(b)".
	 */
	public InsertQuery<T> onDuplicateUpdate(String... ids) {
		StringBuilder onDuplicateUpdate = new StringBuilder();
		for (String id : ids) {
			onDuplicateUpdate.append(" ");
			onDuplicateUpdate.append(id);
			onDuplicateUpdate.append("=VALUES(");
			onDuplicateUpdate.append(id);
			onDuplicateUpdate.append("),");
		}
		onDuplicateUpdate.setLength(onDuplicateUpdate.length() - 1);
		this.onDuplicateUpdate = onDuplicateUpdate.toString().trim();
		return this;
	}
	
	@Override
	public String getQuery() {
		return "INSERT " + (onDuplicateUpdate == "" ? "IGNORE " : "") + "INTO " + tableQuery() + "(" + insertIds + ") VALUES(" + insertHolders + ")" + (onDuplicateUpdate == "" ? "" : " ON DUPLICATE KEY UPDATE " + onDuplicateUpdate);
	}
	
	@Override
	public void applyQuery(PreparedStatement statement) throws SQLException {
		if (!batch) {
			if (insertValues.size() == 0) throw new SQLException("Insert query must have values set.");
			for (int i=0;i<insertValues.size();i++)
				statement.setObject(i + 1, insertValues.get(i));
		} else {
			for (List<Object> values : batchedValues) {
				for (int i=0;i<values.size();i++)
					statement.setObject(i + 1, values.get(i));
				statement.addBatch();
			}
		}
	}
}
