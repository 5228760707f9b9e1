/*
 * Builds a settings screen that shows the signed-in user's profile and lets them edit first name,
 * last name and gender, then sends any change to the R2D2 server. onCreateViewPostInit inflates
 * the layout, fills it from the profile cached in AppState and wires the listeners. The three
 * gender radios are kept mutually exclusive by hand, and their labels are recolored to show the
 * choice. Save goes through postClickHandler to performSaveClick, which posts a SaveProfileJob
 * only when the profile changed. On success, SaveProfileListener swaps the new profile into
 * AppState and pops back; the saving flag blocks a second save until the job finishes.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledRadioButton;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.Gender;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.project.ProjectRepository;

/**
 * A fragment to edit the user's personal information (first name, last name and
 * gender).
 */
public class PersonalInfoMenuFragment extends ActivityCoachFragment {
	/**
	 * Parallel arrays: index 0 is male, 1 is female and 2 is other, and radio i belongs with label
	 * i everywhere in this class.
	 */
	private ScaledRadioButton[] genderRadios = new ScaledRadioButton[3];
	private TextView[] genderLabels = new TextView[3];
	private EditText firstNameEdit;
	private EditText lastNameEdit;
	/**
	 * Server URL, user id and token are captured once when the view is built and later read by the
	 * SaveProfileJob constructor.
	 */
	private String r2d2BaseUrl;
	private String user;
	private String token;
	/**
	 * Set when a save job is posted and cleared in SaveProfileListener.onJobFinished, so repeated
	 * taps cannot send duplicate update requests.
	 */
	private boolean saving = false;

	@Override
	public void onCreateViewPostInit(LayoutInflater inflater,
			ScaledFrameLayout container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_personal_info,
				container, false);
		container.addView(view);

		AppState state = AppState.getInstance();
		// Without a user id the layout is still shown, but no field is filled and no listener is
		// wired, so back and save do nothing.
		if (state.getUserid() == null) {
			return;
		}

		Context context = getContext();
		MobileAppConfig config = MobileAppConfig.getInstance();
		r2d2BaseUrl = config.getR2D2BaseUrl();
		user = state.getUserid();
		token = state.getToken();

		view.findViewById(R.id.back).setOnClickListener(view1 -> onBackClick());
		((TextView)view.findViewById(R.id.header)).setText(I18n.t(context, "settings"));
		((TextView)view.findViewById(R.id.subheader)).setText(
				I18n.t(context, "personal_information"));
		((TextView)view.findViewById(R.id.first_name_label)).setText(
				I18n.t(context, "first_name") + ":");
		((TextView)view.findViewById(R.id.last_name_label)).setText(
				I18n.t(context, "last_name") + ":");
		TextView emailAddressLabel =
				(TextView)view.findViewById(R.id.email_label);
		emailAddressLabel.setText(I18n.t(context, "email_address") + ":");
		TextView emailAddressValue = view.findViewById(R.id.email_value);
		((TextView)view.findViewById(R.id.gender_label)).setText(
				I18n.t(context, "gender") + ":");
		genderRadios[0] = view.findViewById(R.id.gender_male_radio);
		genderRadios[1] = view.findViewById(R.id.gender_female_radio);
		genderRadios[2] = view.findViewById(R.id.gender_other_radio);
		genderLabels[0] = view.findViewById(R.id.gender_male_label);
		genderLabels[0].setText(I18n.t(context, "male"));
		genderLabels[1] = view.findViewById(R.id.gender_female_label);
		genderLabels[1].setText(I18n.t(context, "female"));
		genderLabels[2] = view.findViewById(R.id.gender_other_label);
		genderLabels[2].setText(I18n.t(context, "gender_other"));
		for (int i=0; i<3; i++) {
			// A final copy of the loop index, because the lambdas below can only capture
			// effectively final locals.
			final int j = i;
			genderRadios[i].setOnCheckedChangeListener((compoundButton, checked) ->
					onGenderRadioCheckedChange(j, checked));
			genderLabels[i].setOnClickListener(v -> onGenderLabelClick(j));
		}
		Button saveButton = view.findViewById(R.id.save);
		saveButton.setText(I18n.t(context, "save"));
		firstNameEdit = view.findViewById(R.id.first_name_edit);
		lastNameEdit = view.findViewById(R.id.last_name_edit);

		User profile = state.getUserProfile(state.getUserid());
		if (profile.getFirstName() != null)
			firstNameEdit.setText(profile.getFirstName());
		if (profile.getLastName() != null)
			lastNameEdit.setText(profile.getLastName());
		String emailAddress;
		// For an address whose domain is one the app hides, such as "abc@x" with x listed, the
		// label becomes "username" and the value shows only "abc".
		if (hideEmailDomain(profile.getEmail())) {
			emailAddressLabel.setText(I18n.t(context, "username") + ":");
			int atIndex = profile.getEmail().indexOf('@');
			emailAddress = profile.getEmail().substring(0, atIndex);
		}
		else {
			emailAddressLabel.setText(I18n.t(context, "email_address") + ":");
			emailAddress = profile.getEmail();
		}
		emailAddressValue.setText(emailAddress);
		// Any gender other than MALE or FEMALE, including null, is shown as "other";
		// performSaveClick maps "other" back to null.
		if (profile.getGender() == Gender.MALE) {
			setGenderRadioChecked(0);
		} else if (profile.getGender() == Gender.FEMALE) {
			setGenderRadioChecked(1);
		} else {
			setGenderRadioChecked(2);
		}

		saveButton.setOnClickListener(view12 -> onSaveClick());
	}

	/**
	 * Returns true for demo users or when the text after the first '@' equals the app's configured
	 * email domain or any project's username domain. If there is no '@', indexOf gives -1, so the
	 * whole address is compared as the domain.
	 */
	public static boolean hideEmailDomain(String emailAddress) {
		if (User.isDemoUser(emailAddress)) return true;
		MobileAppConfig config = MobileAppConfig.getInstance();
		List<String> emailDomains = new ArrayList<>();
		if (config.getEmailDomain() != null)
			emailDomains.add(config.getEmailDomain());
		for (BaseProject project : ProjectRepository.getProjects()) {
			String emailDomain = project.getUsernameDomain();
			if (emailDomain != null && !emailDomains.contains(emailDomain)) {
				emailDomains.add(emailDomain);
			}
		}
		int atIndex = emailAddress.indexOf('@');
		String domain = emailAddress.substring(atIndex + 1);
		return emailDomains.contains(domain);
	}

	/**
	 * Assumes the host activity is MainActivity and that this fragment sits on its menu fragment's
	 * child back stack.
	 */
	private void onBackClick() {
		MainActivity activity = (MainActivity)getActivity();
		activity.getMenuFragment().getChildFragmentManager().popBackStack();
	}

	private void onGenderRadioCheckedChange(int genderIndex, boolean checked) {
		// Only a radio turning on matters; unchecking the others below re-enters this listener
		// with checked false, which returns at once.
		if (!checked) return;
		for (int i=0; i<3; i++) {
			if (i == genderIndex) continue;
			if (genderRadios[i].isChecked()) {
				genderRadios[i].setChecked(false);
			}
		}
		updateGenderRadios();
	}

	private void onGenderLabelClick(int genderIndex) {
		setGenderRadioChecked(genderIndex);
	}

	private void setGenderRadioChecked(int genderIndex) {
		for (int i=0; i<3; i++) {
			genderRadios[i].setChecked(i == genderIndex);
		}
		updateGenderRadios();
	}

	/**
	 * Each label gets the project's "highlight_blue" color when its radio is checked and the
	 * normal settings text color otherwise.
	 */
	private void updateGenderRadios() {
		Context context = getContext();
		Resources res = getResources();
		int textHighlight = ProjectViewUtils.getProjectColor(context,
				"highlight_blue");
		int textNormal = res.getColor(R.color.settings_menu_text);
		for (int i=0; i<3; i++) {
			boolean checked = genderRadios[i].isChecked();
			TextView label = genderLabels[i];
			label.setTextColor(checked ? textHighlight : textNormal);
			label.invalidate();
		}
	}

	private void onSaveClick() {
		postClickHandler(this::performSaveClick);
	}

	private void performSaveClick() {
		// Ignores taps while a previous save is still running.
		if (saving) return;
		AppState state = AppState.getInstance();
		User oldProfile = state.getUserProfile(user);
		User newProfile = new User();
		// Starts from a copy of the cached profile, so fields this screen does not edit come from
		// the old profile.
		newProfile.copyFrom(oldProfile);
		String firstName = firstNameEdit.getText().toString().trim();
		// Blank or whitespace-only input is stored as null rather than as an empty string.
		newProfile.setFirstName(firstName.isEmpty() ? null : firstName);
		String lastName = lastNameEdit.getText().toString().trim();
		newProfile.setLastName(lastName.isEmpty() ? null : lastName);
		if (genderRadios[0].isChecked()) {
			newProfile.setGender(Gender.MALE);
		} else if (genderRadios[1].isChecked()) {
			newProfile.setGender(Gender.FEMALE);
		} else {
			newProfile.setGender(null);
		}

		// An unchanged profile needs no server call.
		if (newProfile.equalValues(oldProfile)) {
			// Nothing was changed; just go back to the previous screen
			onBackClick();
		}
		else {
			saving = true;
			postR2D2ClientJob(new SaveProfileJob(newProfile),
					new SaveProfileListener());
		}
	}

	/**
	 * Called from SaveProfileJob.runR2D2ClientJob; sends the whole new profile for the stored user
	 * id, and any exception propagates out of the job.
	 */
	private void runSaveProfile(SaveProfileJob job, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		client.updateUser(user, job.newProfile);
	}

	/**
	 * Replaces the cached profile by removing the current entry and appending the new one, then
	 * stores the list through setUserProfiles before returning to the menu.
	 */
	private void onSaveProfile(SaveProfileJob job) {
		Context context = getContext();
		AppState state = AppState.getInstance();

		List<User> profiles = state.getUserProfiles();
		User currentProfile = state.getUserProfile(user);
		profiles.remove(currentProfile);
		profiles.add(job.newProfile);
		state.setUserProfiles(context, profiles);

		onBackClick();
	}

	private class SaveProfileListener
			extends R2D2ClientJobErrorAdapter<Object> {

		public SaveProfileListener() {
			// Passes the host MainActivity to the error adapter base class.
			super((MainActivity)getActivity());
		}

		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			onSaveProfile((SaveProfileJob)job);
		}

		@Override
		public void onJobFinished() {
			// Clears the saving flag so another save can be started.
			saving = false;
		}
	}

	/**
	 * Carries the edited profile; the constructor takes the fragment's URL, user id and token, so
	 * it must be created after onCreateViewPostInit has set them.
	 */
	private class SaveProfileJob extends R2D2ClientJob<Object> {
		private User newProfile;

		public SaveProfileJob(User newProfile) {
			super(r2d2BaseUrl, user, token);
			this.newProfile = newProfile;
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client client, String token)
				throws R2D2ClientException, HttpClientException,
				ParseException, IOException {
			runSaveProfile(this, client);
			// The update has no result of interest; the listener only needs to know the job
			// succeeded.
			return null;
		}
	}
}
