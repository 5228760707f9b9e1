/*
 * Reads a FoodDatabase from the app assets under "fooddb/<id>/" on a background thread and
 * delivers the outcome through a Handler. On success, onLoadCompleted first stores the database in
 * the shared FoodDiaryState and then calls the listener; a parse or I/O failure is logged and
 * reported through onLoadError. cancel only suppresses that delivery; the read itself runs to the
 * end.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import android.content.Context;
import android.os.Handler;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.json.JsonParseException;

import java.io.IOException;
import java.io.InputStream;

import nl.zalleren.activitycoach.androidlib.AssetResourceLocator;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDatabase;

import org.slf4j.Logger;

/**
 * Asynchronously loads a {@link FoodDatabase}.
 */
public class FoodDatabaseLoader {
	/**
	 * A Handler built without arguments binds to the constructing thread's Looper, so the loader
	 * must be created on such a thread, and results are delivered there.
	 */
	private Handler handler = new Handler();
	private String foodDbId;
	private LoadListener loadListener;
	/**
	 * Read on the handler's thread when the result is delivered; set by cancel.
	 */
	private boolean cancelled = false;
	private Context context;
	private final Object lock = new Object();
	private FoodDatabase foodDb = null;
	private Exception exception = null;

	/**
	 * Returns at once; the listener is called later on the handler's thread, unless cancel has run
	 * by then.
	 */
	public void start(Context context, String foodDbId,
			LoadListener loadListener) {
		this.context = context;
		this.foodDbId = foodDbId;
		this.loadListener = loadListener;
		final Context _context = context;
		new Thread() {
			@Override
			public void run() {
				load(_context);
			}
		}.start();
	}

	/**
	 * Calling it again has no effect once the flag is set.
	 */
	public void cancel() {
		synchronized (lock) {
			if (cancelled) {
				return;
			}
			cancelled = true;
			lock.notifyAll();
		}
	}

	private void load(Context context) {
		Logger logger = AppComponents.getLogger("FoodDatabaseLoader");
		try {
			foodDb = doLoad(context);
		} catch (JsonParseException e) {
			logger.error("Failed to parse food database: " + e.getMessage(),
					e);
			exception = e;
		} catch (IOException e) {
			logger.error("Failed to load food database: " + e.getMessage(), e);
			exception = e;
		}
		// Posted on both success and failure; onLoadCompleted tells the two apart through the
		// exception field.
		handler.post(this::onLoadCompleted);
	}

	private FoodDatabase doLoad(Context context) throws JsonParseException,
			IOException {
		return FoodDatabase.read(new FoodDbResourceLocator(context, foodDbId));
	}

	private void onLoadCompleted() {
		// Checked at delivery time, so cancelling before this runs skips both the state update and
		// the listener.
		if (cancelled) {
			return;
		}

		if (exception == null) {
			// The shared state is updated before the listener runs, so the listener already sees
			// the new database there.
			FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(context);
			state.setFoodDb(foodDb);
			state.setFoodDbSet(true);
		}

		if (loadListener != null) {
			if (exception != null) {
				loadListener.onLoadError();
			} else {
				loadListener.onLoadCompleted(foodDb);
			}
		}
	}

	/**
	 * Prefixes every resource name with the database folder; e.g. id "nl_nevo" and name "x.json"
	 * become "fooddb/nl_nevo/x.json".
	 */
	private static class FoodDbResourceLocator extends AssetResourceLocator {
		private String foodDbId;

		public FoodDbResourceLocator(Context appContext, String foodDbId) {
			super(appContext);
			this.foodDbId = foodDbId;
		}

		@Override
		public boolean resourceExists(String resourceName) {
			resourceName = "fooddb/" + foodDbId + "/" + resourceName;
			return super.resourceExists(resourceName);
		}

		@Override
		public InputStream openResource(String resourceName)
				throws IOException {
			resourceName = "fooddb/" + foodDbId + "/" +  resourceName;
			return super.openResource(resourceName);
		}
	}

	public interface LoadListener {
		void onLoadCompleted(FoodDatabase foodDb);
		void onLoadError();
	}
}
