/*
 * Builds a column definition from a field and its Column annotation. An explicit annotation type
 * wins. Otherwise primitives are boxed and marked not nullable, a registered mutator sets the
 * type, enums become an ENUM list, and anything else becomes TEXT. The reflective field is kept
 * for reads and writes, and a ForeignKey annotation resolves the referenced table through the
 * plugin's mappings.
 */
package com.welralio.doris.orm;

import com.welralio.doris.Doris;
import com.welralio.doris.orm.annotation.Column;
import com.welralio.doris.orm.annotation.ForeignKey;
import com.google.gson.internal.Primitives;

import java.lang.reflect.Field;

/**
 * Hold important fields for a column mapping.
 */
public class ORMField {
	private Field field;
	private Class<?> type;
	public String sqlType;
	public Object get(Object instance) throws IllegalAccessException {
		return field.get(instance);
	}
	public void set(Object instance, Object obj) throws IllegalAccessException {
		field.set(instance, obj);
	}
	public Class<?> getType() { return type; }
	public Integer length = null;
	public boolean nullable = true;
	ForeignKey foreignKey;
	ORMTable<?> foreignTable;

	public ORMField(Column column, Field f) {
		this.field = f; field.setAccessible(true);
		this.type = field.getType();
		// A negative length means none was given. Zero or more is stored, except that enums reject
		// it.
		if(column.length() >= 0) {
			if(type.isEnum()) throw new IllegalArgumentException("Cannot define a length on enums! Offender: " + field.getName());
			length = column.length();
		}
		if(column.primary()) nullable = false;
		if(column.type().length() > 0)
			sqlType = column.type();
		else {
			if(Primitives.isPrimitive(type)) {
				nullable = false;
				// Boxing must come before the mutator lookup, since mutators are keyed by wrapper
				// classes; for example, int becomes Integer and then gets INT(11).
				this.type = Primitives.wrap(type);
			}
			if(ORMRegistry.hasMutator(type))
				ORMRegistry.getMutator(type).applyToField(this);
			else if(type.isEnum()) {
				StringBuilder enumType = new StringBuilder("ENUM(");
				for(Enum e : (Enum[]) f.getType().getEnumConstants()) {
					enumType.append("'"); enumType.append(e.name()); enumType.append("',");
				}
				// Drops the trailing comma, so constants A and B give ENUM('A','B').
				enumType.setLength(enumType.length() - 1);
				enumType.append(")");
				sqlType = enumType.toString();
			}
			else
				sqlType = "TEXT";
		}
		foreignKey = f.getAnnotation(ForeignKey.class);
		if(foreignKey != null) {
			foreignTable = Doris.inst().getMapping(foreignKey.table());
			// The name check runs only when the referenced class is already bound; an unbound
			// table is let through.
			if(foreignTable != null && !foreignTable.fields.containsKey(foreignKey.name())) throw new IllegalArgumentException("Foreign key doesn't exist. Offender: " + foreignKey.name() + " in " + foreignKey.table());
		}
	}
}
