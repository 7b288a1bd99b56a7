package com.welralio.doris.orm;

import com.welralio.doris.Doris;
import com.welralio.doris.orm.annotation.Column;
import com.welralio.doris.orm.annotation.Table;
import com.welralio.doris.query.InsertQuery;
import com.welralio.doris.query.QueryBuilder;
import com.welralio.doris.query.RemoveQuery;
import com.welralio.doris.sql.TableManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bindable table to an object.
 */
public class ORMTable<T> {
	final TableManager TM;
	final Class<T> object;
	final Gson gson;
	
	/**
	 * Raised when a field has neither a mutator nor an enum type and no Gson instance was given to
	 * fall back on JSON.
	 */
	private static class NoGsonException extends IllegalArgumentException {
		public NoGsonException() {
			super("JSON value detected. Either give me a Gson object, or register an SQL mutator!");
		}
	}
	
	/**
	 * Bind a table to a certain class.
	 * @param dbPoolId pool identifier to locate DB pool by
	 * @param object to bind
	 * @return new ORMTable binded
	 */
	public static <T>ORMTable<T> bind(String dbPoolId, Class<T> object) {
		return bind(dbPoolId, object, null);
	}
	
	/**
	 * Bind a table to a certain class.
	 * @param dbPoolId pool identifier to locate DB pool by
	 * @param object to bind
	 * @param gson to use when serializing data
	 * @return new ORMTable binded
	 */
	public static <T>ORMTable<T> bind(String dbPoolId, Class<T> object, Gson gson) {
		ORMTable<T> orm = new ORMTable<>(dbPoolId, object, gson);
		// The mapping is registered before the table is created, so later bindings can reference
		// it as a foreign table.
		Doris.inst().ormMappings.put(object, orm);
		orm.TM.create();
		return orm;
	}
	
	/**
	 * Get the underlying TableManager to access raw SQL.
	 * @return TableManager
	 */
	public TableManager getTable() {
		return TM;
	}
	
	final Map<String, ORMField> fields = new HashMap<String, ORMField>();
	final List<ORMRelationship> relationships = new ArrayList<ORMRelationship>();
	
	ORMTable(String dbPoolId, Class<T> object, Gson gson) {
		Table table;
		if((table = object.getAnnotation(Table.class)) == null) throw new RuntimeException("ORM binding must have a @Table annotation defined on the class.");
		TM = new TableManager(dbPoolId, table.name());
		this.object = object;
		this.gson = gson;
		
		// Fields marked with Relationship are not columns, and fields whose SQL type could not be
		// resolved are skipped with a warning.
		for(Field f : object.getDeclaredFields()) {
			f.setAccessible(true);
			Relationship relationship;
			if((relationship = f.getAnnotation(Relationship.class)) != null) {
				relationships.add(new ORMRelationship(relationship, f));
			} else {
				Column column;
				if((column = f.getAnnotation(Column.class)) != null) {
					String name = column.name();
					ORMField field = new ORMField(column, f);
					if(field.sqlType == null) {
						Doris.inst().getLogger().warning("Unknown field type. Offender: " + f.getName() + " in " + object.getSimpleName());
						continue;
					}
					fields.put(name, field);
					// Example: a String with length 16 on a primary key gives "VARCHAR(16) NOT
					// NULL".
					String typeString = field.sqlType + (field.length != null ? "(" + field.length + ")" : "") + (!field.nullable ? " NOT NULL" : "");
					TM.column(name, typeString, column.primary(), column.index(), column.unique(), column.autoincrement());
					if(field.foreignKey != null)
						TM.foreign(name, field.foreignTable.getTable().tableName, field.foreignKey.name(), field.foreignKey.onUpdate(), field.foreignKey.onDelete());
				}
			}
		}
	}
	
	/**
	 * Query an ORM-bound table in a more fluent manner.
	 * @return QueryBuilder
	 */
	public QueryBuilder<T> query() {
		return new ORMQueryBuilder<T>(TM, TM.tableName, this);
	}
	
	/**
	 * Bind an instance of the object using the given resultset to fill objects with data.
	 * @param result query resultset
	 * @return object with data
	 * @throws InstantiationException upon invalid object instantiation
	 * @throws IllegalAccessException upon improper access to field
	 * @throws SQLException upon gosh knows what
	 */
	public T bind(ResultSet result) throws InstantiationException, IllegalAccessException, SQLException {
		T obj;
    	try {
    		// Uses the public no-argument constructor when present; otherwise it allocates without
    		// running any constructor, so field initializers are skipped.
    		obj = object.getConstructor().newInstance();
    	} catch(Exception e) {
    		obj = (T) Doris.unsafe().allocateInstance(object);
    	}
    	
		for(Map.Entry<String, ORMField> entry : fields.entrySet()) {
			try {
				ORMField field = entry.getValue();
				if(ORMRegistry.hasMutator(field.getType()))
					field.set(obj, ORMRegistry.fromSQL(field.getType(), result, entry.getKey()));
				else if(field.getType().isEnum()) {
					String str = result.getString(entry.getKey());
					// A NULL or empty enum column leaves the field at whatever value construction
					// left in it.
					if(str != null && str.length() > 0)
						field.set(obj, Enum.valueOf((Class<Enum>) field.getType(), str));
				} else {
					if(gson == null) throw new NoGsonException();
					field.set(obj, gson.fromJson(result.getString(entry.getKey()), field.getType()));
				}
			} catch(Exception e) {
				Doris.inst().getLogger().severe("Failed to apply field to object! Offender: " + entry.getKey() + " in " + obj.getClass().getName());
				throw e;
			}
		}
		return obj;
	}
	
	/**
	 * onFinished runs after every attempt, so the last one ending with the future unresolved means
	 * every try failed.
	 * @param onFailed to run after the last attempt; a future the callback already set ignores it
	 */
	private static Runnable afterLastTry(Runnable onFailed) {
		final int[] attempts = {0};
		return () -> {
			if(++attempts[0] == QueryBuilder.CONNECTION_TRIES) onFailed.run();
		};
	}
	
	/**
	 * Insert or update object as a new row in the DB.
	 * @param object to save to DB
	 */
	public ListenableFuture<Boolean> save(Object object, boolean async) {
		final SettableFuture<Boolean> ret = SettableFuture.create();
		try {
			List<Object> values = new ArrayList<Object>();
			InsertQuery<T> insert = query().insert();
			for(Map.Entry<String, ORMField> entry : fields.entrySet()) {
				ORMField field = entry.getValue();
				// Non-primary column names are collected for ON DUPLICATE KEY UPDATE, turning the
				// insert into an upsert.
				if(!insert.isBatch() && !TM.getColumn(entry.getKey()).isPrimary())
					values.add(entry.getKey());
				if(ORMRegistry.hasMutator(field.getType()))
					insert.values(entry.getKey(), ORMRegistry.toSQL(field.getType(), field.get(object)));
				else if(field.getType().isEnum())
					insert.values(entry.getKey(), field.get(object) == null ? null : ((Enum<?>) field.get(object)).name());
				else {
					if(gson == null) throw new NoGsonException();
					insert.values(entry.getKey(), gson.toJson(field.get(object)));
				}
			}
			if(values.size() > 0)
				insert.onDuplicateUpdate(values.toArray(new String[0]));
			insert.build().callback((result, count) -> {
				// Resolves false both when no count is returned and when no rows were affected.
				if(count == null)
					ret.set(false);
				else if(count == 0)
					ret.set(false);
				else
					ret.set(true);
			}).onFinished(afterLastTry(() -> ret.set(false))).execute(async);
		} catch (Exception e) { e.printStackTrace(); ret.set(false); }
		return ret;
	}
	/**
	 * Insert or update objects as new rows in the DB.
	 * @param objects to save to DB
	 * @note Must be planned for use in a batch query
	 */
	public ListenableFuture<Void> saveAll(Collection<T> objects, boolean async) {
		final SettableFuture<Void> ret = SettableFuture.create();
		// An empty collection resolves at once without touching the database.
		if(objects.size() == 0) {
			ret.set(null);
		} else {
			try {
				List<Object> values = new ArrayList<Object>();
				InsertQuery<T> insert = query().insert();
				for(Object object : objects) {
					for(Map.Entry<String, ORMField> entry : fields.entrySet()) {
						ORMField field = entry.getValue();
						if(!insert.isBatch() && !TM.getColumn(entry.getKey()).isPrimary())
							values.add(entry.getKey());
						if(ORMRegistry.hasMutator(field.getType()))
							insert.values(entry.getKey(), ORMRegistry.toSQL(field.getType(), field.get(object)));
						else if(field.getType().isEnum())
							insert.values(entry.getKey(), field.get(object) == null ? null : ((Enum<?>) field.get(object)).name());
						else {
							if(gson == null) throw new NoGsonException();
							insert.values(entry.getKey(), gson.toJson(field.get(object)));
						}
					}
					// Each object's values are closed off as one batch row before the next
					// object's values are added.
					insert.addBatch();
				}
				if(values.size() > 0)
					insert.onDuplicateUpdate(values.toArray(new String[0]));
				insert.build().callback((result, count) -> ret.set(null)).onFinished(afterLastTry(() -> ret.setException(new SQLException("Batch insert failed on every try.")))).execute(async);
			} catch (Exception e) { e.printStackTrace(); ret.setException(e); }
		}
		return ret;
	}

	/**
	 * Delete object from DB by matching primary keys.
	 * @param object to delete from DB
	 */
	@SuppressWarnings("unchecked")
	public ListenableFuture<Boolean> delete(Object object, boolean async) {
		final SettableFuture<Boolean> ret = SettableFuture.create();
		try {
			final RemoveQuery<ResultSet> remove = TM.query().remove();
			// Only primary-key columns go into the where clause; a failure on one key is logged
			// and nothing is deleted.
			TM.getColumns().stream().filter(e -> e.getValue().isPrimary()).map(Map.Entry::getKey).forEach(name -> {
				final ORMField field = fields.get(name);
				try {
					if(ORMRegistry.hasMutator(field.getType()))
						remove.where(name, ORMRegistry.toSQL(field.getType(), field.get(object)));
					else if(field.getType().isEnum())
						remove.where(name, field.get(object) == null ? null : ((Enum<?>) field.get(object)).name());
					else {
						if(gson == null) throw new NoGsonException();
						remove.where(name, gson.toJson(field.get(object)));
					}
				} catch(Exception e) {
					try {
						Doris.inst().getLogger().warning("Delete failed! Offender: " + name + " = (" + field.getType().getSimpleName() + ") " + field.get(object));
					} catch (IllegalAccessException e1) {
						Doris.inst().getLogger().warning("Delete failed! Unable to access field! Offender: " + name + " (" + field.getType().getSimpleName() + ")");
					}
					throw new RuntimeException(e);
				}
			});
			// Removes at most one row and reports true once it has run, whatever the number of rows
			// deleted, or false once every try has failed.
			remove.limit(1).build().callback((result, count) -> ret.set(true)).onFinished(afterLastTry(() -> ret.set(false))).execute(async);
		} catch (Exception e) { e.printStackTrace(); ret.set(false); }
		return ret;
	}
}
