/*
 * Adds ORM helpers to the generic query builder. Rows from a result set become objects through the
 * owning table's bind. Positional values are paired with table columns to build select or remove
 * filters, and each value is converted through a registered mutator when one exists for its class.
 */
package com.welralio.doris.orm;

import com.welralio.doris.query.QueryBuilder;
import com.welralio.doris.query.RemoveQuery;
import com.welralio.doris.query.SelectQuery;
import com.welralio.doris.sql.QueryCallback;
import com.welralio.doris.sql.TableManager;
import com.welralio.doris.sql.column.Column;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Specialized class for specific ORM operations.
 */
public class ORMQueryBuilder<T> extends QueryBuilder<T> {
	final ORMTable<T> orm;

	public ORMQueryBuilder(TableManager tm, String tableQuery, ORMTable<T> orm) {
		super(tm, tableQuery);
		this.orm = orm;
	}
	
	/**
	 * Efficiently loop through each row and run a callback on values as they come in.
	 * @param result bindable, previous query
	 * @param callback to run on found values
	 */
	public void onEach(ResultSet result, QueryCallback<T> callback) {
		try {
			// The index passed to the callback is the zero-based row number. A bind or read
			// failure stops the loop and is only printed.
			for(int i = 0; result.next(); i++) {
				callback.run(orm.bind(result), i);
			}
		} catch (InstantiationException | IllegalAccessException | SQLException e) {
			e.printStackTrace();
		}
	}
	
	public SelectQuery<T> select(Object... values) {
		if(values.length == 0) throw new RuntimeException("Cannot specify zero values.");
		SelectQuery<T> select = select();
		int i = 0;
		// Values pair with columns in the order the table manager returns them, so the first value
		// filters on the first column. Later columns are skipped once values run out, and surplus
		// values are ignored.
		for(Map.Entry<String, Column> entry : TM.getColumns()) {
			if(i >= values.length) break;
			if(ORMRegistry.hasMutator(values[i].getClass()))
				select.where(entry.getKey(), ORMRegistry.toSQL(values[i].getClass(), values[i]));
			else
				select.where(entry.getKey(), values[i]);
			i++;
		}
		return select;
	}
	public QueryBuilder<T> remove(Object... values) {
		if(values.length == 0) throw new RuntimeException("Cannot specify zero values.");
		RemoveQuery remove = remove();
		int i = 0;
		for(Map.Entry<String, Column> entry : TM.getColumns()) {
			if(i >= values.length) break;
			if(ORMRegistry.hasMutator(values[i].getClass()))
				remove.where(entry.getKey(), ORMRegistry.toSQL(values[i].getClass(), values[i]));
			else
				remove.where(entry.getKey(), values[i]);
			i++;
		}
		// At most one matching row is removed.
		return remove.limit(1).build();
	}
}
