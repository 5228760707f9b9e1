/*
 * Lets the user grant another user read access to selected data modules of the current project, or
 * edit an existing grant. onCreateView reads session values from AppState and an optional grantee
 * rule passed as JSON in the arguments, then initView builds one DataSharingModuleCard per module
 * that has a UI. Typing in the email field and toggling card switches both recompute whether Save
 * is enabled. Save validates the email, builds the restriction list and runs a SaveDataSharingJob.
 * Its listener then either shows a user-not-found error or asks DataSharingMenuFragment to refresh
 * and pops this fragment off the menu's back stack.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.validation.Validation;
import eu.woolplatform.utils.validation.ValidationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MenuFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.DataModuleUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobAdapter;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.AccessMode;
import nl.zalleren.r2d2.client.model.ProjectUserAccessRestriction;
import nl.zalleren.r2d2.client.model.ProjectUserAccessRule;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.project.ProjectRepository;

import org.joda.time.LocalDate;

public class DataSharingEditMenuFragment extends ActivityCoachFragment {
	/**
	 * Key under which the grantee rule is stored as JSON in the arguments Bundle, so the rule
	 * travels as text rather than as an object.
	 */
	private static final String ARG_GRANTEE = "grantee";

	/**
	 * Vertical gap between module cards in scaled units, converted to pixels by ScaledViewUtils
	 * and applied as the top margin of every card except the first.
	 */
	private static final int CARD_VMARGIN = 8;

	private LocalDate today;
	private String r2d2BaseUrl;
	private String project;
	private String user;
	private String email;
	private String token;
	/**
	 * Null when creating a new grant. It is set from the arguments when editing, which locks the
	 * email field and puts each card into edit mode.
	 */
	private ProjectUserAccessRule grantee = null;
	/**
	 * Module code to card, in the key order of the project's module tables. LinkedHashMap keeps
	 * that order, so the restriction list built on save follows the on-screen order. Only modules
	 * that have a DataModuleUI appear here.
	 */
	private Map<String,DataSharingModuleCard> moduleCards = new LinkedHashMap<>();

	private EditText emailEdit;
	private TextView emailError;
	private LinearLayout moduleList;
	private Button saveButton;

	public DataSharingEditMenuFragment() {
	}

	/**
	 * Serialises the rule to JSON in the arguments, and onCreateView parses it back. The
	 * no-argument constructor leaves the arguments unset, which means a new grant.
	 */
	public DataSharingEditMenuFragment(ProjectUserAccessRule grantee) {
		String granteeJson = JsonMapper.generate(grantee);
		Bundle args = new Bundle();
		args.putString(ARG_GRANTEE, granteeJson);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_data_sharing_edit,
				container, false);

		AppState appState = AppState.getInstance();
		// Until the initial project sync has finished, the bare layout is returned with no texts,
		// listeners or cards, and the session fields stay null.
		if (!appState.isInitialProjectSync()) {
			return view;
		}

		MobileAppConfig config = MobileAppConfig.getInstance();
		today = new LocalDate();
		r2d2BaseUrl = config.getR2D2BaseUrl();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		email = appState.getEmail();
		token = appState.getToken();

		Context context = getContext();

		Bundle args = getArguments();
		if (args != null && args.getString(ARG_GRANTEE) != null) {
			String granteeJson = args.getString(ARG_GRANTEE);
			try {
				grantee = JsonMapper.parse(granteeJson,
						ProjectUserAccessRule.class);
			} catch (ParseException e) {
				// A grantee argument that cannot be parsed stops the screen with an exception
				// instead of silently opening it as a new grant.
				throw new RuntimeException("Failed to parse JSON: " +
						e.getMessage(), e);
			}
		}

		view.findViewById(R.id.back).setOnClickListener((v) -> onBackClick());

		TextView headerText = view.findViewById(R.id.header);
		headerText.setText(I18n.t(context, "settings"));
		TextView subheaderText = view.findViewById(R.id.subheader);
		subheaderText.setText(I18n.t(context, "data_sharing"));

		TextView granteeQuestion = view.findViewById(R.id.share_grantee_question);
		if (grantee == null) {
			granteeQuestion.setText(I18n.t(context, "share_data_grantee"));
		} else {
			granteeQuestion.setText(I18n.t(context, "share_data_grantee_current"));
		}
		TextView granteeEmailLabel = view.findViewById(R.id.email_label);
		granteeEmailLabel.setText(I18n.t(context, "email") + ":");
		emailEdit = view.findViewById(R.id.email_edit);
		// Registered before initView, so filling in an existing grantee's email also runs
		// updateSaveEnabled. At that point moduleCards is still empty, so canSave returns false.
		emailEdit.addTextChangedListener(new GranteeEditListener());
		emailError = view.findViewById(R.id.email_error);

		TextView modulesQuestion = view.findViewById(R.id.share_modules_question);
		modulesQuestion.setText(I18n.t(context, "share_data_modules"));
		moduleList = view.findViewById(R.id.share_modules_list);

		Button cancelButton = view.findViewById(R.id.cancel_button);
		cancelButton.setText(I18n.t(context, "cancel"));
		cancelButton.setOnClickListener((v) -> onCancelClick());
		saveButton = view.findViewById(R.id.save_button);
		saveButton.setText(I18n.t(context, "save"));
		saveButton.setOnClickListener((v) -> onSaveClick());

		initView(context);

		return view;
	}

	private void initView(Context context) {
		ScaledViewUtils scaledViewUtils = new ScaledViewUtils(context);
		BaseProject baseProject = ProjectRepository.findProjectByCode(
				project);
		BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(
				project);
		if (grantee != null) {
			String email = ((String) grantee.getGrantee().get("email"));
			emailEdit.setText(email);
			emailEdit.setEnabled(false);
		}
		// Copied to a list so the index can tell the first card apart for the margin rule below.
		List<String> modules = new ArrayList<>(baseProject.getModuleTables().keySet());
		for (int i=0; i<modules.size(); i++) {
			String module = modules.get(i);
			DataModuleUI moduleUI = projectUI.getDataModuleUI(context, module);
			// Modules without a UI get no card, so they can never be part of a saved restriction
			// list.
			if (moduleUI == null) continue;
			ProjectUserAccessRestriction accessRestriction = getAccessRestriction(module);

			DataSharingModuleCard moduleCard = new DataSharingModuleCard(context);
			moduleCard.setDataModuleUI(moduleUI);
			moduleCard.setToday(today);
			if (grantee != null) {
				// Only in edit mode does the card receive the existing restriction, which may be
				// null if the module is not shared yet.
				moduleCard.setEditMode(accessRestriction);
			}
			moduleCard.setOnSwitchCheckedChangeListener(
					(card,isChecked,fromDate) -> updateSaveEnabled());

			LinearLayout.LayoutParams moduleCardParams =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			if (i > 0) {
				moduleCardParams.topMargin = Math.round(scaledViewUtils.sizeScaledToPx(
						CARD_VMARGIN));
			}
			moduleList.addView(moduleCard, moduleCardParams);
			moduleCards.put(module, moduleCard);
		}
	}

	private ProjectUserAccessRestriction getAccessRestriction(String module) {
		// Returns the first restriction whose module matches. A new grant, or a grantee whose
		// restriction list is null, yields null for every module.
		if (grantee == null || grantee.getAccessRestriction() == null) return null;

		for (ProjectUserAccessRestriction restriction : grantee.getAccessRestriction()) {
			if (module.equals(restriction.getModule())) {
				return restriction;
			}
		}
		return null;
	}

	private void onBackClick() {
		MainActivity activity = (MainActivity) getActivity();
		MenuFragment menuFragment = activity.getMenuFragment();
		menuFragment.getChildFragmentManager().popBackStack();
	}

	private void updateSaveEnabled() {
		saveButton.setEnabled(canSave());
	}

	private boolean canSave() {
		String newEmail = emailEdit.getText().toString().trim();
		if (newEmail.isEmpty()) return false;
		for (DataSharingModuleCard moduleCard : moduleCards.values()) {
			if (moduleCard.isSwitchAllChecked() || moduleCard.isSwitchFromChecked()) {
				return true;
			}
		}
		return false;
	}

	private void onCancelClick() {
		Runnable task = this::onBackClick;
		postClickHandler(task);
	}

	private void onSaveClick() {
		Runnable task = this::performSaveClick;
		postClickHandler(task);
	}

	private void performSaveClick() {
		clearEmailError();
		// Checked again here so that saving does not depend on the Save button's enabled state
		// alone.
		if (!canSave()) return;

		String newEmail = emailEdit.getText().toString().toLowerCase().trim();
		try {
			Validation.validateEmail(newEmail);
		} catch (ValidationException e) {
			showEmailError("invalid_email_address");
			return;
		}
		if (newEmail.equals(email)) {
			showEmailError("data_sharing_self_error");
			return;
		}

		List<ProjectUserAccessRestriction> restrictList = new ArrayList<>();
		for (String module : moduleCards.keySet()) {
			DataSharingModuleCard moduleCard = moduleCards.get(module);
			if (!moduleCard.isSwitchAllChecked() && !moduleCard.isSwitchFromChecked()) {
				continue;
			}

			LocalDate availableDate;
			// The "all" switch takes precedence: a null start means no start date. Otherwise the
			// card's chosen from-date becomes the start. Every restriction is read-only
			// (AccessMode.R).
			if (moduleCard.isSwitchAllChecked()) {
				availableDate = null;
			} else {
				availableDate = moduleCard.getSwitchFromDate();
			}

			ProjectUserAccessRestriction restriction = new ProjectUserAccessRestriction();
			restriction.setModule(module);
			restriction.setAccessMode(AccessMode.R);
			restriction.setStart(availableDate);
			restrictList.add(restriction);
		}

		// The job calls saveDataSharing with an R2D2 client, and on success the listener calls
		// onSaveDataSharing with the same job.
		postR2D2ClientJob(new SaveDataSharingJob(newEmail,restrictList),
				new SaveDataSharingListener());
	}

	private void saveDataSharing(SaveDataSharingJob job, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		try {
			client.setProjectUserAccess(project, job.email, user, job.restrictList);
		} catch (R2D2ClientException e) {
			// Only a 404 carrying USER_NOT_FOUND is turned into a recorded error code, so the job
			// still completes and the listener can show the message. Any other client error is
			// rethrown to the job.
			if (e.getStatusCode() == 404 &&
					"USER_NOT_FOUND".equals(e.getHttpError().getCode())) {
				job.errorCode = "USER_NOT_FOUND";
			} else {
				throw e;
			}
		}
	}

	private void onSaveDataSharing(SaveDataSharingJob job) {
		// saveDataSharing only ever sets USER_NOT_FOUND, so any non-null code shows that message.
		if (job.errorCode != null) {
			showEmailError("user_not_found");
			return;
		}

		MainActivity activity = (MainActivity) getActivity();
		MenuFragment menuFragment = activity.getMenuFragment();
		DataSharingMenuFragment dataSharingMenuFragment =
				findFragmentForClass(menuFragment, DataSharingMenuFragment.class);
		// The grantee list is told to refresh before this screen is popped, so it reflects the
		// saved grant.
		dataSharingMenuFragment.postUpdateSharing();
		menuFragment.getChildFragmentManager().popBackStack();
	}

	/**
	 * Called at the start of every save attempt, so an error from an earlier attempt disappears
	 * before the new validation runs.
	 */
	private void clearEmailError() {
		Context context = getContext();
		ScaledViewUtils scaledViewUtils = new ScaledViewUtils(context);
		Drawable bgEditText = scaledViewUtils.getScaledDrawable(
				R.raw.bg_settings_edit_text);
		emailEdit.setBackground(bgEditText);
		emailError.setVisibility(View.GONE);
	}

	/**
	 * messageKey is an I18n key. The field background switches to the error variant while the
	 * message is shown.
	 */
	private void showEmailError(String messageKey) {
		Context context = getContext();
		ScaledViewUtils scaledViewUtils = new ScaledViewUtils(context);
		Drawable bgEditText = scaledViewUtils.getScaledDrawable(
				R.raw.bg_settings_edit_text_error);
		emailEdit.setBackground(bgEditText);
		String text = I18n.t(context, messageKey);
		emailError.setText(text);
		emailError.setVisibility(View.VISIBLE);
		emailError.invalidate();
	}

	private class GranteeEditListener implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start,
									  int count, int after) {}

		@Override
		public void onTextChanged(CharSequence charSequence, int start,
								  int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable) {
			updateSaveEnabled();
		}
	}

	private class SaveDataSharingJob extends R2D2ClientJob<Object> {
		private String email;
		private List<ProjectUserAccessRestriction> restrictList;
		/**
		 * Null means success. saveDataSharing writes it and onSaveDataSharing reads it.
		 */
		private String errorCode = null;

		public SaveDataSharingJob(String email,
				List<ProjectUserAccessRestriction> restrictList) {
			// Takes the fragment's session fields, so a job is only meaningful after onCreateView
			// has loaded them.
			super(r2d2BaseUrl, user, token);
			this.email = email;
			this.restrictList = restrictList;
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client client, String token)
				throws R2D2ClientException, HttpClientException, ParseException,
				IOException {
			saveDataSharing(this, client);
			// The result is unused; the outcome travels in errorCode.
			return null;
		}
	}

	private class SaveDataSharingListener
			extends R2D2ClientJobAdapter<Object> {
		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			// Only success is handled here; failures fall to the adapter's default handling.
			onSaveDataSharing((SaveDataSharingJob)job);
		}
	}
}
