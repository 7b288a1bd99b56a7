package com.welralio.doris.orm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds a list of common classes to provide SQL data types including (from and to) conversions.
 */
public class ORMRegistry {
	/**
	 * Keyed by exact class, so lookups use wrapper types and subclasses do not inherit a mutator.
	 */
	private static Map<Class<?>, SQLMutator> mutators = new HashMap<Class<?>, SQLMutator>();
	
	/**
	 * Interface to implement when adding class mutators.
	 * @param <T> object used
	 */
	public interface SQLMutator<T> {
		/**
		 * Sets sqlType and, where needed, length on the field being built; runs only when the
		 * column annotation gives no type.
		 */
		void applyToField(ORMField field);
		T fromSQL(ResultSet result, String key) throws SQLException;
		Object toSQL(T value);
	}

	static {
		addMutator(Boolean.class, new SQLMutator<Boolean>() {
			@Override
			public void applyToField(ORMField field) {
				field.sqlType = "BIT";
			}
			@Override
			public Boolean fromSQL(ResultSet result, String key) throws SQLException {
				return result.getBoolean(key);
			}
			@Override
			public Object toSQL(Boolean value) {
				return value;
			}
		});
		addMutator(Byte.class, new SQLMutator<Byte>() {
			@Override
			public void applyToField(ORMField field) {
				field.sqlType = "TINYINT";
			}
			@Override
			public Byte fromSQL(ResultSet result, String key) throws SQLException {
				return result.getByte(key);
			}
			@Override
			public Object toSQL(Byte value) {
				return value;
			}
		});
		addMutator(Short.class, new SQLMutator<Short>() {
			@Override
			public void applyToField(ORMField field) {
				field.sqlType = "SMALLINT";
			}
			@Override
			public Short fromSQL(ResultSet result, String key) throws SQLException {
				return result.getShort(key);
			}
			@Override
			public Object toSQL(Short value) {
				return value;
			}
		});
		// Integer columns always get length 11 here, which replaces any length given in the
		// annotation.
		addMutator(Integer.class, new SQLMutator<Integer>() {
			@Override
			public void applyToField(ORMField field) {
				field.sqlType = "INT";
				field.length = 11;
			}
			@Override
			public Integer fromSQL(ResultSet result, String key) throws SQLException {
				return result.getInt(key);
			}
			@Override
			public Object toSQL(Integer value) {
				return value;
			}
		});
		addMutator(Long.class, new SQLMutator<Long>() {
			@Override
			public void applyToField(ORMField field) {
				field.sqlType = "BIGINT";
			}
			@Override
			public Long fromSQL(ResultSet result, String key) throws SQLException {
				return result.getLong(key);
			}
			@Override
			public Object toSQL(Long value) {
				return value;
			}
		});
		addMutator(Double.class, new SQLMutator<Double>() {
			@Override
			public void applyToField(ORMField field) {
				field.sqlType = "DOUBLE";
			}
			@Override
			public Double fromSQL(ResultSet result, String key) throws SQLException {
				return result.getDouble(key);
			}
			@Override
			public Object toSQL(Double value) {
				return value;
			}
		});
		addMutator(Float.class, new SQLMutator<Float>() {
			@Override
			public void applyToField(ORMField field) {
				field.sqlType = "REAL";
			}
			@Override
			public Float fromSQL(ResultSet result, String key) throws SQLException {
				return result.getFloat(key);
			}
			@Override
			public Object toSQL(Float value) {
				return value;
			}
		});
		addMutator(Character.class, new SQLMutator<Character>() {
			@Override
			public void applyToField(ORMField field) {
				field.sqlType = "CHAR";
			}
			@Override
			public Character fromSQL(ResultSet result, String key) throws SQLException {
				// The CHAR column holds the character itself as text.
				return result.getString(key).charAt(0);
			}
			@Override
			public Object toSQL(Character value) {
				return value.toString();
			}
		});
		addMutator(String.class, new SQLMutator<String>() {
			@Override
			public void applyToField(ORMField field) {
				// A length from the annotation switches the column from TEXT to VARCHAR(length).
				if(field.length == null)
					field.sqlType = "TEXT";
				else
					field.sqlType = "VARCHAR";
			}
			@Override
			public String fromSQL(ResultSet result, String key) throws SQLException {
				return result.getString(key);
			}
			@Override
			public Object toSQL(String value) {
				return value;
			}
		});
		// Stored as text of fixed length 36, the canonical UUID string form.
		addMutator(UUID.class, new SQLMutator<UUID>() {
			@Override
			public void applyToField(ORMField field) {
				field.sqlType = "VARCHAR";
				field.length = 36;
			}
			@Override
			public UUID fromSQL(ResultSet result, String key) throws SQLException {
				// A NULL column reaches UUID.fromString as null, so such columns should be NOT
				// NULL.
				return UUID.fromString(result.getString(key));
			}
			@Override
			public Object toSQL(UUID value) {
				return value.toString();
			}
		});
		addMutator(LocalDateTime.class, new SQLMutator<LocalDateTime>() {
			// Second precision only; fractional seconds are dropped when writing, e.g. 12:00:00.5
			// is stored as 12:00:00.
			private final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			@Override
			public void applyToField(ORMField field) {
				field.sqlType = "DATETIME";
			}
			@Override
			public LocalDateTime fromSQL(ResultSet result, String key) throws SQLException {
				// A NULL column reaches the parse as null, so such columns should be NOT NULL.
				return LocalDateTime.parse(result.getString(key), DATE_FORMAT);
			}
			@Override
			public Object toSQL(LocalDateTime value) {
				return value.format(DATE_FORMAT);
			}
		});
	}
	
	/**
	 * Check if a class has a registered mutator.
	 * @param type object to check
	 * @return mutator exists
	 */
	public static boolean hasMutator(Class<?> type) {
		return mutators.containsKey(type);
	}
	
	/**
	 * Register a custom mutator.
	 * @param type that we're mutating
	 * @param mutator to be used
	 */
	public static <T> void addMutator(Class<T> type, SQLMutator<T> mutator) {
		// Registering a class again replaces its earlier mutator; this only affects fields built
		// afterwards.
		mutators.put(type, mutator);
	}
	
	/**
	 * Get a registered class mutator from it's object type.
	 * @param type to get mutator by
	 * @return mutator
	 */
	public static <T> SQLMutator<T> getMutator(Class<T> type) {
		return (SQLMutator<T>) mutators.get(type);
	}
	
	/**
	 * Run a class mutator by object type.
	 * @param type class to mutate
	 * @param result binded data result
	 * @param key to get data by
	 * @return mutated data
	 * @throws SQLException upon obtain
	 */
	public static <T> T fromSQL(Class<T> type, ResultSet result, String key) throws SQLException {
		// Throws NullPointerException when no mutator is registered, so callers check hasMutator
		// first.
		return (T) mutators.get(type).fromSQL(result, key);
	}
	/**
	 * Run a class mutator by object type.
	 * @param type class to mutate
	 * @param value to run on
	 * @return mutated data
	 */
	public static <T> Object toSQL(Class<T> type, Object value) {
		return mutators.get(type).toSQL(value);
	}
}
