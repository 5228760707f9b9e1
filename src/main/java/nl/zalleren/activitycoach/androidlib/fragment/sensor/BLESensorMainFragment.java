/*
 * Runs the Bluetooth LE search-and-link page. When the page opens, or starts while visible, it
 * checks the adapter; if Bluetooth is off it sends the system enable request, and a declined
 * request switches to the enable-Bluetooth page. The search button toggles an unfiltered LE scan.
 * Each result is passed to the UI thread tagged with its search token, dropped if that search has
 * ended, tested against the subclass product and kept in a list with one row per address. Tapping
 * a row stops the scan and hands the product and the subclass's specs, as JSON, to
 * LinkedSensorSaver; success opens the connected page and failure shows a toast.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sensor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.ReflectionUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.builder.BackgroundImageBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ButtonBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ImageViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledButton;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;

import org.slf4j.Logger;

public abstract class BLESensorMainFragment extends WizardFragment {
	/**
	 * This request code marks the enable-Bluetooth result in onActivityResult; results with any
	 * other code are ignored.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	private MainActivity activity;
	private BluetoothAdapter btAdapter = null;
	private BluetoothListAdapter listAdapter;
	private Logger logger;
	/**
	 * Holds the action to run once the user enables Bluetooth. It is set by enableBluetoothAndRun
	 * and cleared just before it runs.
	 */
	private Runnable runOnEnableBt = null;
	/**
	 * Guards currentSearch, currentSearchLogTimes and scanCallback, which are touched both from
	 * the scan callback path and from the UI.
	 */
	private final Object lock = new Object();
	/**
	 * Holds a fresh object for each search and is null while idle. Results compare their captured
	 * token to it by identity to detect stale scans.
	 */
	private Object currentSearch = null;
	/**
	 * Maps each lower-case address to the time it was last logged, so that a device is logged at
	 * most once per minute in a search.
	 */
	private Map<String, Long> currentSearchLogTimes = new LinkedHashMap<>();
	/**
	 * Kept so that stopSearch can pass the same callback instance to stopScan.
	 */
	private ScanCallback scanCallback = null;
	private ScaledButton searchButton;

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_sensor_bluetooth_main;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a MainActivity; it is kept for getSystemService in onStartPostInit.
		activity = (MainActivity) context;
		logger = AppComponents.getLogger("ActivityCoach");
	}

	@Override
	protected void onCreateViewPostInit(LayoutInflater inflater,
			ScaledFrameLayout parent, Bundle savedInstanceState) {
		super.onCreateViewPostInit(inflater, parent, savedInstanceState);
		Context context = getContext();

		FrameLayoutBuilder frameBuilder = FrameLayoutBuilder.create(context)
				.setPageRoot();
		parent.addView(frameBuilder.getView());

		// Create tinted area
		LinearLayoutBuilder tintedAreaBuilder = LinearLayoutBuilder
				.createVertical(context).setSizeMatchWrap()
				.setLayoutGravity(Gravity.BOTTOM);
		frameBuilder.addView(tintedAreaBuilder.getView());
		BackgroundImageBuilder tintedImageBuilder = BackgroundImageBuilder
				.createTinted(context);
		tintedAreaBuilder.addView(tintedImageBuilder.getView());
		ViewBuilder tintedTopBuilder = ViewBuilder.create(context)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 20)
				.setBackgroundTinted();
		tintedAreaBuilder.addView(tintedTopBuilder.getView());

		// 'Back' button
		ImageView backButton = ImageViewBuilder.create(context)
				.applyStyle(ImageViewBuilder.STYLE_BACK_BUTTON).getView();
		backButton.setOnClickListener((View v) -> onBackClick());
		frameBuilder.addView(backButton);

		// Create content area
		LinearLayoutBuilder contentAreaBuilder = LinearLayoutBuilder
				.createVertical(context).setSizeMatchMatch();
		frameBuilder.addView(contentAreaBuilder.getView());
		float horMargin = frameBuilder
				.getScaledDim(R.dimen.page_horizontal_margin);
		ScaledTextView titleBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_HEADER_2_TEXT)
				.setSizeMatchWrap()
				.setScaledMargin(horMargin, 14, horMargin, 0)
				.setTextColorResource("default_blue").getView();
		titleBuilder.setText(getTitleText());
		titleBuilder.setGravity(Gravity.CENTER_HORIZONTAL);
		contentAreaBuilder.addView(titleBuilder);
		ScaledTextView connectNowBuilder = TextViewBuilder.create(context)
				.setSizeMatchWrap().setScaledMargin(horMargin, 16, horMargin, 0)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT).getView();
		connectNowBuilder.setText(getSearchIntroText());
		contentAreaBuilder.addView(connectNowBuilder);
		searchButton = ButtonBuilder.create(context)
				.applyStyle(ButtonBuilder.STYLE_BLUE_BUTTON)
				.setScaledMargin(horMargin, 16, horMargin, 0).getView();
		searchButton.setText(I18n.t(context, "search"));
		searchButton.setOnClickListener((View view) -> handleSearchClick());
		contentAreaBuilder.addView(searchButton);
		ListView listBuilder = new ListView(context);
		new ViewBuilder(listBuilder).setSize(ViewBuilder.MATCH_PARENT, 0)
				.setWeight(1).setScaledMargin(0, 8, 0, 0);
		// The adapter exists only after the view is built, and startSearch and
		// handleDiscoveredDevice both rely on it.
		listAdapter = new BluetoothListAdapter(context);
		listBuilder.setAdapter(listAdapter);
		contentAreaBuilder.addView(listBuilder);
	}

	@Override
	protected void onStartPostInit() {
		super.onStartPostInit();
		// The adapter is fetched on every start, and enableBluetoothAndRun dereferences it, so
		// both calls below must come after this line.
		btAdapter = ((BluetoothManager) activity
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (isWizardPageVisible()) {
			// A null action only makes sure Bluetooth is on, with nothing queued to run
			// afterwards. If the page is not visible, onWizardPageOpen does this later.
			enableBluetoothAndRun(null);
		}
	}

	@Override
	protected void onWizardPageOpen() {
		super.onWizardPageOpen();
		enableBluetoothAndRun(null);
	}

	/**
	 * When Bluetooth is already on, the action runs at once on the calling thread. Otherwise it is
	 * stored, replacing any pending one, and the system request is sent; the outcome arrives in
	 * onActivityResult.
	 */
	private void enableBluetoothAndRun(Runnable runOnEnableBt) {
		if (btAdapter.isEnabled()) {
			if (runOnEnableBt != null) {
				runOnEnableBt.run();
			}
			return;
		}
		logger.info("Bluetooth not enabled, send ACTION_REQUEST_ENABLE");
		this.runOnEnableBt = runOnEnableBt;
		startActivityForResult(
				new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
				REQUEST_ENABLE_BT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK) {
				if (runOnEnableBt != null) {
					// The field is cleared before the action runs, so an action that calls
					// enableBluetoothAndRun again keeps the new pending action instead of having
					// it wiped.
					Runnable runnable = runOnEnableBt;
					runOnEnableBt = null;
					runnable.run();
				}
			} else {
				// Any result other than RESULT_OK, such as a cancelled dialog, switches to the
				// enable-Bluetooth page.
				showBluetoothNotEnabled();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stopping first hands the scanner the same callback before the fragment is destroyed.
		stopSearch();
		super.onDestroy();
	}

	private void handleSearchClick() {
		// A null currentSearch means no scan is running, so the click starts one; otherwise the
		// same button stops the scan.
		if (currentSearch == null) {
			// The user has clicked on the Search button
			enableBluetoothAndRun(() -> {
				// Checked again because the action may run later, after the enable dialog, when a
				// search could already have started.
				if (currentSearch == null) {
					startSearch();
				}
			});
		} else {
			stopSearch();
		}
	}

	private void startSearch() {
		synchronized (lock) {
			// The new token is captured by the callback below, so each result carries the search
			// that produced it.
			Object search = new Object();
			Context context = getContext();
			currentSearch = search;
			currentSearchLogTimes.clear();
			searchButton.setText(I18n.t(context, "stop_search"));
			searchButton.invalidate();
			listAdapter.clear();
			scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					onBtScanResult(result, search);
				}

				@Override
				public void onScanFailed(int errorCode) {
					onBtScanFailed(errorCode);
				}
			};
			// The scan has no filter; matching happens later in deviceMatchesProduct.
			this.btAdapter.getBluetoothLeScanner().startScan(scanCallback);
		}
	}

	private void stopSearch() {
		synchronized (lock) {
			// Clearing the token makes handleDiscoveredDevice drop results that were already
			// queued from the old callback.
			currentSearch = null;
			currentSearchLogTimes.clear();
			if (scanCallback != null) {
				BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
				// getBluetoothLeScanner returns null while Bluetooth is off, in which case only
				// the callback reference is cleared.
				if (scanner != null) {
					scanner.stopScan(scanCallback);
				}
				scanCallback = null;
			}
		}
		// searchButton is null if the fragment is destroyed before its view was built.
		if (searchButton != null) {
			Context context = getContext();
			searchButton.setText(I18n.t(context, "search"));
			searchButton.invalidate();
		}
	}

	private void showBluetoothNotEnabled() {
		openWizardPage(R.id.frame_sensor_bluetooth_enablebt);
	}

	/**
	 * This runs on the scan callback thread. The error code is logged through
	 * ReflectionUtils.findConstantInt with the SCAN_FAILED_ prefix, and the toast is moved to the
	 * UI thread.
	 */
	private void onBtScanFailed(int errorCode) {
		Activity activity = getActivity();
		if (activity == null) {
			// Activity does not exist
			return;
		}
		AppComponents
				.getLogger(getClass().getSimpleName()).info("Bluetooth scan "
				+ "failed: " + ReflectionUtils.findConstantInt(ScanCallback.class,
						"SCAN_FAILED_", errorCode));
		activity.runOnUiThread(this::onBtScanFailedUi);
	}

	private void onBtScanFailedUi() {
		// The toast is skipped while the fragment is not resumed.
		if (!isResumed()) {
			// Fragment not resumed
			return;
		}
		MainActivity activity = (MainActivity) getActivity();
		ToastManager.showToast(activity, I18n.t(activity, "unexpected_error"),
				ToastManager.LENGTH_SHORT);
	}

	private void onBtScanResult(ScanResult result, Object search) {
		Activity activity = getActivity();
		if (activity == null) {
			// Activity does not exist
			return;
		}
		// The device is handled on the UI thread together with the search token it belongs to.
		activity.runOnUiThread(() -> handleDiscoveredDevice(result.getDevice(),
				search));
	}

	private void handleDiscoveredDevice(BluetoothDevice device, Object search) {
		synchronized (lock) {
			// Results from a stopped or replaced search are ignored.
			if (search != currentSearch) {
				return;
			}

			// Don't log the sensor scan every time
			long now = System.currentTimeMillis();
			String deviceId = device.getAddress().toLowerCase();
			// Every device is logged here, before the product filter. A device seen at 0 s is
			// logged, at 30 s it is skipped, and at 61 s it is logged again.
			if (!currentSearchLogTimes.containsKey(deviceId) ||
					currentSearchLogTimes.get(deviceId) < now - 60_000) {
				currentSearchLogTimes.put(deviceId, now);
				logger.info("Found sensor: address = " + deviceId + ", name = " +
						device.getName());
			}
		}

		// Everything from here on touches only the adapter, outside the lock; this method is
		// reached through runOnUiThread.
		if (!deviceMatchesProduct(device)) {
			return;
		}
		BluetoothDevice existingDevice = null;
		int insertIndex = -1;
		// Looks for an existing row with the same address, ignoring case.
		for (int i = 0; i < listAdapter.getCount(); i++) {
			BluetoothDevice itemDevice = listAdapter.getItem(i);
			if (device.getAddress().equalsIgnoreCase(itemDevice.getAddress())) {
				existingDevice = itemDevice;
				insertIndex = i;
				break;
			}
		}
		// A row with the same address and name is left alone, so repeated advertisements do not
		// change the list.
		if (existingDevice != null && isEqualDevices(existingDevice, device)) {
			return;
		}
		logger.info(String.format("Discovered device for %s: %s (%s)",
				getSensorProduct(), device.getName(),
				device.getAddress().toLowerCase()));
		// A new address is appended. A known address whose name changed, for example from null to
		// a real name, replaces its old row at the same index.
		if (insertIndex == -1) {
			listAdapter.add(device);
		} else {
			listAdapter.remove(existingDevice);
			listAdapter.insert(device, insertIndex);
		}
	}

	/**
	 * Two devices match when their addresses are equal ignoring case and their names are both null
	 * or equal. So "AA:01" named null and "aa:01" named null match, but null and "X" do not.
	 */
	private boolean isEqualDevices(BluetoothDevice device1,
			BluetoothDevice device2) {
		if (!device1.getAddress().equalsIgnoreCase(device2.getAddress())) {
			return false;
		}
		if ((device1.getName() == null) != (device2.getName() == null)) {
			return false;
		}
		return device1.getName() == null ||
				device1.getName().equals(device2.getName());
	}

	/**
	 * Returns whether the specified Bluetooth device belongs to the sensor
	 * product of this fragment.
	 * 
	 * @param device the Bluetooth device
	 * @return true if the device matches the product, false otherwise
	 */
	protected abstract boolean deviceMatchesProduct(BluetoothDevice device);

	private void handleDeviceClick(BluetoothSensorListItemView itemView,
			BluetoothDevice device) {
		// The scan is stopped before linking so that the list does not change while the save is in
		// progress. The row shows its wait cycle until the listener reports back.
		stopSearch();
		itemView.setWaitCycleVisible(true);
		LinkedSensorSaver saver = new LinkedSensorSaver(getContext());
		Map<String,String> sensorSpecsMap = getSensorSpecs(device);
		String sensorSpecs;
		ObjectMapper mapper = new ObjectMapper();
		try {
			// The subclass's spec map is sent to the saver as a JSON string; a serialization
			// failure is rethrown unchecked.
			sensorSpecs = mapper.writeValueAsString(sensorSpecsMap);
		} catch (JsonProcessingException ex) {
			throw new RuntimeException("Can't convert string map to JSON: " +
					ex.getMessage(), ex);
		}
		saver.linkSensor(getSensorProduct(), sensorSpecs,
				new LinkListener(itemView));
	}

	private void onLinkComplete(BluetoothSensorListItemView itemView) {
		itemView.setWaitCycleVisible(false);
		// Moves on to the confirmation page, BLESensorConnectedFragment.
		openWizardPage(R.id.frame_sensor_bluetooth_connected);
	}

	/**
	 * Hides the spinner and shows a generic error toast; the user can tap the row again.
	 */
	private void onLinkError(BluetoothSensorListItemView itemView) {
		itemView.setWaitCycleVisible(false);
		MainActivity activity = (MainActivity) getActivity();
		ToastManager.showToast(activity, R.string.unexpected_error, ToastManager.LENGTH_SHORT);
	}

	/**
	 * Returns the page title.
	 * 
	 * @return the page title.
	 */
	protected abstract String getTitleText();

	/**
	 * Returns the intro text for the Bluetooth module search.
	 * 
	 * @return the intro text for the Bluetooth module search.
	 */
	protected abstract String getSearchIntroText();

	/**
	 * Returns the sensor product to link by this fragment.
	 * 
	 * @return the sensor product.
	 */
	protected abstract SensorProduct getSensorProduct();

	/**
	 * Returns the map of sensor specification properties for the specified
	 * Bluetooth device.
	 * 
	 * @param device the Bluetooth device
	 * @return the map of sensor specification properties.
	 */
	protected abstract Map<String,String> getSensorSpecs(
			BluetoothDevice device);

	private void onBackClick() {
		MainActivity activity = (MainActivity) getActivity();
		activity.getMenuFragment().getChildFragmentManager().popBackStack();
	}

	private class BluetoothListAdapter extends ArrayAdapter<BluetoothDevice> {
		public BluetoothListAdapter(Context context) {
			// A resource id of 0 works because getView always builds or reuses its own row views.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BluetoothSensorListItemView view;
			if (convertView != null) {
				// Recycled rows are cast directly, which assumes this list only ever holds
				// BluetoothSensorListItemView rows.
				view = (BluetoothSensorListItemView) convertView;
			} else {
				view = new BluetoothSensorListItemView(parent.getContext());
			}
			BluetoothDevice device = getItem(position);
			view.setDeviceName(device.getName());
			// The address is shown in upper case, while logs and comparisons use lower case or
			// ignore case.
			view.setDeviceAddress(device.getAddress().toUpperCase());
			BluetoothSensorListItemView itemView = view;
			// The listener is set on every bind, so a recycled row always refers to the device at
			// its current position.
			view.setOnClickListener((View v) ->
					handleDeviceClick(itemView, device));
			return view;
		}
	}

	/**
	 * Passes the saver's results back to the row that was tapped, so that its wait cycle can be
	 * hidden.
	 */
	private class LinkListener implements LinkedSensorSaver.ResultListener {
		private BluetoothSensorListItemView itemView;

		public LinkListener(BluetoothSensorListItemView itemView) {
			this.itemView = itemView;
		}

		@Override
		public void onComplete(LinkedSensor sensor) {
			onLinkComplete(itemView);
		}

		@Override
		public void onSaveError(Exception ex) {
			onLinkError(itemView);
		}

		/**
		 * Unlink errors get no UI response on this page.
		 */
		@Override
		public void onUnlinkError(String errorMessage) {
			// Ignore
		}
	}
}
