/*
 * Builds a settings screen with two sections: accounts already paired and accounts that can still
 * be paired. The only sensor product it handles is Bionic. While resumed, it listens for the
 * linked-sensors-changed local broadcast and rebuilds both sections through updateAccountLists.
 * That method compares the project's sensors for the user against the linked sensors held in
 * AppState. Tapping an entry pushes either PairedBionicMenuFragment or a SetupBionicFragment onto
 * the menu fragment's child back stack. Callback URIs from outside are routed to the setup
 * fragment, and a setup fragment that is already open is reused.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MenuFragment;
import nl.zalleren.activitycoach.androidlib.fragment.sensor.bionic.SetupBionicFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.view.MenuDeviceOptionView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.BaseSensor;

/**
 * A menu fragment for viewing paired accounts and pairing new ones.
 */
public class PairedAccountsMenuFragment extends ActivityCoachFragment {
	/**
	 * The logged in user's ID.
	 */
	private String user;
	/**
	 * The scaled view utilities.
	 */
	private ScaledViewUtils scaleUtils;
	/**
	 * The paired accounts empty text view.
	 */
	private TextView pairedEmptyTextView;
	/**
	 * The paired accounts list.
	 */
	private LinearLayout pairedList;
	/**
	 * The available accounts empty text view.
	 */
	private TextView availableEmptyTextView;
	/**
	 * The available accounts list.
	 */
	private LinearLayout availableList;
	/**
	 * The broadcast receiver for listening to changes in paired accounts.
	 */
	private BroadcastReceiver broadcastReceiver;

	/**
	 * Inflates the layout. Only after the initial project sync does it set the translated texts
	 * and keep references to the two lists and their empty-state labels. Without that sync the
	 * fields stay null, and onResume skips its work too, so updateAccountLists is never reached
	 * with null views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_paired_accounts,
				container, false);
		AppState appState = AppState.getInstance();
		if (!appState.isInitialProjectSync()) {
			// App shouldn't be running
			return view;
		}
		Context context = getContext();
		user = appState.getUserid();
		scaleUtils = new ScaledViewUtils(context);
		view.findViewById(R.id.back).setOnClickListener(v -> onBackClick());
		((TextView)view.findViewById(R.id.header)).setText(
				I18n.t(context, "settings"));
		((TextView)view.findViewById(R.id.subheader)).setText(
				I18n.t(context, "paired_accounts"));
		((TextView)view.findViewById(R.id.paired_section_title)).setText(
				I18n.t(context, "paired_accounts"));
		((TextView)view.findViewById(R.id.available_section_title)).setText(
				I18n.t(context, "available_accounts_to_pair"));
		pairedEmptyTextView = view.findViewById(R.id.paired_section_empty);
		pairedEmptyTextView.setText(I18n.t(context, "no_paired_accounts"));
		availableEmptyTextView = view.findViewById(
				R.id.available_section_empty);
		availableEmptyTextView.setText(I18n.t(context,
				"no_available_accounts_to_pair"));
		pairedList = view.findViewById(R.id.paired_section_list);
		availableList = view.findViewById(R.id.available_section_list);
		return view;
	}

	/**
	 * The receiver is registered on each resume and the lists are refreshed at once. Broadcasts
	 * sent while the fragment was paused are missed, so this refresh brings the screen up to date
	 * on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!AppState.getInstance().isInitialProjectSync()) {
			// App shouldn't be running
			return;
		}
		Context context = getContext();
		// A new receiver is created on each resume and kept in the field, so onPause can
		// unregister this same instance.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateAccountLists();
			}
		};
		// Only broadcasts with exactly this action string trigger a refresh. LocalBroadcastManager
		// delivers them only within the app's own process.
		IntentFilter intentFilter = new IntentFilter(
				"nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
		LocalBroadcastManager localBroadcastManager =
				LocalBroadcastManager.getInstance(context);
		localBroadcastManager.registerReceiver(broadcastReceiver,
				intentFilter);
		updateAccountLists();
	}

	/**
	 * Unregisters before super.onPause and nulls the field. A pause that had no registration,
	 * because the sync was not done, does nothing here.
	 */
	@Override
	public void onPause() {
		Context context = getContext();
		if (broadcastReceiver != null) {
			LocalBroadcastManager localBroadcastManager =
					LocalBroadcastManager.getInstance(context);
			localBroadcastManager.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		super.onPause();
	}
	
	/**
	 * Returns the list of supported sensors for the current project and the
	 * logged in user.
	 * 
	 * @param context the context
	 * @return the list of supported sensors
	 */
	public static List<SensorProduct> getSupportedSensors(Context context) {
		// Walks the project's sensors for the logged-in user in order and keeps each product that
		// appears in the possible list. A product is added once per matching project sensor. For
		// example, project sensors [BIONIC, other] give [BIONIC]. Before the initial sync the list
		// is empty.
		List<SensorProduct> supportedSensors = new ArrayList<>();
		AppState appState = AppState.getInstance();
		if (!appState.isInitialProjectSync()) {
			// App shouldn't be running
			return supportedSensors;
		}
		BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(
				appState.getProject().getCode());
		// This list is separate from the one in updateAccountLists, so both must name the same
		// products to stay consistent.
		List<SensorProduct> possibleSensors = Arrays.asList(
				SensorProduct.BIONIC);
		List<BaseSensor> projectSensors = projectUI.getProjectSensors(context,
				appState.getUserid());
		for (BaseSensor sensor : projectSensors) {
			if (possibleSensors.contains(sensor.getProduct())) {
				supportedSensors.add(sensor.getProduct());
			}
		}
		return supportedSensors;
	}

	/**
	 * Rebuilds both sections from scratch on each call. A product is paired when AppState holds a
	 * linked sensor for it. It is available when the project offers it and it is not linked. A
	 * linked product is shown as paired even if the project no longer offers it. Example: the
	 * project offers BIONIC and nothing is linked, so paired is empty, available is {BIONIC}, the
	 * paired label shows "no paired accounts" and the available list holds one Bionic entry.
	 */
	private void updateAccountLists() {
		Context context = getContext();
		AppState appState = AppState.getInstance();

		// Clearing first keeps entries from piling up across repeated refreshes from onResume and
		// the receiver.
		pairedList.removeAllViews();
		availableList.removeAllViews();
		BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(
				appState.getProject().getCode());
		List<SensorProduct> possibleSensors = Arrays.asList(
				SensorProduct.BIONIC);
		List<BaseSensor> projectSensors = projectUI.getProjectSensors(context,
				user);
		List<LinkedSensor> linkedSensors = appState.getLinkedSensors();

		// Keyed by product, so a later linked sensor with the same product replaces an earlier
		// one. Only the presence of the key matters below.
		Map<SensorProduct,LinkedSensor> pairedSensors = new HashMap<>();
		for (LinkedSensor linkedSensor : linkedSensors) {
			if (possibleSensors.contains(linkedSensor.getSensor())) {
				pairedSensors.put(linkedSensor.getSensor(), linkedSensor);
			}
		}

		Set<SensorProduct> availableSensors = new HashSet<>();
		for (BaseSensor sensor : projectSensors) {
			if (possibleSensors.contains(sensor.getProduct()) &&
					!pairedSensors.containsKey(sensor.getProduct())) {
				availableSensors.add(sensor.getProduct());
			}
		}

		// Looping over possibleSensors, rather than over the hash-based collections, gives a fixed
		// display order. Each switch has only a BIONIC case, so a product without a case adds no
		// entry but still counts toward the visibility checks below.
		for (SensorProduct sensor : possibleSensors) {
			if (pairedSensors.containsKey(sensor)) {
				switch (sensor) {
				case BIONIC -> addPairedBionic();
				}
			} else if (availableSensors.contains(sensor)) {
				switch (sensor) {
				case BIONIC -> addAvailableBionic();
				}
			}
		}

		// Each section shows either its list or its empty-state label. The choice depends on the
		// computed collections, not on the number of child views.
		pairedEmptyTextView.setVisibility(pairedSensors.isEmpty() ?
				View.VISIBLE : View.GONE);
		pairedList.setVisibility(pairedSensors.isEmpty() ? View.GONE :
				View.VISIBLE);
		availableEmptyTextView.setVisibility(availableSensors.isEmpty() ?
				View.VISIBLE : View.GONE);
		availableList.setVisibility(availableSensors.isEmpty() ? View.GONE :
				View.VISIBLE);
	}

	/**
	 * The paired entry gets only an icon and a click handler. Unlike the available entry, it has
	 * no action text.
	 */
	private void addPairedBionic() {
		Context context = getContext();
		Resources res = getResources();
		MenuDeviceOptionView option = new MenuDeviceOptionView(context);
		option.setIcon(ResourcesCompat.getDrawable(res,
				R.drawable.device_logo_bionic, null));
		option.setOnClickListener(v -> onPairedBionicClick());
		addOption(pairedList, option);
	}

	private void addAvailableBionic() {
		Context context = getContext();
		Resources res = getResources();
		MenuDeviceOptionView option = new MenuDeviceOptionView(context);
		option.setIcon(ResourcesCompat.getDrawable(res,
				R.drawable.device_logo_bionic, null));
		option.setActionText(I18n.ts(context, "tap_to_pair_account"));
		option.setOnClickListener(v -> onAvailableBionicClick());
		addOption(availableList, option);
	}

	/**
	 * Every entry fills the width and gets a bottom margin. The margin is a dimension resource in
	 * px, converted by ScaledViewUtils and rounded; a converted 24.6 becomes 25.
	 */
	private void addOption(LinearLayout list, View option) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		float optionsBottomMarginPx = getResources().getDimension(
				R.dimen.settings_option_bottom_margin);
		params.bottomMargin = Math.round(scaleUtils.sizeResPxToScreenPx(
				optionsBottomMarginPx));
		list.addView(option, params);
	}

	/**
	 * Pops the menu fragment's child back stack, the manager onto which these menu screens are
	 * pushed.
	 */
	private void onBackClick() {
		MainActivity mainActivity = (MainActivity)getActivity();
		MenuFragment menu = mainActivity.getMenuFragment();
		FragmentManager menuFragmentManager = menu.getChildFragmentManager();
		menuFragmentManager.popBackStack();
	}
	
	/**
	 * Returns true if the specified intent can be processed by this fragment.
	 * 
	 * @param context the context
	 * @param uri the intent URI to process
	 * @return true if the intent can be processed
	 */
	public static boolean canProcessCallbackIntent(Context context, Uri uri) {
		// Static, so callers can check a URI without an instance. The check is delegated to
		// SetupBionicFragment in its SETTINGS setup context.
		return (SetupBionicFragment.canProcessCallbackIntent(context,
				SetupBionicFragment.SetupContext.SETTINGS, uri));
	}
	
	/**
	 * Passes the callback intent to the Bionic setup fragment if that
	 * fragment can process the URI. If not, this method has no effect.
	 * 
	 * @param menuFragment the main menu fragment
	 * @param uri the intent URI to process
	 */
	public void onNewCallbackIntent(MainMenuFragment menuFragment, Uri uri) {
		// Runs the same check as canProcessCallbackIntent, so a URI that fails it is ignored.
		if (SetupBionicFragment.canProcessCallbackIntent(getContext(),
				SetupBionicFragment.SetupContext.SETTINGS, uri)) {
			onBionicCallbackIntent(menuFragment, uri);
		}
	}
	
	/**
	 * Takes the activity from the passed menu fragment instead of this fragment. It then opens or
	 * reuses the setup fragment and hands it the URI right after the commit has been queued.
	 */
	private void onBionicCallbackIntent(MainMenuFragment menuFragment,
			Uri uri) {
		MainActivity mainActivity = (MainActivity)menuFragment.getActivity();
		SetupBionicFragment fragment = openSetupBionic(mainActivity);
		fragment.onCallbackIntent(uri);
	}

	/**
	 * Opens the SetupBionicFragment fragment. If the fragment is already
	 * present as child fragment, it is reused.
	 *
	 * @param mainActivity the main activity
	 * @return the setup bionic fragment
	 */
	private SetupBionicFragment openSetupBionic(MainActivity mainActivity) {
		MenuFragment menu = mainActivity.getMenuFragment();
		FragmentManager menuFragmentManager = menu.getChildFragmentManager();
		// Check if SetupBionicFragment is already opened, if so use it
		for (Fragment fragment : menuFragmentManager.getFragments()) {
			if (fragment instanceof SetupBionicFragment) {
				return (SetupBionicFragment)fragment;
			}
		}
		SetupBionicFragment fragment = new SetupBionicFragment();
		FragmentTransaction transaction =
				menuFragmentManager.beginTransaction();
		// Adds the fragment on top of the current screen instead of replacing it. With
		// addToBackStack, a later popBackStack removes it and shows this screen again.
		transaction.add(R.id.fragment_menu_list, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
		return fragment;
	}

	private void onAvailableBionicClick() {
		// The click goes through postClickHandler rather than running directly. The actual
		// navigation is in performAvailableBionicClick.
		postClickHandler(this::performAvailableBionicClick);
	}

	private void performAvailableBionicClick() {
		openSetupBionic((MainActivity)getActivity());
	}

	private void onPairedBionicClick() {
		postClickHandler(this::performPairedBionicClick);
	}

	private void performPairedBionicClick() {
		MainActivity mainActivity = (MainActivity)getActivity();
		MenuFragment menu = mainActivity.getMenuFragment();
		FragmentManager menuFragmentManager = menu.getChildFragmentManager();
		// Pushes the paired-account details screen the same way openSetupBionic does, but always
		// creates a new instance.
		PairedBionicMenuFragment fragment = new PairedBionicMenuFragment();
		FragmentTransaction transaction =
				menuFragmentManager.beginTransaction();
		transaction.add(R.id.fragment_menu_list, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
