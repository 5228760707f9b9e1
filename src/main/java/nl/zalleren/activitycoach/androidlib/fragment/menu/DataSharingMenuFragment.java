/*
 * Lists the accounts the current user shares project data with, and lets the user add, edit or
 * stop each share. onCreateView reads the server URL, project code, user and token from app state
 * into fields that the background jobs later capture. Each onResume posts a ReadSharingJob whose
 * listener swaps between an empty frame and a list of DataSharingGranteeCard views. Stopping a
 * share posts a StopSharingJob whose success listener re-reads the list. Adding and editing push a
 * DataSharingEditMenuFragment onto the menu fragment's child back stack, and the back button pops
 * it.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.DataModuleUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobAdapter;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.ProjectUserAccessRule;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.project.ProjectRepository;

/**
 * Fragment to manage data sharing settings.
 */
public class DataSharingMenuFragment extends ActivityCoachFragment {
	/**
	 * Vertical gap between grantee cards in scaled size units, converted to pixels in
	 * showGrantees.
	 */
	private static final int CARD_VMARGIN = 8;
	
	/**
	 * Connection and identity values copied from app state in onCreateView; both job classes pass
	 * them to their superclass constructor, and the read and delete calls use project and user.
	 */
	private String r2d2BaseUrl;
	private String project;
	private String user;
	private String token;
	private View noDataSharedFrame;
	private View dataSharedFrame;
	private LinearLayout dataSharedList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_data_sharing,
				container, false);
		AppState appState = AppState.getInstance();
		// Until the first project sync has finished, the bare layout is returned with no text,
		// listeners or frame references set up.
		if (!appState.isInitialProjectSync()) return view;
		r2d2BaseUrl = MobileAppConfig.getInstance().getR2D2BaseUrl();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		token = appState.getToken();
		Context context = getContext();
		
		view.findViewById(R.id.back).setOnClickListener(v -> onBackClick());
		TextView headerView = view.findViewById(R.id.header);
		headerView.setText(I18n.t(context, "settings"));
		TextView subheaderView = view.findViewById(R.id.subheader);
		subheaderView.setText(I18n.t(context, "data_sharing"));
		TextView dataSharedHeader = view.findViewById(R.id.shared_header);
		dataSharedHeader.setText(I18n.t(context, "shared_data"));
		noDataSharedFrame = view.findViewById(R.id.no_data_shared_frame);
		dataSharedFrame = view.findViewById(R.id.data_shared_frame);
		dataSharedList = view.findViewById(R.id.data_shared_list);
		
		TextView noDataSharedText =
				view.findViewById(R.id.no_data_shared_text);
		noDataSharedText.setText(I18n.t(context, "not_sharing_data"));
		Button startSharingButton =
				view.findViewById(R.id.start_sharing_button);
		startSharingButton.setText(I18n.t(context, "start_sharing"));
		startSharingButton.setOnClickListener(v -> onAddClick());

		ImageView addButton = view.findViewById(R.id.add_button);
		addButton.setOnClickListener(v -> onAddClick());
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		postUpdateSharing();
	}

	/**
	 * Refreshes the list by reading it in a background job; called on every resume and after each
	 * stop-sharing call.
	 */
	public void postUpdateSharing() {
		postR2D2ClientJob(new ReadSharingJob(), new ReadSharingListener());
	}

	/**
	 * Runs inside the job; the result is kept on the job itself, because the job returns null and
	 * the listener reads grantees from it.
	 */
	private void readSharing(ReadSharingJob job, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		job.grantees = client.getProjectUserAccessGrantees(project, user);
	}

	/**
	 * Shows only the empty-state frame when nobody has access, otherwise only the list frame
	 * filled by showGrantees.
	 */
	private void onReadSharing(ReadSharingJob job) {
		if (job.grantees.isEmpty()) {
			noDataSharedFrame.setVisibility(View.VISIBLE);
			dataSharedFrame.setVisibility(View.GONE);
		} else {
			noDataSharedFrame.setVisibility(View.GONE);
			dataSharedFrame.setVisibility(View.VISIBLE);
			showGrantees(job.grantees);
		}
	}

	/**
	 * Builds a code-to-UI map for the project's data modules, in key-set order, and hands it to
	 * every card so each card can label the modules of its grantee.
	 */
	private void showGrantees(List<ProjectUserAccessRule> grantees) {
		Context context = getContext();
		int inactiveModuleColor = context.getResources().getColor(
				R.color.data_sharing_module_inactive);
		int activeModuleColor =
				ProjectViewUtils.getProjectColor(context, "default_blue");
		ScaledViewUtils scaler = new ScaledViewUtils(context);
		BaseProject project = ProjectRepository.findProjectByCode(this.project);
		BaseProjectUI projectUI =
				ProjectUIRepository.findProjectByCode(this.project);
		List<String> moduleCodes = new ArrayList<>(
				project.getModuleTables().keySet());
		Map<String,DataModuleUI> moduleUIs = new LinkedHashMap<>();
		for (String moduleCode : moduleCodes) {
			DataModuleUI dataModuleUI =
					projectUI.getDataModuleUI(context, moduleCode);
			// Modules without a UI description are left out of the map.
			if (dataModuleUI != null) moduleUIs.put(moduleCode, dataModuleUI);
		}

		// Old cards are removed first, so repeated refreshes replace the list instead of appending
		// to it.
		dataSharedList.removeAllViews();
		for (int i=0; i<grantees.size(); i++) {
			ProjectUserAccessRule grantee = grantees.get(i);
			DataSharingGranteeCard card = new DataSharingGranteeCard(context);
			card.setActiveModuleColor(activeModuleColor);
			card.setInactiveModuleColor(inactiveModuleColor);
			card.setGrantee(grantee, moduleUIs);
			card.setOnEditClickListener(
					v -> onEditClick(grantee));
			card.setOnStopSharingClickListener(
					v -> onStopSharingClick(grantee));
			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			// Only cards after the first get a top margin; for example, with three grantees the
			// second and third are each placed CARD_VMARGIN (8) scaled units below the one before,
			// rounded to whole pixels.
			if (i > 0) {
				layoutParams.topMargin = Math.round(
						scaler.sizeScaledToPx(CARD_VMARGIN));
			}
			dataSharedList.addView(card, layoutParams);
		}
	}

	/**
	 * Pops the top entry of the menu fragment's child back stack, which is where this fragment and
	 * the edit fragment are pushed.
	 */
	private void onBackClick() {
		FragmentManager fragmentManager = ((MainActivity)getActivity())
				.getMenuFragment().getChildFragmentManager();
		fragmentManager.popBackStack();
	}

	private void onEditClick(ProjectUserAccessRule grantee) {
		// The edit action is deferred through postClickHandler and not run inside the listener.
		postClickHandler(() -> performEditClick(grantee));
	}

	private void performEditClick(ProjectUserAccessRule grantee) {
		MainActivity mainActivity = (MainActivity)getActivity();
		FragmentManager fragmentManager =
				mainActivity.getMenuFragment().getChildFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Putting the transaction on the back stack lets onBackClick in the edit fragment's host
		// stack return to this list.
		transaction.addToBackStack(null);
		transaction.add(R.id.fragment_menu_list,
				new DataSharingEditMenuFragment(grantee));
		transaction.commit();
	}

	private void onStopSharingClick(ProjectUserAccessRule grantee) {
		postClickHandler(() -> performStopSharingClick(grantee));
	}

	/**
	 * Deletes the share in a background job; on success StopSharingListener re-reads the list.
	 */
	private void performStopSharingClick(ProjectUserAccessRule grantee) {
		postR2D2ClientJob(new StopSharingJob(grantee),
				new StopSharingListener());
	}

	private void stopSharing(StopSharingJob job, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		// The grantee is described by a map, and its "userid" entry identifies whose access is
		// removed for this project and user.
		String granteeUserid = (String)job.grantee.getGrantee().get("userid");
		client.deleteProjectUserAccess(project, granteeUserid, user);
	}

	private void onStopSharing() {
		postUpdateSharing();
	}

	private void onAddClick() {
		FragmentManager fragmentManager = ((MainActivity)getActivity())
				.getMenuFragment().getChildFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.addToBackStack(null);
		// Without a grantee argument, the edit fragment is opened for a new share.
		transaction.add(R.id.fragment_menu_list, new DataSharingEditMenuFragment());
		transaction.commit();
	}

	/**
	 * Reads the grantee list; it carries its result in the grantees field for ReadSharingListener.
	 */
	private class ReadSharingJob extends R2D2ClientJob<Object> {
		private List<ProjectUserAccessRule> grantees;

		public ReadSharingJob() {
			// Inner class, so it takes the fragment's current connection fields at construction
			// time.
			super(r2d2BaseUrl, user, token);
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client client, String sessionid)
				throws R2D2ClientException, HttpClientException, ParseException,
					IOException {
			readSharing(this, client);
			return null;
		}
	}

	/**
	 * Casts back to ReadSharingJob to get at the grantees that the job stored.
	 */
	private class ReadSharingListener extends R2D2ClientJobAdapter<Object> {

		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			onReadSharing((ReadSharingJob)job);
		}
	}

	/**
	 * Removes access for one grantee, which is kept on the job for stopSharing.
	 */
	private class StopSharingJob extends R2D2ClientJob<Object> {
		private ProjectUserAccessRule grantee;

		public StopSharingJob(ProjectUserAccessRule grantee) {
			super(r2d2BaseUrl, user, token);
			this.grantee = grantee;
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client client, String sessionid)
				throws R2D2ClientException, HttpClientException, ParseException,
						IOException {
			stopSharing(this, client);
			return null;
		}
	}

	/**
	 * Ignores the result and triggers a fresh read so the removed grantee disappears.
	 */
	private class StopSharingListener extends R2D2ClientJobAdapter<Object> {

		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			onStopSharing();
		}
	}
}
