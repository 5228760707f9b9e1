package nl.zalleren.activitycoach.androidlib.fragment.home;

import android.content.Context;
import android.view.View;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.DataSourceType;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.view.MainMenuIconInfo;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.LocalDate;

/**
 * A widget on the general home screen that loads data for a date from a local or remote source.
 */
public interface GeneralHomeWidget {
	DataSourceType getDataSourceType(LocalDate date, LocalDate today);

	List<String> getUpdateDatabaseTables();

	/**
	 * Returns the main menu icon.
	 *
	 * @return the main menu icon
	 */
	MainMenuIconInfo getMainMenuIconInfo();

	/**
	 * Creates an ActivityCoachFragment that handles taps on the widget in the
	 * general home screen.
	 *
	 * @param fragmentContainerId the ID of the view that will contain the
	 * fragment
	 * @param date the date for the page
	 * @return an ActivityCoachFragment object
	 */
	ActivityCoachFragment createFragment(int fragmentContainerId, LocalDate date);

	View getWidget(Context context);

	/**
	 * The returned object is later passed to showLoadedData().
	 */
	Object readLocalData(DatabaseConnection conn, String project,
			String userId, LocalDate date) throws DatabaseException;

	Object readRemoteData(R2D2Client client, String project, String userId,
			LocalDate date) throws R2D2ClientException, HttpClientException,
			ParseException, IOException;

	/**
	 * The data comes from readLocalData() or readRemoteData(); animate tells whether the widget
	 * may animate the change.
	 */
	void showLoadedData(LocalDate date, Object data, boolean animate);
}
