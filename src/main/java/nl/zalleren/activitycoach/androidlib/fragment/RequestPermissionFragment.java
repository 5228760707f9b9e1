/*
 * Requests missing permissions one at a time, but only while this class is the main fragment for
 * the current app state. Each resume takes the first permission that AppState reports as missing.
 * If the platform says a rationale should be shown, the rationale text and a button are displayed,
 * and the button requests the permission. Otherwise both are hidden and the request is made at
 * once. The rationale text is found by looking up, through reflection, a string resource named
 * after the permission.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.ReflectionUtils;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppConstants;
import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;

/**
 * Main fragment which requests a permission at a time.
 */
public class RequestPermissionFragment extends ActivityCoachFragment {
	private static final String LOGTAG = "RequestPermissionFragment";

	private String permission;
	private TextView rationaleView;
	private Button button;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_request_permission,
				container, false);
		// When this class is not the main fragment for the state, the views are not bound and no
		// listener is set. onResume makes the same check, so rationaleView and button are only
		// used after they have been bound here.
		if (ScreenManager.getMainFragmentForState(getContext()) != getClass()) {
			return view;
		}
		rationaleView = view.findViewById(R.id.rationale);
		button = view.findViewById(R.id.button);
		button.setOnClickListener(v -> handleButtonClick());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getContext();
		if (ScreenManager.getMainFragmentForState(context) != getClass()) {
			return;
		}
		AppState appState = AppState.getInstance();
		List<String> permissionsMissing =
				appState.getMissingPermissions(context);
		// This assumes at least one permission is missing. An empty list would throw
		// IndexOutOfBoundsException.
		permission = permissionsMissing.get(0);
		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
				permission)) {
			showRationale(permission);
		} else {
			rationaleView.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
			// The permission result goes to the activity with request code
			// AppConstants.REQUEST_PERMISSIONS.
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{ permission }, AppConstants.REQUEST_PERMISSIONS);
		}
	}

	private void showRationale(String permission) {
		// Get the permissionnameAsText value based on the permission (i.e. the
		// last part of the name, in lowercase, prepend with "permission_rationale_").
		// This can be used to find the string resource value for the permission
		// rationale
		int index = permission.lastIndexOf('.');
		// For example, "android.permission.CAMERA" gives "CAMERA" and then the resource name
		// "permission_rationale_camera". A name without a dot is used whole. toLowerCase uses the
		// default locale.
		String permissionnameAsText = index == -1 ? permission :
				permission.substring(index + 1);
		String rationaleName = "permission_rationale_" +
				permissionnameAsText.toLowerCase();
		String rationale;
		try {
			int rationaleId = ReflectionUtils.getStaticField(R.string.class,
					Integer.class, rationaleName);
			rationale = getString(rationaleId);
		} catch (NoSuchFieldException e) {
			AppComponents.getLogger(LOGTAG).error(
					"Can't find rationale string \"{}\" for " +
					"permission: " + permission, rationaleName);
			// When no resource matches, an empty rationale is shown, but the button still appears
			// so the request can be made.
			rationale = "";
		}

		rationaleView.setText(rationale);
		rationaleView.invalidate();
		rationaleView.setVisibility(View.VISIBLE);
		button.setVisibility(View.VISIBLE);
	}

	private void handleButtonClick() {
		// This uses the permission chosen in the most recent onResume.
		ActivityCompat.requestPermissions(getActivity(), new String[]{
				permission }, AppConstants.REQUEST_PERMISSIONS);
	}

}
