/*
 * Defines the table "current_intervention" for CurrentIntervention records at schema version 0,
 * without setting the split-by-user flag. upgradeTable has no upgrade steps and always returns 0,
 * whatever old version is passed in.
 */
package nl.zalleren.r2d2.client.project.smartwork;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class CurrentInterventionTable
        extends DatabaseTableDef<CurrentIntervention> {
    public static final String NAME = "current_intervention";

    private static final int VERSION = 0;

    public CurrentInterventionTable() {
        super(NAME, CurrentIntervention.class, VERSION);
    }

    @Override
    public int upgradeTable(int oldVersion, Database db, String tableName)
            throws DatabaseException {
        return 0;
    }
}
