/*
 * Runtime-visible annotation that tags a field with one of three relationship kinds.
 */
package com.welralio.doris.orm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Relationship {
	Type type();
	
	public enum Type {
		ONE_TO_MANY,
		MANY_TO_ONE,
		ONE_TO_ONE
	}
}
