package com.welralio.doris.orm.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ForeignKeys sync values referenced to a value in another table to only be
 * updated via the previous table.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ForeignKey {
	public static enum Trigger {
		/**
		 * NOTHING carries no SQL text, so its sql field is null and no clause is written for it.
		 */
		NOTHING(null),
		SET_DEFAULT("SET DEFAULT"),
		SET_NULL("SET NULL"),
		RESTRICT("RESTRICT"),
		CASCADE("CASCADE");

		/**
		 * The SQL text written after ON UPDATE or ON DELETE for this trigger.
		 */
		public final String sql;

		Trigger(String sql) {
			this.sql = sql;
		}
	}

	/** The table class.*/
	public Class<?> table();
	
	/** The column name.*/
	public String name();
	
	/** What to do in the table on update? */
	public Trigger onUpdate() default Trigger.NOTHING;
	/** What to do in the table on delete? */
	public Trigger onDelete() default Trigger.NOTHING;
}
