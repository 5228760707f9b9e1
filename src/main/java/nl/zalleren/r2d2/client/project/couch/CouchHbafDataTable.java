/*
 * Defines one user-split table of CouchHbafDataModel samples per data type, at schema version 1.
 * Tables still at version 0 are upgraded by splitting them by user.
 */
package nl.zalleren.r2d2.client.project.couch;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.Arrays;
import java.util.List;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.UpgradeTableSplitByUser;

public class CouchHbafDataTable extends
		DatabaseTableDef<CouchHbafDataModel> {
	private static final String NAME_PREFIX = "couch_hbaf_";
	public static final String TYPE_PHYSICAL = "physical";
	public static final String TYPE_SOCIAL = "social";
	public static final String TYPE_SHORT_TERM_BEHAVIOUR =
			"short_term_behaviour";
	/**
	 * CouchProject creates one table for each of these three types.
	 */
	public static final List<String> TYPES = Arrays.asList(TYPE_PHYSICAL,
			TYPE_SOCIAL, TYPE_SHORT_TERM_BEHAVIOUR);

	private static final int VERSION = 1;

	public CouchHbafDataTable(String type) {
		// The type is appended to the prefix unchecked; for example, "physical" gives
		// couch_hbaf_physical.
		super(NAME_PREFIX+type, CouchHbafDataModel.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database,
			String collectionName) throws DatabaseException {
		// Only version 0 needs work. Any other oldVersion is reported as already at version 1.
		if (oldVersion == 0) return upgradeTableV0(database, collectionName);
		return 1;
	}

	private int upgradeTableV0(Database database, String collectionName)
			throws DatabaseException {
		// The split runs only for the collection whose name matches the table's own name. Other
		// collections are just marked as version 1.
		if (!collectionName.equals(getName())) return 1;
		UpgradeTableSplitByUser.upgradeSplit(database, this);
		return 1;
	}
}
