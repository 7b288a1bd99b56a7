package com.welralio.doris.orm.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Add this to model variables you want to use as column values.
 *
 * <br><br>
 *
 * <ul>
 *     <li><b>name() -- </b>The name of the column as in the column fields.</li>
 *     <li><b>primary() -- </b>Marks the column as primary.</li>
 *     <li><b>index() -- </b>Marks the column to be indexed.</li>
 *     <li><b>unique() -- </b>Marks the column to be unique for each row.</li>
 *     <li><b>type() -- </b>Set the type of the column, defaults to declared type.</li>
 *     <li><b>length() -- </b>Set the length of the column.</li>
 *     <li><b>autoincrement() -- </b>Allow the column to be incremented for each new row.</li>
 * </ul>
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	public String name();
	public boolean primary() default false;
	public boolean index() default false;
	public boolean unique() default false;
	/**
	 * An empty string means no explicit type was given, so the declared type is used.
	 */
	public String type() default "";
	/**
	 * A length of -1 means no length was given for the column.
	 */
	public int length() default -1;
	public boolean autoincrement() default false;
}
