/*
 * Holds a relationship annotation's kind together with the field it was found on.
 */
package com.welralio.doris.orm;

import java.lang.reflect.Field;

public class ORMRelationship {
	final Relationship.Type type;
	final Field field;
	
	public ORMRelationship(Relationship relationship, Field field) {
		this.type = relationship.type();
		this.field = field;
	}
}
