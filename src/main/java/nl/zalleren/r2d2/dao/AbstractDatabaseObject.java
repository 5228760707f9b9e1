package nl.zalleren.r2d2.dao;

import java.util.List;

/**
 * Base class of database objects. It holds the ID. The columns are the
 * fields annotated with {@link DatabaseField} in the class hierarchy.
 * Subclasses need a public no-arg constructor.
 */
public abstract class AbstractDatabaseObject implements DatabaseObject {
	private String id;

	public AbstractDatabaseObject() {
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Copies the ID and every database field that this object shares with
	 * the other object, through their getters and setters where the classes
	 * have them.
	 *
	 * @param other the object to copy from
	 */
	public void copyFrom(AbstractDatabaseObject other) {
		List<DatabaseObjectMapper.FieldInfo> otherFields =
				DatabaseObjectMapper.getFields(other.getClass());
		for (DatabaseObjectMapper.FieldInfo info :
				DatabaseObjectMapper.getFields(getClass())) {
			for (DatabaseObjectMapper.FieldInfo otherInfo : otherFields) {
				if (otherInfo.field.equals(info.field))
					info.set(this, otherInfo.get(other));
			}
		}
		setId(other.getId());
	}
}
