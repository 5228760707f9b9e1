/*
 * Shows the device settings screen with a paired section listing each linked sensor and an
 * available section listing each sensor the current project offers but the user has not linked,
 * limited to Bionic Suunto, Fitbit and Nokia scale. onCreateView binds the views once the initial
 * project sync is done. onResume registers a local broadcast receiver and builds both lists, and
 * each linked-sensors-changed broadcast rebuilds them from scratch until onPause unregisters the
 * receiver. Tapping a row posts a handler that adds a setup or detail fragment on top of the menu
 * fragment's child back stack. Callback URIs are routed to the Fitbit or Nokia scale setup
 * fragment, reusing an open one or opening a new one.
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
import nl.zalleren.activitycoach.androidlib.fragment.sensor.bionicsuunto.SetupBionicSuuntoFragment;
import nl.zalleren.activitycoach.androidlib.fragment.sensor.fitbit.SetupFitbitFragment;
import nl.zalleren.activitycoach.androidlib.fragment.sensor.nokiascale.SetupNokiaScaleFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.view.MenuDeviceOptionView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkedSensorSpecs;

/**
 * Displays the list of paired devices in the app.
 *
 */
public class PairedDevicesMenuFragment extends ActivityCoachFragment {
	/**
	 * Read once in onCreateView; updateDeviceLists asks the project for this user's sensors, not
	 * those of whatever user id AppState holds later.
	 */
	private String user;
	/**
	 * Emptied and refilled on every refresh; both lists stay null when the view was created before
	 * the initial project sync finished.
	 */
	private LinearLayout pairedList;
	private LinearLayout availableList;
	private TextView pairedEmptyTextView;
	private TextView availableEmptyTextView;
	/**
	 * Non-null only between a successful onResume and the next onPause, so onPause knows whether
	 * there is a receiver to unregister.
	 */
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Created in onCreateView and used by addOption, so adding rows depends on onCreateView having
	 * passed the sync check.
	 */
	private ScaledViewUtils scaleUtils;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_paired_devices,
				container, false);
		AppState appState = AppState.getInstance();
		// Until the initial project sync is done, only the inflated layout is returned and every
		// field stays null; onResume() checks that the lists exist so updateDeviceLists() never
		// runs against null lists.
		if (!appState.isInitialProjectSync()) return view;
		Context context = getContext();
		
		user = appState.getUserid();
		scaleUtils = new ScaledViewUtils(context);
		
		// Pops the menu's child back stack to return to the previous menu screen.
		View backButton = view.findViewById(R.id.back);
		backButton.setOnClickListener((btnView) -> onBackClick());
		
		((TextView)view.findViewById(R.id.header)).setText(
				I18n.t(context, "settings"));
		((TextView)view.findViewById(R.id.subheader)).setText(
				I18n.t(context, "paired_devices"));
		((TextView)view.findViewById(R.id.paired_section_title)).setText(
				I18n.t(context, "paired_devices"));
		((TextView)view.findViewById(R.id.available_section_title)).setText(
				I18n.t(context, "available_devices"));
		// Each empty text is shown in place of its list when that section has no rows;
		// updateDeviceLists switches between them.
		pairedEmptyTextView = view.findViewById(R.id.paired_section_empty);
		pairedEmptyTextView.setText(I18n.t(context, "no_paired_devices"));
		availableEmptyTextView = view.findViewById(R.id.available_section_empty);
		availableEmptyTextView.setText(I18n.t(context, "no_available_devices"));
		pairedList = view.findViewById(R.id.paired_section_list);
		availableList = view.findViewById(R.id.available_section_list);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppState appState = AppState.getInstance();
		// Returns before registering anything when the sync is not done or onCreateView returned
		// early; broadcastReceiver then stays null and onPause skips unregistering.
		if (!appState.isInitialProjectSync() || pairedList == null) return;
		Context context = getContext();
		
		// A new receiver is made on each resume; whatever the intent carries, it rebuilds both
		// lists in full.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateDeviceLists();
			}
		};
		IntentFilter filter = new IntentFilter(
				"nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
		LocalBroadcastManager.getInstance(context).registerReceiver(
				broadcastReceiver, filter);
		
		// Also builds the lists now, because no receiver was registered while paused, so
		// linked-sensor changes made in that time caused no refresh.
		updateDeviceLists();
	}
	
	@Override
	public void onPause() {
		Context context = getContext();
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					broadcastReceiver);
			// Cleared so a later onPause with no onResume in between does not unregister the same
			// receiver again.
			broadcastReceiver = null;
		}
		super.onPause();
	}
	
	/**
	 * Returns a list with all sensors supported in the PairedDevicesFragment.
	 * 
	 * @param context the context
	 * @return the sensors
	 */
	public static List<SensorProduct> getSupportedSensors(Context context) {
		List<SensorProduct> result = new ArrayList<>();
		AppState appState = AppState.getInstance();
		// Before the initial project sync there is no project to query, so an empty list is
		// returned.
		if (!appState.isInitialProjectSync()) return result;
		BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(
				appState.getProject().getCode());
		List<SensorProduct> supportedProducts = Arrays.asList(SensorProduct.
				BIONIC_SUUNTO, SensorProduct.FITBIT, SensorProduct.
				NOKIA_SCALE);
		// Unlike updateDeviceLists, this reads the user id from AppState on each call. Products
		// come out in the order the project lists its sensors, keeping only the three this screen
		// can show.
		for (BaseSensor sensor : projectUI.getProjectSensors(context,
				appState.getUserid())) {
			if (supportedProducts.contains(sensor.getProduct()))
				result.add(sensor.getProduct());
		}
		return result;
	}

	/**
	 * Removes every row, maps linked sensors to products, works out which project products are
	 * still unlinked, then adds rows in the fixed order of supportedProducts and switches the
	 * empty texts. It uses the list and text fields without null checks, so it needs onCreateView
	 * to have passed the sync check.
	 */
	private void updateDeviceLists() {
		Context context = getContext();
		AppState appState = AppState.getInstance();
		
		pairedList.removeAllViews();
		availableList.removeAllViews();
		
		BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(
				appState.getProject().getCode());
		List<SensorProduct> supportedProducts = Arrays.asList(SensorProduct.
				BIONIC_SUUNTO, SensorProduct.FITBIT, SensorProduct.
				NOKIA_SCALE);
		List<BaseSensor> projectSensors = projectUI.getProjectSensors(context,
				user);
		List<LinkedSensor> linkedSensors = appState.getLinkedSensors();
		
		// Keyed by product, so if two linked sensors share a product the later one in the list
		// wins and only one paired row appears. Linked sensors of other products are left out and
		// never shown.
		Map<SensorProduct,LinkedSensor> linkedSensorsByProduct = new HashMap<>();
		for (LinkedSensor linkedSensor : linkedSensors) {
			if (supportedProducts.contains(linkedSensor.getSensor())) {
				linkedSensorsByProduct.put(linkedSensor.getSensor(),
						linkedSensor);
			}
		}
		
		// A set, so a product the project lists more than once still yields one available row.
		// Example: the project offers Fitbit and Nokia scale and the user has Fitbit linked, so
		// this holds only NOKIA_SCALE.
		Set<SensorProduct> availableProducts = new HashSet<>();
		for (BaseSensor sensor : projectSensors) {
			if (!supportedProducts.contains(sensor.getProduct())) continue;
			if (!linkedSensorsByProduct.containsKey(sensor.getProduct())) {
				availableProducts.add(sensor.getProduct());
			}
		}
		
		// Looping over supportedProducts fixes the row order to Bionic Suunto, Fitbit, Nokia scale
		// in both sections. A linked product is placed under paired even if the current project
		// does not offer it, and a product never appears in both sections.
		for (SensorProduct product : supportedProducts) {
			if (linkedSensorsByProduct.containsKey(product)) {
				switch (product) {
				case FITBIT:
					addPairedFitbit(linkedSensorsByProduct.get(product));
					break;
				case NOKIA_SCALE:
					addPairedNokiaScale();
					break;
				case BIONIC_SUUNTO:
					addPairedBionicSuunto(
							linkedSensorsByProduct.get(product));
					break;
				default:
					break;
				}
			} else if (availableProducts.contains(product)) {
				switch (product) {
				case FITBIT:
					addAvailableFitbit();
					break;
				case NOKIA_SCALE:
					addAvailableNokiaScale();
					break;
				case BIONIC_SUUNTO:
					addAvailableBionicSuunto();
					break;
				default:
					break;
				}
			}
		}
		
		// Each section shows either its list or its empty text. The map and set match the row
		// counts because each of their entries added exactly one row above.
		pairedEmptyTextView.setVisibility(linkedSensorsByProduct.isEmpty() ?
				View.VISIBLE : View.GONE);
		pairedList.setVisibility(linkedSensorsByProduct.isEmpty() ? View.GONE :
				View.VISIBLE);
		availableEmptyTextView.setVisibility(availableProducts.isEmpty() ?
				View.VISIBLE : View.GONE);
		availableList.setVisibility(availableProducts.isEmpty() ? View.GONE :
				View.VISIBLE);
	}
	
	/**
	 * Builds the paired Fitbit row, whose detail text names the kinds of data granted by the
	 * link's read scopes.
	 */
	private void addPairedFitbit(LinkedSensor linkedSensor) {
		Context context = getContext();
		Resources res = getResources();
		
		MenuDeviceOptionView optionView = new MenuDeviceOptionView(context);
		optionView.setIcon(ResourcesCompat.getDrawable(res,
				R.drawable.device_logo_fitbit, null));

		// Construct a list of "tracking steps, tracking heart rate and/or
		// tracking sleep" based on the Fitbit read scopes
		FitbitLinkedSensorSpecs sensorSpecs =
				FitbitLinkedSensorSpecs.parse(linkedSensor);
		List<String> trackingTypeNames = new ArrayList<>();
		// When parsing gives null the list stays empty, so the row gets no detail text and shows
		// only its icon.
		if (sensorSpecs != null) {
			List<String> scopes = sensorSpecs.getReadScopes();
			if (scopes.contains("activity")) {
				trackingTypeNames.add(I18n.ts(context, "steps"));
			}
			if (scopes.contains("heartrate")) {
				trackingTypeNames.add(I18n.ts(context, "heart_rate"));
			}
			if (scopes.contains("sleep")) {
				trackingTypeNames.add(I18n.ts(context, "sleep"));
			}
		}

		// Only set detail text if the tracking list is not empty
		if (!trackingTypeNames.isEmpty()) {
			// Both separators are used as format strings that take the text joined so far and the
			// next name; the final one is used only for the last join.
			String separatorNonFinal = I18n.ts(context,"list_nonfinal");
			String separatorFinal = I18n.ts(context,"list_final");

			// Example with names steps, heart rate, sleep: i=1 is not the last index, so
			// format(nonFinal, steps, heart rate); i=2 is the last, so format(final, that result,
			// sleep). With two names only the final separator is used, with one the name stands
			// alone.
			String stringBuilder = trackingTypeNames.get(0);
			for (int i = 1; i < trackingTypeNames.size(); i++) {
				String separator = (i < (trackingTypeNames.size() - 1))
						? separatorNonFinal : separatorFinal;
				stringBuilder = String.format(separator, stringBuilder,
						trackingTypeNames.get(i));
			}
			optionView.setDetailText(String.format(
					I18n.ts(context, "tracking_list"), stringBuilder));
		}
		
		// Paired rows get no action text; only rows in the available section carry the
		// tap-to-connect prompt.
		optionView.setOnClickListener((view) -> onPairedFitbitClick());
		addOption(pairedList, optionView);
	}
	
	private void addAvailableFitbit() {
		Context context = getContext();
		Resources res = getResources();
		
		MenuDeviceOptionView optionView = new MenuDeviceOptionView(context);
		optionView.setIcon(ResourcesCompat.getDrawable(res,
				R.drawable.device_logo_fitbit, null));
		optionView.setActionText(I18n.ts(context, "tap_to_connect_device"));
		optionView.setOnClickListener((view) -> onAvailableFitbitClick());
		addOption(availableList, optionView);
	}
	
	/**
	 * The Nokia scale paired row shows the icon only and takes no linked sensor, so it has no
	 * detail text.
	 */
	private void addPairedNokiaScale() {
		Context context = getContext();
		Resources res = getResources();
		
		MenuDeviceOptionView optionView = new MenuDeviceOptionView(context);
		optionView.setIcon(ResourcesCompat.getDrawable(res,
				R.drawable.device_logo_withings, null));
		optionView.setOnClickListener((view) -> onPairedNokiaScaleClick());
		addOption(pairedList, optionView);
	}
	
	private void addAvailableNokiaScale() {
		Context context = getContext();
		Resources res = getResources();
		
		MenuDeviceOptionView optionView = new MenuDeviceOptionView(context);
		optionView.setIcon(ResourcesCompat.getDrawable(res,
				R.drawable.device_logo_withings, null));
		optionView.setActionText(I18n.ts(context, "tap_to_connect_device"));
		optionView.setOnClickListener((view) -> onAvailableNokiaScaleClick());
		addOption(availableList, optionView);
	}
	
	/**
	 * Sets only the icon and the click handler on the Bionic Suunto paired row.
	 */
	private void addPairedBionicSuunto(LinkedSensor linkedSensor) {
		Context context = getContext();
		Resources res = getResources();
		
		MenuDeviceOptionView optionView = new MenuDeviceOptionView(context);
		optionView.setIcon(ResourcesCompat.getDrawable(res,
				R.drawable.device_logo_suunto, null));
		optionView.setOnClickListener(
				(view) -> onPairedBionicSuuntoClick());
		addOption(pairedList, optionView);
	}
	
	private void addAvailableBionicSuunto() {
		Context context = getContext();
		Resources res = getResources();
		
		MenuDeviceOptionView optionView = new MenuDeviceOptionView(context);
		optionView.setIcon(ResourcesCompat.getDrawable(res,
				R.drawable.device_logo_suunto, null));
		optionView.setActionText(I18n.ts(context, "tap_to_connect_device"));
		optionView.setOnClickListener(
				(view) -> onAvailableBionicSuuntoClick());
		addOption(availableList, optionView);
	}
	
	/**
	 * Appends a row to the given section; -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving
	 * full-width rows of natural height.
	 */
	private void addOption(LinearLayout parentView, View optionView) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
				-2);
		float bottomMargin = getResources().getDimension(
				R.dimen.settings_option_bottom_margin);
		// The resource dimension is passed through scaleUtils and rounded to whole pixels, keeping
		// the gap between rows in step with the scaled layout.
		params.bottomMargin = (int)Math.round(scaleUtils.sizeResPxToScreenPx(bottomMargin));
		parentView.addView(optionView, params);
	}

	private void onBackClick() {
		// Just pop the back stack, which removes this fragment
		MenuFragment menuFragment = ((MainActivity)getActivity()).
				getMenuFragment();
		// Popping the top entry reverses the add transaction that put this fragment on the menu's
		// child back stack.
		menuFragment.getChildFragmentManager().popBackStack();
	}

	/**
	 * Returns whether the specified callback intent can be handled as a
	 * {@link PairedDevicesMenuFragment} callback.
	 */
	public static boolean canProcessCallbackIntent(Context context, Uri uri) {
		// Only the Fitbit and Nokia scale setups are asked; Bionic Suunto setup is not consulted
		// for callbacks here.
		if (SetupFitbitFragment.canProcessCallbackIntent(context, uri)) {
			return true;
		}
		if (SetupNokiaScaleFragment.canProcessCallbackIntent(context, uri)) {
			return true;
		}
		return false;
	}

	/**
	 * The two checks are independent, so each setup that accepts the URI has it passed on, Fitbit
	 * first. The checks use this fragment's context, while the activity comes from menuFragment.
	 */
	public void onNewCallbackIntent(MainMenuFragment menuFragment, Uri uri) {
		if (SetupFitbitFragment.canProcessCallbackIntent(getContext(), uri)) {
			onFitbitCallbackIntent(menuFragment, uri);
		}
		if (SetupNokiaScaleFragment.canProcessCallbackIntent(getContext(), uri)) {
			onNokiaCallbackIntent(menuFragment, uri);
		}
	}

	private void onFitbitCallbackIntent(MainMenuFragment menuFragment,
			Uri callback) {
		MainActivity mainActivity = (MainActivity)menuFragment.getActivity();
		// Opens the Fitbit setup fragment, or finds one already open, and then hands it the
		// callback URI.
		openSetupFitbit(mainActivity).onCallbackIntent(callback);
	}

	private void onNokiaCallbackIntent(MainMenuFragment menuFragment,
			Uri callback) {
		MainActivity mainActivity = (MainActivity)menuFragment.getActivity();
		openSetupNokiaScale(mainActivity).onCallbackIntent(callback);
	}

	/**
	 * Searches the menu's child fragments first, so a callback arriving while Fitbit setup is
	 * showing reaches that instance instead of stacking a second one.
	 */
	private SetupFitbitFragment openSetupFitbit(MainActivity mainActivity) {
		MenuFragment menuFragment = mainActivity.getMenuFragment();
		FragmentManager fragmentManager =
				menuFragment.getChildFragmentManager();

		for (Fragment fragment : fragmentManager.getFragments()) {
			// Already open, return fragment
			if (fragment instanceof SetupFitbitFragment) {
				return (SetupFitbitFragment)fragment;
			}
		}

		// Open the Fitbit setup fragment (add to the back stack so it can be
		// closed)
		SetupFitbitFragment fragment = new SetupFitbitFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Adding rather than replacing keeps this list underneath; addToBackStack(null) lets the
		// back button pop the setup screen.
		transaction.add(R.id.fragment_menu_list, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
		return fragment;
	}

	/**
	 * Same find-or-open steps as openSetupFitbit, for the Nokia scale setup fragment.
	 */
	private SetupNokiaScaleFragment openSetupNokiaScale(
			MainActivity mainActivity) {
		MenuFragment menuFragment = mainActivity.getMenuFragment();
		FragmentManager fragmentManager =
				menuFragment.getChildFragmentManager();

		for (Fragment fragment : fragmentManager.getFragments()) {
			// Already open, return fragment
			if (fragment instanceof SetupNokiaScaleFragment) {
				return (SetupNokiaScaleFragment)fragment;
			}
		}

		// Open the Nokia Scale setup fragment (add to the back stack so it can
		// be closed)
		SetupNokiaScaleFragment fragment = new SetupNokiaScaleFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.fragment_menu_list, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
		return fragment;
	}

	private void onAvailableFitbitClick() {
		// Each click handler defers its work to postClickHandler; the matching perform method does
		// the fragment work.
		postClickHandler(this::performAvailableFitbitClick);
	}

	private void performAvailableFitbitClick() {
		MainActivity mainActivity = (MainActivity)getActivity();
		// Goes through openSetupFitbit, so tapping while a Fitbit setup fragment is already open
		// reuses it and adds nothing.
		openSetupFitbit(mainActivity);
	}

	private void onPairedFitbitClick() {
		postClickHandler(this::performPairedFitbitClick);
	}

	/**
	 * Unlike the setup path, the paired detail screen is always added as a new instance without
	 * looking for one already open.
	 */
	private void performPairedFitbitClick() {
		MainActivity mainActivity = (MainActivity)getActivity();
		MenuFragment menuFragment = mainActivity.getMenuFragment();
		FragmentManager fragmentManager =
				menuFragment.getChildFragmentManager();

		// Open the menu fragment (add to the back stack so it can be closed)
		PairedFitbitMenuFragment fragment = new PairedFitbitMenuFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.fragment_menu_list, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void onAvailableNokiaScaleClick() {
		postClickHandler(this::performAvailableNokiaScaleClick);
	}

	private void performAvailableNokiaScaleClick() {
		MainActivity mainActivity = (MainActivity)getActivity();
		// Goes through openSetupNokiaScale, so an open Nokia scale setup fragment is reused.
		openSetupNokiaScale(mainActivity);
	}

	private void onPairedNokiaScaleClick() {
		postClickHandler(this::performPairedNokiaScaleClick);
	}

	/**
	 * Adds a new Nokia scale detail screen on the menu's child back stack each time.
	 */
	private void performPairedNokiaScaleClick() {
		MainActivity mainActivity = (MainActivity)getActivity();
		MenuFragment menuFragment = mainActivity.getMenuFragment();
		FragmentManager fragmentManager =
				menuFragment.getChildFragmentManager();
		
		// Open the menu fragment (add to the back stack so it can be closed)
		PairedNokiaScaleMenuFragment fragment =
				new PairedNokiaScaleMenuFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.fragment_menu_list, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void onAvailableBionicSuuntoClick() {
		postClickHandler(this::performAvailableBionicSuuntoClick);
	}
	
	/**
	 * Bionic Suunto setup is always added as a new instance, since no callback path needs to find
	 * it again.
	 */
	private void performAvailableBionicSuuntoClick() {
		MainActivity mainActivity = (MainActivity)getActivity();
		MenuFragment menuFragment = mainActivity.getMenuFragment();
		FragmentManager fragmentManager =
				menuFragment.getChildFragmentManager();

		// Open the BionicSuunto setup fragment (add to the back stack so it can
		// be closed)
		SetupBionicSuuntoFragment fragment = new SetupBionicSuuntoFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.fragment_menu_list, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void onPairedBionicSuuntoClick() {
		postClickHandler(this::performPairedBionicSuuntoClick);
	}

	/**
	 * Adds a new Bionic Suunto detail screen on top, removable through the back stack like the
	 * other screens.
	 */
	private void performPairedBionicSuuntoClick() {
		MainActivity mainActivity = (MainActivity)getActivity();
		MenuFragment menuFragment = mainActivity.getMenuFragment();
		FragmentManager fragmentManager =
				menuFragment.getChildFragmentManager();
		
		// Open the menu fragment (add to the back stack so it can be closed)
		PairedBionicSuuntoMenuFragment fragment = new
				PairedBionicSuuntoMenuFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.fragment_menu_list, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
