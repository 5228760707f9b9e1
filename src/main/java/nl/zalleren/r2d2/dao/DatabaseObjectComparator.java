package nl.zalleren.r2d2.dao;

import java.util.Comparator;

/**
 * Compares database objects in the same order as the SQL query of a
 * database with the same sort terms. See {@link
 * DatabaseObjectMapComparator}.
 *
 * @param <T> the type of objects
 */
public class DatabaseObjectComparator<T extends DatabaseObject>
		implements Comparator<T> {
	private DatabaseObjectMapComparator mapComparator;
	private DatabaseObjectMapper mapper = new DatabaseObjectMapper();
	private boolean sorted;

	public DatabaseObjectComparator(DatabaseSort... sort) {
		mapComparator = new DatabaseObjectMapComparator(sort);
		sorted = sort != null && sort.length > 0;
	}

	@Override
	public int compare(T o1, T o2) {
		if (!sorted)
			return 0;
		return mapComparator.compare(mapper.objectToMap(o1, false),
				mapper.objectToMap(o2, false));
	}
}
