package nl.zalleren.activitycoach.androidlib.sensor.fitbit;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.sensor.fitbit.FitbitUpdateSample;

/**
 * Stores objects which have changed in the Fitbit database.
 */
public class FitbitState {
	/**
	 * Listener that is notified when the {@link FitbitState} contains new
	 * objects.
	 */
	public interface OnStateChangeListener {
		/**
		 * Notifies the listener that the {@link FitbitState} changed.
		 * 
		 * @param state the state
		 */
		void onStateChange(FitbitState state);
	}
	
	/**
	 * Created on the first getInstance() call; neither creation nor the listener list uses any
	 * locking.
	 */
	private static FitbitState instance;
	
	private FitbitUpdateSample lastUpdate = null;
	
	private List<OnStateChangeListener> onStateChangeListeners =
			new ArrayList<>();

	private FitbitState() {
	}

	public static FitbitState getInstance() {
		if (instance == null)
			instance = new FitbitState();
		return instance;
	}

	public void addOnStateChangeListener(OnStateChangeListener listener) {
		onStateChangeListeners.add(listener);
	}
	
	public void removeOnStateChangeListener(OnStateChangeListener listener) {
		onStateChangeListeners.remove(listener);
	}
	
	public FitbitUpdateSample getLastUpdate() {
		return lastUpdate;
	}
	
	public void setLastUpdate(FitbitUpdateSample lastUpdate) {
		this.lastUpdate = lastUpdate;
		// Listeners are notified on every set, also when the value is unchanged or null.
		notifyOnStateChange();
	}
	
	private void notifyOnStateChange() {
		// Iterates the live list, so a listener must not add or remove listeners from inside
		// onStateChange.
		for (OnStateChangeListener listener : onStateChangeListeners)
			listener.onStateChange(this);
	}
}
