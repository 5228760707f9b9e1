/*
 * Supplies the home screen's summary panel, main-menu icon and screen for the Bionic exercise
 * program through the GeneralHomeWidget interface. The panel is built on the first getWidget call
 * and reused afterwards. Each createFragment call returns a new BionicExercisesFragment, whatever
 * the container ID and date. The data hooks return null and showLoadedData does nothing, so the
 * home screen has nothing to load or show for this entry.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.DataSourceType;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.GeneralHomeWidget;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.HomeSummaryTitlePanel;
import nl.zalleren.activitycoach.androidlib.view.MainMenuIconInfo;
import nl.zalleren.activitycoach.androidlib.view.MainMenuTopIconVisibility;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.LocalDate;

/**
 * Home-screen entry for the Bionic exercise program. It loads no data itself; the exercises
 * fragment reads the program state.
 */
public class BionicExercisesHomeWidget implements GeneralHomeWidget {
	/**
	 * Set on the first getWidget call and then returned as is, so a later call with another
	 * context gets the same view.
	 */
	private HomeSummaryTitlePanel widget = null;
	private MainMenuIconInfo menuIcon;

	public BionicExercisesHomeWidget() {
		// The sensor, notification and settings top icons all stay visible while this menu item is
		// selected.
		MainMenuTopIconVisibility visibility = new MainMenuTopIconVisibility();
		visibility.setSensorVisible(true);
		visibility.setNotificationVisible(true);
		visibility.setSettingsVisible(true);
		menuIcon = new MainMenuIconInfo("exercises",
				R.drawable.icon_menu_exercises, visibility);
	}

	@Override
	public View getWidget(Context context) {
		if (widget != null) return widget;
		Resources resources = context.getResources();
		widget = new HomeSummaryTitlePanel(context);
		widget.setDrawable(ResourcesCompat.getDrawable(
				resources, R.drawable.icon_home_summary_exercises, null));
		// I18n.t throws a RuntimeException if the key is in neither the project strings nor the
		// app's string resources.
		widget.setModuleName(I18n.t(context,
				"project_bionic_six_weeks_activity_program"));
		return widget;
	}

	@Override
	public MainMenuIconInfo getMainMenuIconInfo() {
		return menuIcon;
	}

	@Override
	public ActivityCoachFragment createFragment(int fragmentContainerId,
			LocalDate date) {
		// The fragment reads the current week's state itself, so the container ID and date are not
		// used.
		return new BionicExercisesFragment();
	}

	@Override
	public DataSourceType getDataSourceType(LocalDate date,
			LocalDate today) {
		// Null here, like the null results of the hooks below, means this entry has no data
		// source, tables or data.
		return null;
	}

	@Override
	public List<String> getUpdateDatabaseTables() {
		return null;
	}

	@Override
	public Object readLocalData(DatabaseConnection conn, String project,
			String user, LocalDate date) throws DatabaseException {
		return null;
	}

	@Override
	public Object readRemoteData(R2D2Client client, String project,
			String user, LocalDate date) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		return null;
	}

	@Override
	public void showLoadedData(LocalDate date, Object data, boolean animate) {
	}
}
