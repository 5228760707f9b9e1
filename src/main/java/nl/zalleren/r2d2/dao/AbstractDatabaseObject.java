package nl.zalleren.r2d2.dao;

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
	 * the other object.
	 *
	 * @param other the object to copy from
	 */
	public void copyFrom(AbstractDatabaseObject other) {
		for (DatabaseObjectMapper.FieldInfo info :
				DatabaseObjectMapper.getFields(getClass())) {
			if (!info.field.getDeclaringClass().isInstance(other))
				continue;
			try {
				info.field.set(this, info.field.get(other));
			} catch (IllegalAccessException ex) {
				throw new RuntimeException("Can't copy field \"" +
						info.name + "\": " + ex.getMessage(), ex);
			}
		}
		setId(other.getId());
	}
}
