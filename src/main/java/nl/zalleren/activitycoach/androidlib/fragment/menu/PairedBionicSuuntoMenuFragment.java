/*
 * Builds a settings page for the paired Bionic Suunto watch that shows its name and MAC address
 * and offers buttons to pair it again or to unpair it. onCreateViewPostInit builds the whole
 * layout once, and onResumePostInit fills in the device text from the sensor that AppState has
 * linked, leaving the page if there is none. Pair again swaps this page for the setup page on the
 * menu fragment's child back stack. Unpair runs a LinkedSensorSaver, and its listener either pops
 * back or shows a toast. The linkedSensorSaver field is shared by the click handlers, the listener
 * callbacks and onPause, and it marks an unlink in progress.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MenuFragment;
import nl.zalleren.activitycoach.androidlib.fragment.sensor.bionicsuunto.SetupBionicSuuntoFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.sensor.bionicsuunto.BionicSuuntoSensorUI;
import nl.zalleren.activitycoach.androidlib.view.builder.BackgroundImageBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ButtonBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ImageViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledButton;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;

/**
 * Paired sensor overview/options page for Bionic Suunto smartwatch
 */
public class PairedBionicSuuntoMenuFragment extends ActivityCoachFragment {
	/**
	 * Created in onCreateViewPostInit and filled in onResumePostInit. Both methods stop early
	 * under the same sync check, so the view is not used when it was never built.
	 */
	private ScaledTextView deviceTextView;
	/**
	 * Non-null only while an unlink request is running. Both click handlers ignore clicks while it
	 * is set, and success, error and onPause all reset it to null.
	 */
	private LinkedSensorSaver linkedSensorSaver = null;
	
	@Override
	protected void onCreateViewPostInit(LayoutInflater inflater,
			ScaledFrameLayout pageRoot, Bundle savedInstanceState) {
		super.onCreateViewPostInit(inflater, pageRoot, savedInstanceState);
		AppState appState = AppState.getInstance();
		// Until the initial project sync has finished, the page is left empty and no views or
		// listeners are created.
		if (!appState.isInitialProjectSync()) {
			return;
		}
		Context context = getContext();
		ScaledViewUtils scaledViewUtils = new ScaledViewUtils(context);
		
		FrameLayoutBuilder pageBuilder = FrameLayoutBuilder.create(
				context).setPageRoot();
		pageRoot.addView(pageBuilder.getView());
		
		// Back arrow
		ImageView backArrow = ImageViewBuilder.create(context)
				.applyStyle(ImageViewBuilder.STYLE_BACK_BUTTON)
				.getView();
		backArrow.setOnClickListener(v -> onBackClick());
		pageBuilder.addView(backArrow);
		
		// Background bar
		LinearLayoutBuilder bottomBarBuilder =
				LinearLayoutBuilder.createVertical(context)
				.setSizeMatchWrap().setLayoutGravity(Gravity.BOTTOM);
		// The bottom bar is added to the frame before the content layout, so the content is drawn
		// on top of the tinted background.
		pageBuilder.addView(bottomBarBuilder.getView());
		bottomBarBuilder.addView(BackgroundImageBuilder
				.createTinted(context).getView());
		bottomBarBuilder.addView(ViewBuilder.create(context)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 20)
				.setBackgroundTinted().getView());
		
		LinearLayoutBuilder layoutBuilder =
				LinearLayoutBuilder.createVertical(context)
				.setSizeMatchMatch();
		pageBuilder.addView(layoutBuilder.getView());
		
		// Settings header
		LinearLayoutBuilder headerBarBuilder =
				LinearLayoutBuilder.createHorizontal(context, false)
				.setSizeWrapWrap().setScaledMargin(0, 32, 0, 12)
				.setLayoutGravity(Gravity.CENTER_HORIZONTAL);
		layoutBuilder.addView(headerBarBuilder.getView());
		headerBarBuilder.addView(ImageViewBuilder.create(context)
				.setScaledSize(34, 27).setScaledMargin(0, 9, 0, 0)
				.setImageResource(R.drawable.icon_settings_header)
				.setImageTintResource("default_blue").getView());
		ScaledTextView headerTextView = TextViewBuilder.create(context)
				.setSizeWrapWrap().setScaledMargin(12, 0, 0, 0)
				.applyStyle(TextViewBuilder.STYLE_HEADER_2_TEXT)
				.setTextColorResource("default_blue").getView();
		headerTextView.setText(I18n.t(context, "settings"));
		headerBarBuilder.addView(headerTextView);
		
		// Paired Devices submenu header
		LinearLayoutBuilder subMenuHeaderBuilder =
				LinearLayoutBuilder.createHorizontal(context, false)
				.setSizeWrapWrap().setScaledMargin(0, 6, 0, 0);
		layoutBuilder.addView(subMenuHeaderBuilder.getView());
		subMenuHeaderBuilder.addView(ImageViewBuilder.create(context)
				.setScaledSize(32, 38).setScaledMargin(40, 0, 0, 0)
				.setImageResource(R.drawable.icon_settings_devices)
				.setImageTintResource("settings_menu_icon").getView());
		ScaledTextView subMenuTextView = TextViewBuilder.create(context)
				.setSizeWrapWrap()
				.applyStyle(TextViewBuilder.STYLE_HEADER_SETTINGS_SUBMENU)
				.setScaledMargin(15, 9, 0, 0).getView();
		subMenuTextView.setText(I18n.t(context, "paired_devices"));
		subMenuHeaderBuilder.addView(subMenuTextView);
		
		// Devices list panel
		LinearLayoutBuilder panelBuilder =
				LinearLayoutBuilder.createVertical(context).setSizeMatchWrap()
				.setScaledMargin(13, 9, 13, 0).setScaledPadding(6, 0, 6, 0);
		ScaledLinearLayout panelLayout = panelBuilder.getView();
		panelLayout.setBackground(scaledViewUtils.getScaledDrawable(
				R.raw.bg_settings_content_panel));
		layoutBuilder.addView(panelLayout);
		
		// Bionic Suunto logo in panel
		panelBuilder.addView(ImageViewBuilder.create(context)
				.setScaledSize(124, 56).setScaledMargin(8, -5, 0, 0)
				.setImageResource(R.drawable.device_logo_suunto).getView());
		
		// Row of a label followed by the device value. The value uses width 0 with weight 1, so it
		// takes whatever width the label leaves.
		LinearLayoutBuilder deviceRowBuilder =
				LinearLayoutBuilder.createHorizontal(context, false)
				.setSizeMatchWrap().setScaledMargin(14, 2, 14, 0);
		panelBuilder.addView(deviceRowBuilder.getView());
		
		ScaledTextView leftTextView = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT).setSizeWrapWrap()
				.setTextColorResource(R.color.settings_menu_text).getView();
		leftTextView.setText(I18n.ts(context, "paired_device") + ":");
		deviceRowBuilder.addView(leftTextView);
		
		deviceTextView = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setSize(0, ViewBuilder.WRAP_CONTENT).setWeight(1)
				.setScaledMargin(4, 0, 0, 0)
				.setFontResource(R.font.opensans_semibolditalic)
				.setTextColorResource("settings_menu_value_text")
				.getView();
		deviceRowBuilder.addView(deviceTextView);
		
		// Pair Again button
		ScaledButton pairButton = (ScaledButton) ButtonBuilder.create(context)
				.applyStyle(ButtonBuilder.STYLE_BLUE_BUTTON_MEDIUM)
				.setScaledSize(236, 36).setScaledMargin(0, 32, 0, 0)
				.setLayoutGravity(Gravity.CENTER_HORIZONTAL).getView();
		pairButton.setText(I18n.t(context, "project_bionic_pair_suunto_again"));
		pairButton.setOnClickListener(v -> onPairClick());
		panelBuilder.addView(pairButton);
		
		// Unpair button
		ScaledButton unpairButton = (ScaledButton) ButtonBuilder.create(context)
				.applyStyle(ButtonBuilder.STYLE_BLUE_BUTTON_MEDIUM)
				.setScaledSize(236, 36).setScaledMargin(0, 12, 0, 28)
				.setLayoutGravity(Gravity.CENTER_HORIZONTAL).getView();
		unpairButton.setText(I18n.t(context, "project_bionic_unpair_suunto"));
		unpairButton.setOnClickListener(v -> onUnpairClick());
		panelBuilder.addView(unpairButton);
	}
	
	@Override
	protected void onResumePostInit() {
		super.onResumePostInit();
		AppState appState = AppState.getInstance();
		if (!appState.isInitialProjectSync()) {
			return;
		}
		LinkedSensor sensor = appState.findLinkedSensor(SensorProduct
				.BIONIC_SUUNTO);
		// With no linked Suunto sensor there is nothing to show, so the page removes itself right
		// away.
		if (sensor == null) {
			onBackClick();
			return;
		}
		Map<String, String> sensorSpecs =
				BionicSuuntoSensorUI.getSensorSpecs(sensor);
		// The value shows on two lines: the sensor name, then the MAC address in upper case, so
		// "a1:b2:c3:d4:e5:f6" is shown as "A1:B2:C3:D4:E5:F6".
		String newline = System.getProperty("line.separator");
		String deviceStr = sensorSpecs.get("name") + newline +
				((String) sensorSpecs.get("mac_address")).toUpperCase();
		deviceTextView.setText(deviceStr);
		deviceTextView.invalidate();
	}
	
	@Override
	public void onPause() {
		// Leaving the page cancels a running unlink and clears the guard, so clicks work again
		// after the page resumes.
		if (linkedSensorSaver != null) {
			linkedSensorSaver.cancel();
			linkedSensorSaver = null;
		}
		super.onPause();
	}
	
	/**
	 * Pops the top entry of the menu fragment's child back stack, which removes this page. It is
	 * used by the back arrow, by a missing sensor and by a successful unlink.
	 */
	private void onBackClick() {
		((MainActivity)getActivity()).getMenuFragment().getChildFragmentManager()
				.popBackStack();
	}
	
	private void onPairClick() {
		// The actual work runs through the base class's postClickHandler, not directly in the
		// click listener.
		postClickHandler(this::performPairClick);
	}

	/**
	 * Ignored while an unlink is running. This page is popped before the setup page is added to
	 * fragment_menu_list with its own back-stack entry. The setup page therefore replaces this
	 * page instead of stacking on it, and back from setup returns to the page below.
	 */
	private void performPairClick() {
		if (linkedSensorSaver != null) {
			return;
		}
		MenuFragment fragment = ((MainActivity) getActivity())
				.getMenuFragment();
		SetupBionicSuuntoFragment setupBionicFragment =
				new SetupBionicSuuntoFragment();
		FragmentManager fm = fragment.getChildFragmentManager();
		fm.popBackStack();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragment_menu_list, setupBionicFragment);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	private void onUnpairClick() {
		postClickHandler(this::performUnpairClick);
	}
	
	private void performUnpairClick() {
		// Stops a second tap from starting a second unlink while the first one is still running.
		if (linkedSensorSaver != null) {
			return;
		}
		// The sensor is looked up again at click time because it may have been removed since
		// onResumePostInit ran.
		LinkedSensor sensor = AppState.getInstance()
				.findLinkedSensor(SensorProduct.BIONIC_SUUNTO);
		if (sensor == null) {
			onBackClick();
			return;
		}
		// The field is set before unlinkSensor is called, so the guard already holds for any click
		// that arrives while the request is running.
		linkedSensorSaver = new LinkedSensorSaver(getContext());
		linkedSensorSaver.unlinkSensor(sensor, new UnlinkListener());
	}
	
	/**
	 * Clears the guard so the user can retry, then shows the message as a short toast.
	 */
	private void onUnlinkSensorError(CharSequence message) {
		linkedSensorSaver = null;
		ToastManager.showToast((MainActivity)getActivity(), message, ToastManager.LENGTH_SHORT);
	}
	
	/**
	 * Clears the guard and leaves the page, because no paired device is left to show.
	 */
	private void onUnlinkSuccess() {
		linkedSensorSaver = null;
		onBackClick();
	}
	
	/**
	 * Passes the saver's three outcomes on to the fragment's handlers, and every outcome ends by
	 * resetting linkedSensorSaver.
	 */
	private class UnlinkListener implements LinkedSensorSaver.ResultListener {
		@Override
		public void onComplete(LinkedSensor sensor) {
			onUnlinkSuccess();
		}

		@Override
		public void onUnlinkError(String message) {
			onUnlinkSensorError(message);
		}

		@Override
		public void onSaveError(Exception ex) {
			// An IOException is shown as the localized network_error text. Any other exception is
			// shown as unexpected_error.
			Context context = getContext();
			if (ex instanceof IOException) {
				onUnlinkSensorError(I18n.t(context, "network_error"));
			} else {
				onUnlinkSensorError(I18n.t(context, "unexpected_error"));
			}
		}
	}
}
