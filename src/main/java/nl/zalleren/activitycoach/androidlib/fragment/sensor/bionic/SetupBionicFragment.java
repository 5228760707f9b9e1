package nl.zalleren.activitycoach.androidlib.fragment.sensor.bionic;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.URLParameters;
import eu.woolplatform.utils.validation.MapReader;

import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.WizardContainerFragment;

import org.slf4j.Logger;

/**
 * A wizard page container with pages that guide the user through linking to
 * Bionic, with a callback page "SetupBionicConnectingFragment" and a redirect
 * page. This page can be opened in the settings context or in the main
 * context.
 */
public class SetupBionicFragment extends WizardContainerFragment {
	public static final String LOGTAG = SetupBionicFragment.class.
			getSimpleName();
	/**
	 * Bionic callbacks are accepted only while the active project's code equals this value.
	 */
	private static final String PROJECT = "bionic";

	private static final String ARG_SETUP_CONTEXT = "setupContext";
	public static final String CALLBACK_PATH = "/bionic_callback";

	public enum SetupContext {SETTINGS, MAIN}

	private SetupContext setupContext = SetupContext.SETTINGS;
	private FrameLayout wizardContainer;

	private Uri receivedBionicCallback = null;
	private boolean firstResumed = false;

	public SetupBionicFragment() {
	}

	/**
	 * The context is stored in the arguments so that it survives when the fragment is recreated
	 * through the no-argument constructor. Without arguments, the context stays SETTINGS.
	 */
	public SetupBionicFragment(SetupContext setupContext) {
		Bundle args = new Bundle();
		args.putString(ARG_SETUP_CONTEXT, setupContext.toString());
		setArguments(args);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null && args.containsKey(ARG_SETUP_CONTEXT)) {
			// The value was stored with toString, so valueOf gives back the same constant.
			setupContext = SetupContext.valueOf(
					(String)args.get(ARG_SETUP_CONTEXT));
		}

		View view = inflater.inflate(R.layout.fragment_sensor_bionic_setup,
				container, false);
		wizardContainer = view.findViewById(R.id.wizard_container);
		return view;
	}

	public SetupContext getSetupContext() {
		return setupContext;
	}

	@Override
	protected ViewGroup getWizardContainer() {
		return wizardContainer;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A callback received before the first resume is opened here, and only once.
		if (!firstResumed) {
			firstResumed = true;
			if (receivedBionicCallback != null) {
				openConnectingFrame(receivedBionicCallback);
			}
		}
	}

	/**
	 * Checks if the specified intent can be processed by the callback wizard
	 * page of this Bionic setup wizard. An intent can be processed when it has
	 * the callback path, Bionic is supported, the context is the same, a link
	 * request is pending and the state code matches. Otherwise, FALSE is
	 * returned.
	 *
	 * @param context the context
	 * @param setupContext the setup context
	 * @param callbackUri the URI of the intent to check
	 * @return whether the intent can be processed
	 */
	public static boolean canProcessCallbackIntent(Context context,
			SetupContext setupContext, Uri callbackUri) {
		Logger logger = AppComponents.getLogger(LOGTAG);
		// First check whether the path is the Bionic callback
		if (!callbackUri.getPath().equals(CALLBACK_PATH)) {
			return false;
		}
		// Check whether the correct project is active
		if (!isBionicSupported(context)) {
			logger.info("Can't process Bionic callback: Bionic not supported " +
					"in current state");
			return false;
		}
		// Check whether the command was for the current context
		AppState appState = AppState.getInstance();
		String pairContext = (String)appState.getPersistentProjectProperty(
				"pairContext");
		// pairContext must equal the context's name, for example "MAIN"; a missing value never
		// matches.
		if (!setupContext.toString().equals(pairContext)) {
			return false;
		}
		// Check whether the link request is pending
		String expectedStateCode = (String)appState.getPersistentProjectProperty(
				"pairStateCode");
		// No stored state code means no link request is pending, for example after the connecting
		// page has closed.
		if (expectedStateCode == null) {
			logger.info("Can't process Bionic callback: link request code "+
					"not found");
			return false;
		}
		// Check whether the callback was the result of the link request
		String callbackStateCode;
		try {
			Map<String,String> callbackParams =
					URLParameters.extractParameters(callbackUri.toString());
			MapReader callbackReader = new MapReader(callbackParams);
			callbackStateCode = callbackReader.readString("state");
		} catch (ParseException e) {
			logger.error("Can't parse Bionic callback: "+e.getMessage(), e);
			return false;
		}
		// The state code must match exactly, so a callback from an older or foreign request is
		// rejected.
		if (!callbackStateCode.equals(expectedStateCode)) {
			logger.info("Can't process Bionic callback: expected state " +
					"code \"{}\", found \"{}\"", expectedStateCode,
					callbackStateCode);
			return false;
		}
		return true;
	}

	/**
	 * Checks whether Bionic is currently supported in app state. See also
	 * {@link #canProcessCallbackIntent(Context, SetupContext, Uri)}.
	 *
	 * @param context the context
	 * @return whether Bionic is supported in the current state (TRUE) or not
	 * (FALSE)
	 */
	public static boolean isBionicSupported(Context context) {
		AppState appState = AppState.getInstance();
		// Before the initial project sync no project is known, so Bionic counts as unsupported.
		if (!appState.isInitialProjectSync()) return false;
		return PROJECT.equals(appState.getProject().getCode());
	}

	/**
	 * Processes an incoming callback intent. Navigates to the callback page
	 * when needed.
	 *
	 * @param callbackUri the backend callback URI
	 */
	public void onCallbackIntent(Uri callbackUri) {
		// Before the first resume, only the most recent callback is kept.
		if (firstResumed) {
			openConnectingFrame(callbackUri);
		} else {
			// Wait for first resume to open the frame
			receivedBionicCallback = callbackUri;
		}
	}

	private void openConnectingFrame(Uri callbackUri) {
		SetupBionicConnectingFragment connectingFragment =
				(SetupBionicConnectingFragment)findWizardFragment(
						R.id.frame_setup_bionic_connecting);
		// The URI must be set before the page opens, because onWizardPageOpen reads it at once.
		connectingFragment.setBionicCallbackUri(callbackUri);
		openWizardPage(R.id.frame_setup_bionic_connecting);
	}
}
