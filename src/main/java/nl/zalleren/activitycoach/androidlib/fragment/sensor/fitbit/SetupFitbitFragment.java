package nl.zalleren.activitycoach.androidlib.fragment.sensor.fitbit;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.URLParameters;
import eu.woolplatform.utils.validation.MapReader;

import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.WizardContainerFragment;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.r2d2.client.model.SensorProduct;

import org.slf4j.Logger;

/**
 * Fragment for initiating the OAuth authorization process for a Fitbit project
 * sensor.
 */
public class SetupFitbitFragment extends WizardContainerFragment {
	public static final String LOGTAG = "SetupFitbitFragment";

	public static final String CALLBACK_PATH = "/fitbit_callback";
	public static final String CLIENT_ID = "YOUR_FITBIT_CLIENT_ID";

	private FrameLayout wizardContainer;

	/**
	 * The last callback {@link Uri} received before this fragment was first
	 * resumed.
	 */
	private Uri receivedFitbitCallback = null;
	/**
	 * Set once on the first onResumePostInit and never cleared. Callbacks that arrive before then
	 * are held in receivedFitbitCallback instead of opening a page.
	 */
	private boolean firstResumed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sensor_fitbit_setup,
				container, false);

		wizardContainer = view.findViewById(R.id.wizard_container);

		return view;
	}

	@Override
	protected ViewGroup getWizardContainer() {
		return wizardContainer;
	}

	@Override
	public void onResumePostInit() {
		super.onResumePostInit();
		// Only the first resume replays a held callback. Later resumes skip this block, so a held
		// URI is opened at most once.
		if (!firstResumed) {
			firstResumed = true;
			if (receivedFitbitCallback != null) {
				openConnectingFrame(receivedFitbitCallback);
			}
		}
	}

	/**
	 * Tests whether the specified callback {@link Uri} from {@code fitbit_callback}
	 * can be processed in the current state of the application. This method
	 * checks the following:
	 * <ul>
	 *     <li>the path is the Fitbit callback path</li>
	 *     <li>Fitbit setup is supported</li>
	 *     <li>link request code is present, and this callback's code matches the
	 *     code stored in the app state</li>
	 * </ul>
	 * @param context the context
	 * @param callbackUri the callback URI
	 * @return true if the callback can be processed, or false if not
	 */
	public static boolean canProcessCallbackIntent(Context context,
			Uri callbackUri) {
		Logger logger = AppComponents.getLogger(LOGTAG);

		String path = callbackUri.getPath();
		// Exact path comparison: any other path, including one with a trailing slash, is rejected
		// without a log message.
		if (!path.equals(CALLBACK_PATH)) return false;

		if (!isFitbitSupported(context)) {
			logger.info("Can't process Fitbit callback: Fitbit not supported " +
					"in current state");
			return false;
		}

		// The redirect page stores this code just before opening the authorize URL. Without it, no
		// authorization was started from this app state.
		String requestCode = AppState.getInstance().getFitbitLinkRequestCode();
		if (requestCode == null) {
			logger.info("Can't process Fitbit callback: link request code not " +
					"found");
			return false;
		}

		String callbackCode;
		try {
			Map<String,String> params = URLParameters.extractParameters(
					callbackUri.toString());
			MapReader reader = new MapReader(params);
			// The "state" query parameter carries back the link request code that was passed to
			// the authorize URL.
			callbackCode = reader.readString("state");
		} catch (ParseException e) {
			logger.error("Can't parse Fitbit callback: " + e.getMessage(), e);
			return false;
		}

		// The callback is accepted only when the returned state equals the stored code exactly.
		if (!callbackCode.equals(requestCode)) {
			logger.info("Can't process Fitbit callback: state code mismatch");
			return false;
		}

		return true;
	}

	/**
	 * Returns whether Fitbit setup is currently supported in the configured
	 * application state. This method checks the following:
	 * <ul>
	 *     <li>the initial project sync has been done</li>
	 *     <li>the project has a Fitbit sensor for the user</li>
	 * </ul>
	 * @param context the context
	 * @return whether Fitbit setup is supported
	 */
	public static boolean isFitbitSupported(Context context) {
		AppState appState = AppState.getInstance();

		// Before the initial project sync, Fitbit setup is never reported as supported.
		if (!appState.isInitialProjectSync()) return false;

		String userid = appState.getUserid();
		return ProjectUIRepository.findProjectByCode(
				appState.getProject().getCode())
				.findProjectSensor(context, userid, SensorProduct.FITBIT) != null;
	}

	/**
	 * Notify the frame that an {@code fitbit_callback} intent was received.
	 * @param callbackUri the callback {@link Uri}
	 */
	public void onCallbackIntent(Uri callbackUri) {
		// Before the first resume only the latest callback is kept. An earlier held URI is
		// overwritten.
		if (firstResumed) {
			openConnectingFrame(callbackUri);
		} else {
			receivedFitbitCallback = callbackUri;
		}
	}

	/**
	 * The URI is handed to the connecting page before the page is opened, so it is already set
	 * when the page shows.
	 */
	private void openConnectingFrame(Uri callbackUri) {
		SetupFitbitConnectingFragment frame =
				(SetupFitbitConnectingFragment)findWizardFragment(
						R.id.frame_setup_fitbit_connecting);
		frame.setFitbitCallbackUri(callbackUri);
		openWizardPage(R.id.frame_setup_fitbit_connecting);
	}
}
