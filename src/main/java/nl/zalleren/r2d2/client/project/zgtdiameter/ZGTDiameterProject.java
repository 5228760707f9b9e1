/*
 * Defines the ZGT Diameter project for the client: its name and title passed to the base class, a
 * single Fitbit sensor, one tree-selection object table and the full set of sample tables. Each
 * getter builds a new list on every call, so a caller can change the returned list without
 * affecting later calls.
 */
package nl.zalleren.r2d2.client.project.zgtdiameter;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.AppSettingsTable;
import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.compat.LinkedSensorV0Table;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryInfo;
import nl.zalleren.r2d2.client.model.idss.service.AutomaticGoalSettingServiceInfo;
import nl.zalleren.r2d2.client.model.idss.service.LifestyleReasonerServiceInfo;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.model.widget.ActivityLogEditTable;
import nl.zalleren.r2d2.client.model.widget.ActivityLogTable;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionModelTable;
import nl.zalleren.r2d2.client.model.wool.service.WoolServiceInfo;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSensor;
import nl.zalleren.r2d2.client.sensor.freestylelibre.FreestyleLibreRawSampleTable;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * ZGT Diameter project definition.
 */
public class ZGTDiameterProject extends BaseProject {
	/**
	 * Table name given to the tree selection model table in getObjectDatabaseTables, public so
	 * other code can refer to the same table.
	 */
	public static final String ACTIVITY_TREE_SELECTION_TABLE =
			"activity_tree_selection";

	public ZGTDiameterProject() {
		super("zgtdiameter", "ZGT Diameter");
	}

	@Override
	public List<BaseSensor> getSensors() {
		List<BaseSensor> result = new ArrayList<>();
		result.add(new FitbitSensor());
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		result.add(new TreeSelectionModelTable(ACTIVITY_TREE_SELECTION_TABLE));
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		// Tables for the project's sensors come from the base class first. The rest follow in a
		// fixed order: the project settings, glucose, message and activity log tables, then the
		// tables supplied by the food diary and service info objects.
		result.addAll(getSensorSampleDatabaseTables());
		result.add(new ZGTDiameterSettingsTable());
		result.add(new FreestyleLibreRawSampleTable());
		result.add(new PredictedGlucoseSampleTable());
		result.add(new ManualGlucoseSampleTable());
		result.add(new ZGTDiameterMessageTable());
		result.add(new ActivityLogTable());
		result.add(new ActivityLogEditTable());
		result.addAll(new FoodDiaryInfo().getTables());
		result.addAll(new WoolServiceInfo().getTables());
		// Both goal-related services are asked for their sample tables with the same
		// "weekday_steps" argument.
		result.addAll(new LifestyleReasonerServiceInfo().getSampleTables(
				"weekday_steps"));
		result.addAll(new AutomaticGoalSettingServiceInfo().getSampleTables(
				"weekday_steps"));
		// Both the V0 and the current linked sensor table are registered.
		result.add(new LinkedSensorV0Table());
		result.add(new LinkedSensorTable());
		result.add(new UserInteractionEventTable());
		result.add(new AppNotificationTable());
		result.add(new AppSettingsTable());
		return result;
	}

}
