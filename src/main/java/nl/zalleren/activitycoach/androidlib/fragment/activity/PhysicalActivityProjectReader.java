/*
 * Supplies a project's daily step goals and says where they should come from. get picks the
 * project UI's own reader when a project is loaded, its UI implements PhysicalActivityProject and
 * that reader is non-null; otherwise it returns a new DefaultPhysicalActivityProjectReader. The
 * abstract methods read the same goals three ways: directly, from a local database connection or
 * through an R2D2Client. getGoalsSource chooses a DataSourceType for a date range relative to
 * today.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.Context;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.DataSourceType;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.LocalDate;

public abstract class PhysicalActivityProjectReader {
	public static PhysicalActivityProjectReader get(Context context) {
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			return new DefaultPhysicalActivityProjectReader();
		}

		AppState appState = AppState.getInstance();
		BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(
				appState.getProject().getCode());
		if (!(projectUI instanceof PhysicalActivityProject)) {
			return new DefaultPhysicalActivityProjectReader();
		}
		PhysicalActivityProjectReader reader = ((PhysicalActivityProject)
				projectUI).getPhysicalActvitiyProjectReader();
		return (reader == null) ? new DefaultPhysicalActivityProjectReader() :
				reader;
	}

	public abstract int[] readGoalsDirect(String user, LocalDate fromDay,
			LocalDate toDay);

	public abstract int[] readGoalsLocal(DatabaseConnection db, String user,
			LocalDate fromDay, LocalDate toDay) throws DatabaseException;

	/**
	 * The month chart indexes the result by day offset from fromDay, so one entry per day is
	 * expected.
	 */
	public abstract int[] readGoalsRemote(R2D2Client client, String user,
			LocalDate fromDay, LocalDate toDay) throws R2D2ClientException,
			HttpClientException, ParseException, IOException;

	public abstract DataSourceType getGoalsSource(LocalDate fromDay,
			LocalDate toDay, LocalDate todayDate);
}
