package nl.zalleren.r2d2.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a {@link DatabaseObject} as a database column. The
 * column name is the field name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DatabaseField {
	DatabaseType value();

	/**
	 * True if the column should have an index with the same name as the
	 * column.
	 */
	boolean index() default false;

	/**
	 * True if the string field contains JSON text. In the JSON
	 * representation of the object it is written as a JSON value rather
	 * than a string.
	 */
	boolean json() default false;
}
