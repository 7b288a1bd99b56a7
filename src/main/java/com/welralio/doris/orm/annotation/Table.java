package com.welralio.doris.orm.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Add this to models and declare their column fields with @Column annotations.
 *
 * <br><br>
 *
 * <ul>
 *     <li><b>name() -- </b>The name of the table.</li>
 * </ul>
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
	/**
	 * The table name given to the query builders comes from this value.
	 */
	public String name();
}
