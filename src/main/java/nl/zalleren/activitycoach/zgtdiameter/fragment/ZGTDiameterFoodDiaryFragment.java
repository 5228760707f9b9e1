/*
 * A food diary that shows or hides its nutrient display according to the project settings and
 * keeps it current while resumed. onResume registers a listener on "r2d2samples" and applies the
 * settings once; the listener posts onSettingsDbEvent for changes to the "zgtdiameter_settings"
 * table, and onPause removes the listener again.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import android.os.Handler;

import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.food.FoodDiaryFragment;
import nl.zalleren.activitycoach.zgtdiameter.R;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterState;
import nl.zalleren.r2d2.dao.listener.DatabaseListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

public class ZGTDiameterFoodDiaryFragment extends FoodDiaryFragment {
	/**
	 * Created with the looper of the thread that builds the fragment; posting through it moves
	 * database callbacks onto that thread before the views are touched.
	 */
	private Handler handler = new Handler();
	private DatabaseListener dbListener = null;

	public ZGTDiameterFoodDiaryFragment() {
		super(R.id.zgtdiameter_calendar_container);
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the screen is not visible, no listener is registered and dbListener stays null, so
		// onPause has nothing to remove.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext()))
			return;

		DatabaseListenerRepository repository =
				DatabaseListenerRepository.getInstance();
		// The listener is kept in dbListener so that onPause can remove the same instance.
		repository.addDatabaseListener("r2d2samples", dbListener = (dbEvent) -> {
			if (dbEvent.getTable().equals("zgtdiameter_settings")) {
				handler.post(this::onSettingsDbEvent);
			}
		});
		updateSettings();
	}

	@Override
	public void onPause() {
		if (dbListener != null) {
			DatabaseListenerRepository repository =
					DatabaseListenerRepository.getInstance();
			repository.removeDatabaseListener("r2d2samples", dbListener);
			dbListener = null;
		}
		super.onPause();
	}

	private void onSettingsDbEvent() {
		// A posted event can run after onPause; it is dropped then.
		if (!isResumed())
			return;
		updateSettings();
	}

	private void updateSettings() {
		ZGTDiameterState zgtDiameterState = ZGTDiameterState.getInstance();
		// Nutrients are hidden while ZGTDiameterState is not yet loaded (null); otherwise the
		// isStepsCaloriesVisible setting decides.
		setNutrientsVisible(zgtDiameterState != null ?
				zgtDiameterState.getSettings().getSettingsObj()
						.isStepsCaloriesVisible() : false);
	}
}
