/*
 * Describes the "leaves" project. It has no sensors and no object tables, both returned as null,
 * and builds a new sample table list on each call.
 */
package nl.zalleren.r2d2.client.project.leaves;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.wool.service.WoolServiceInfo;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class LeavesProject extends BaseProject {
	public LeavesProject() {
		super("leaves", "Leaves");
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		// The WOOL service tables come first, followed by the questionnaire table and then the
		// five Leaves-specific tables in this order.
		result.addAll(new WoolServiceInfo().getTables());
		result.add(new QuestionnaireDataTable());
		result.add(new LeavesActivityBookmarkTable());
		result.add(new LeavesPlannedActivityTable());
		result.add(new LeavesPersonTable());
		result.add(new LeavesMySupportTable());
		result.add(new LeavesNoteTable());
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		return null;
	}

	@Override
	public List<BaseSensor> getSensors() {
		return null;
	}
}
