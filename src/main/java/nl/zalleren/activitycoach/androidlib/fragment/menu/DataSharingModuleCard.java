/*
 * Card for one data module that shows its icon and name plus two switches, one to share all data
 * and one to share from a start date. The switches are kept mutually exclusive: checking one while
 * the other is on unchecks the other and stops handling there. After a switch change the start
 * date resets to today, edit mode refreshes the status text, and the outside listener gets both
 * switch states. setEditMode presets the switches from an existing restriction and shows the
 * current setting; outside edit mode the status text is hidden only once showCurrentSharing runs.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.project.DataModuleUI;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledSwitchView;
import nl.zalleren.r2d2.client.model.ProjectUserAccessRestriction;

import org.joda.time.LocalDate;

/**
 * Card for a data module in the data sharing settings.
 */
public class DataSharingModuleCard extends FrameLayout {
	/**
	 * Optional; onSwitchChecked skips the callback while it is null.
	 */
	private OnSwitchCheckedChangeListener onSwitchCheckedChangeListener = null;

	private ImageView moduleIconView;
	private TextView moduleNameView;
	private TextView currentSettingView;
	private ScaledSwitchView switchAll;
	/**
	 * Each switch's listener is kept in a field so setEditMode can detach it and then reattach the
	 * same one.
	 */
	private CompoundButton.OnCheckedChangeListener switchAllListener;
	private ScaledSwitchView switchFrom;
	private CompoundButton.OnCheckedChangeListener switchFromListener;
	/**
	 * Set once by setEditMode and never cleared; it decides whether the start date comes from the
	 * restriction and whether the status text is shown.
	 */
	private boolean editMode = false;
	private ProjectUserAccessRestriction accessRestriction = null;
	private LocalDate today;
	private LocalDate switchFromDate;
	
	public DataSharingModuleCard(Context context) {
		super(context);
		init(context);
	}

	public DataSharingModuleCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DataSharingModuleCard(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without attaching, then added as the card's only child below.
		View contentView = inflater.inflate(
				R.layout.view_menu_data_sharing_module_card,	this, false);
		
		moduleIconView = contentView.findViewById(R.id.module_icon);
		moduleNameView = contentView.findViewById(R.id.module_name);
		currentSettingView = contentView.findViewById(R.id.current_setting);

		switchAll = contentView.findViewById(R.id.time_all_switch);
		switchAllListener = (buttonView, isChecked) ->
				onSwitchChecked(switchAll, isChecked);
		switchAll.setOnCheckedChangeListener(switchAllListener);
		TextView timeAllLabel = contentView.findViewById(R.id.time_all_label);
		timeAllLabel.setText(I18n.t(context, "share_data_time_all"));

		switchFrom = contentView.findViewById(R.id.time_from_switch);
		switchFromListener = (buttonView, isChecked) ->
				onSwitchChecked(switchFrom, isChecked);
		switchFrom.setOnCheckedChangeListener(switchFromListener);
		TextView timeFromLabel = contentView.findViewById(R.id.time_from_label);
		timeFromLabel.setText(I18n.t(context, "share_data_time_from"));

		addView(contentView);

		// New cards start with the current date as the start date for sharing.
		setToday(new LocalDate());
	}

	/**
	 * Returns the date from which data is shared when the 'from' switch is
	 * checked.
	 *
	 * @return the start date for sharing
	 */
	public LocalDate getSwitchFromDate() {
		return switchFromDate;
	}

	public void setOnSwitchCheckedChangeListener(
			OnSwitchCheckedChangeListener switchCheckedChangeListener) {
		this.onSwitchCheckedChangeListener = switchCheckedChangeListener;
	}

	public void setDataModuleUI(DataModuleUI dataModuleUI) {
		moduleIconView.setImageDrawable(dataModuleUI.getIcon());
		moduleNameView.setText(dataModuleUI.getName());
	}

	/**
	 * Sets the current date, which is used as the start date for new sharing.
	 */
	public void setToday(LocalDate date) {
		// The stored date ends up equal to the given date in either edit mode or not, since the
		// last line overwrites what updateSwitchFromDate picked.
		this.today = date;
		updateSwitchFromDate();
		switchFromDate = date;
	}

	/**
	 * A null restriction means nothing is shared yet, so both switches start unchecked; a
	 * restriction without a start date checks the "all" switch, one with a start date checks the
	 * "from" switch.
	 */
	public void setEditMode(ProjectUserAccessRestriction accessRestriction) {
		this.editMode = true;
		this.accessRestriction = accessRestriction;

		// Listeners are detached while presetting, so this initial state neither unchecks the
		// other switch nor reaches the outside listener.
		switchAll.setOnCheckedChangeListener(null);
		switchFrom.setOnCheckedChangeListener(null);
		switchAll.setChecked(accessRestriction != null &&
				accessRestriction.getStart() == null);
		switchFrom.setChecked(accessRestriction != null &&
				accessRestriction.getStart() != null);
		switchAll.setOnCheckedChangeListener(switchAllListener);
		switchFrom.setOnCheckedChangeListener(switchFromListener);

		updateSwitchFromDate();
		showCurrentSharing();
	}

	/**
	 * In edit mode with a restriction that has a start date, that date is kept; in every other
	 * case the start date is today.
	 */
	private void updateSwitchFromDate() {
		if (editMode && accessRestriction != null &&
				accessRestriction.getStart() != null) {
			this.switchFromDate = this.accessRestriction.getStart();
		} else {
			switchFromDate = today;
		}
	}

	public boolean isSwitchAllChecked() {
		return switchAll.isChecked();
	}

	public boolean isSwitchFromChecked() {
		return switchFrom.isChecked();
	}

	/**
	 * Turning one switch on while the other is on only turns the other off and returns, so the
	 * date reset and notification below are skipped in this call. Turning a switch off, or turning
	 * one on while the other is off, resets the start date to today and reports both states.
	 */
	private void onSwitchChecked(ScaledSwitchView fromSwitch,
			boolean isChecked) {
		if (isChecked) {
			if (fromSwitch == switchAll && switchFrom.isChecked()) {
				switchFrom.setChecked(false, true);
				return;
			} else if (fromSwitch == switchFrom && switchAll.isChecked()) {
				switchAll.setChecked(false, true);
				return;
			}
		}
		switchFromDate = today;
		if (editMode) {
			showNewSharing();
		}
		if (onSwitchCheckedChangeListener != null)
			onSwitchCheckedChangeListener.onSwitchCheckedChange(
					this, switchAll.isChecked(), switchFrom.isChecked());
	}

	/**
	 * Describes the saved restriction: none, all data, or data from its formatted start date.
	 */
	private void showCurrentSharing() {
		Context context = getContext();
		if (!editMode) {
			currentSettingView.setVisibility(View.GONE);
			return;
		}

		currentSettingView.setVisibility(View.VISIBLE);
		if (accessRestriction == null) {
			currentSettingView.setText(I18n.t(context, "sharing_data_none"));
		} else if (accessRestriction.getStart() == null) {
			currentSettingView.setText(I18n.t(
					context, "sharing_data_time_all"));
		} else {
			String s = String.format(I18n.ts(
					context, "sharing_data_time_from"),
					formatDate(accessRestriction.getStart()));
			currentSettingView.setText(s);
		}
		currentSettingView.invalidate();
	}

	/**
	 * Describes what will be shared after the change; the "from" text always uses today, matching
	 * the date reset in onSwitchChecked.
	 */
	private void showNewSharing() {
		Context context = getContext();
		if (switchAll.isChecked()) {
			currentSettingView.setText(I18n.t(
					context, "will_share_data_time_all"));
		} else if (switchFrom.isChecked()) {
			String s = String.format(I18n.ts(
					context, "will_share_data_time_from"),
					formatDate(today));
			currentSettingView.setText(s);
		} else {
			currentSettingView.setText(I18n.t(
					context, "will_share_data_none"));
		}
		currentSettingView.invalidate();
	}

	/**
	 * Formats with the localized "medium_date_format" pattern for the card's context.
	 */
	private String formatDate(LocalDate date) {
		Context context = getContext();
		String pattern = I18n.ts(context, "medium_date_format");
		I18nDateFormatter dateFormatter = new I18nDateFormatter(
				context, pattern);
		return dateFormatter.format(date);
	}

	/**
	 * Reports a card's switch states after a user change, so a caller can gather the choice for
	 * each module card.
	 */
	public interface OnSwitchCheckedChangeListener {
		void onSwitchCheckedChange(DataSharingModuleCard card,
				boolean isAllSwitchChecked, boolean isFromSwitchChecked);
	}
}
