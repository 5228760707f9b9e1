/*
 * Card view that shows one grantee's email and a row of module icons, tinted to show which modules
 * are shared, with Edit and Stop sharing buttons forwarded to optional listeners. Each constructor
 * inflates the layout through init. setGrantee adds the icons and files each one under active or
 * inactive, so the color setters can retint them later.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.project.DataModuleUI;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.model.ProjectUserAccessRestriction;
import nl.zalleren.r2d2.client.model.ProjectUserAccessRule;

public class DataSharingGranteeCard extends FrameLayout {
	private static final int ICON_SIZE = 45;

	private TextView userNameView;
	private LinearLayout moduleIconList;
	private int iconSize;
	/**
	 * A null listener means the button click is ignored.
	 */
	private DataSharingGranteeCard.OnButtonClickListener onEditClickListener =
			null;
	private DataSharingGranteeCard.OnButtonClickListener onStopSharingClickListener =
			null;
	/**
	 * Default ARGB tints used by setGrantee. The color setters replace them and retint icons
	 * already added.
	 */
	private int activeModuleColor = 0xff000000;
	private int inactiveModuleColor = 0xff808080;
	/**
	 * Icons are grouped by sharing state so each color setter retints only its own group.
	 */
	private List<ImageView> activeIcons = new ArrayList<>();
	private List<ImageView> inactiveIcons = new ArrayList<>();

	public DataSharingGranteeCard(Context context) {
		super(context);
		init(context);
	}

	public DataSharingGranteeCard(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DataSharingGranteeCard(Context context,
			AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_menu_data_sharing_grantee_card, this, false);

		userNameView = view.findViewById(R.id.user_name);
		moduleIconList = view.findViewById(R.id.module_icon_list);

		TextView sharingLabel = view.findViewById(R.id.sharing_label);
		sharingLabel.setText(I18n.t(context, "sharing_data") + ":");

		Button editButton = (Button) view.findViewById(R.id.edit_button);
		editButton.setText(I18n.t(context, "edit"));
		editButton.setOnClickListener((v) -> onEditClick());
		Button stopSharingButton = (Button) view.findViewById(
				R.id.stop_sharing_button);
		stopSharingButton.setText(I18n.t(context, "stop_sharing"));
		stopSharingButton.setOnClickListener((v) -> onStopSharingClick());

		addView(view);

		ScaledViewUtils scaledViewUtils = new ScaledViewUtils(context);
		// ICON_SIZE in scaled units, converted once to pixels and used as each icon's width and
		// height.
		iconSize = Math.round(scaledViewUtils.sizeScaledToPx(ICON_SIZE));
	}

	public void setGrantee(ProjectUserAccessRule grantee,
			Map<String,DataModuleUI> modules) {
		Context context = getContext();
		// A grantee without an email is shown with empty text.
		String email = (String) grantee.getGrantee().get("email");
		if (email == null) email = "";
		userNameView.setText(email);
		userNameView.invalidate();
		// Icons and list entries are appended without clearing, so a second call adds a second row
		// of icons.
		for (String module : modules.keySet()) {
			DataModuleUI ui = modules.get(module);
			ImageView iconView = new ImageView(context);
			// Copying through the constant state and calling mutate keeps the tint from changing
			// the module's shared icon drawable.
			Drawable icon = ui.getIcon().getConstantState().newDrawable().mutate();
			if (isSharingModule(module, grantee)) {
				activeIcons.add(iconView);
				icon.setTint(activeModuleColor);
			} else {
				inactiveIcons.add(iconView);
				icon.setTint(inactiveModuleColor);
			}
			iconView.setImageDrawable(icon);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					iconSize, iconSize);
			moduleIconList.addView(iconView, params);
		}
	}

	private boolean isSharingModule(String module,
			ProjectUserAccessRule grantee) {
		// A null restriction list counts as sharing every module, while an empty list shares none.
		// For example, null marks every icon active, and [] marks every icon inactive.
		if (grantee.getAccessRestriction() == null) {
			return true;
		}

		for (ProjectUserAccessRestriction restriction :
				grantee.getAccessRestriction()) {
			if (module.equals(restriction.getModule())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * After setGrantee this retints the existing active icons; before it, the color is only stored
	 * for setGrantee to use.
	 */
	public void setActiveModuleColor(int color) {
		activeModuleColor = color;
		for (ImageView iconView : activeIcons) {
			Drawable icon = iconView.getDrawable();
			icon.setTint(color);
			iconView.invalidate();
		}
	}

	public void setInactiveModuleColor(int color) {
		inactiveModuleColor = color;
		for (ImageView iconView : inactiveIcons) {
			Drawable icon = iconView.getDrawable();
			icon.setTint(color);
			iconView.invalidate();
		}
	}

	public void setOnEditClickListener(
			DataSharingGranteeCard.OnButtonClickListener listener) {
		this.onEditClickListener = listener;
	}

	public void setOnStopSharingClickListener(
			DataSharingGranteeCard.OnButtonClickListener listener) {
		this.onStopSharingClickListener = listener;
	}

	private void onEditClick() {
		if (onEditClickListener != null) {
			onEditClickListener.onButtonClick(this);
		}
	}

	private void onStopSharingClick() {
		if (onStopSharingClickListener != null) {
			onStopSharingClickListener.onButtonClick(this);
		}
	}

	/**
	 * The callback receives the card itself, so one listener can serve many cards.
	 */
	public interface OnButtonClickListener {
		void onButtonClick(DataSharingGranteeCard card);
	}
}
