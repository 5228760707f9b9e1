package nl.zalleren.r2d2.dao;

/**
 * An object that can be stored in a database table. It has a string ID and
 * its columns are the fields annotated with {@link DatabaseField}.
 */
public interface DatabaseObject {
	String getId();
	void setId(String id);
}
