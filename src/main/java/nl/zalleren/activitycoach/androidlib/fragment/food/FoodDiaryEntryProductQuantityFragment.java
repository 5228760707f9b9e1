/*
 * Lets the user pick a measure and a count for a food product in a food diary entry, then stores a
 * new or edited entry either in the local database or through the R2D2 client. loadSelectedProduct
 * reads the chosen product, or the entry being edited, from the FoodDiaryEntryProductFragment and
 * rebuilds the measure radio rows. performOkClick validates the count, computes energy and
 * carbohydrate values with updateEntryData or updateEntryDataCount, and picks a local or remote
 * save by the entry's date. Each save runs as a DatabaseJob or R2D2ClientJob held in saveJob, so
 * only one save is in flight. On success, the local diary state is updated where the save was
 * local, a change broadcast is sent and the back stack returns to the diary home.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobListener;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledRadioButton;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDatabase;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntryTable;
import nl.zalleren.r2d2.client.model.fooddiary.FoodMeasure;
import nl.zalleren.r2d2.client.model.fooddiary.FoodProduct;
import nl.zalleren.r2d2.client.model.fooddiary.MealType;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Shows the screen to select the quantity for adding a food product to the
 * food diary.
 * <p>
 * It opens the product name page if the user needs to select a different
 * product. It also takes care of saving the updated food diary entry to the
 * database/web service.
 */
public class FoodDiaryEntryProductQuantityFragment extends WizardFragment {
	/**
	 * Bundle key for the index of the checked measure row, prefixed with the class name so it
	 * cannot clash with keys written by the superclass.
	 */
	private static final String STATE_KEY_SELECTED_MEASURE_INDEX =
			FoodDiaryEntryProductQuantityFragment.class.getName() +
			"_selectedMeasureIndex";
	/**
	 * Count used when the quantity field is left empty; it is also shown as the field's hint so
	 * the user sees what an empty field means.
	 */
	private static final int DEFAULT_QUANTITY = 1;

	/**
	 * Supplies the selected product, its display name and the entry being edited; set in
	 * onActivityCreated and read by every later load and save.
	 */
	private FoodDiaryEntryProductFragment containerFragment;
	/**
	 * Entry being edited, or null when a new entry is being added; refreshed from
	 * containerFragment on each loadSelectedProduct call.
	 */
	private FoodDiaryEntry editEntry;
	/**
	 * Date and time of the entry, taken from FoodDiaryEntryFragment; new entries are created with
	 * it and it decides the local or remote save path.
	 */
	private LocalDateTime time;
	private MealType mealType;
	/**
	 * Project code, user id, token and base URL are captured once in onCreateView and passed to
	 * every save job.
	 */
	private String project;
	private String r2d2BaseUrl;
	private String user;
	private String token;
	private ScaledViewUtils scaleUtils;
	private TextView titleView;
	private TextView productNameView;
	private ScaledIconTextEdit measureEdit;
	private LinearLayout measurePanel;

	/**
	 * The product for which measures are currently loaded in the measures
	 * radio buttons.
	 */
	private FoodProduct loadedProduct = null;
	/**
	 * The currently running job to save the product to the food diary
	 * database (local or remote).
	 */
	private Object saveJob = null;

	/**
	 * Identifies the frame that hosts this wizard page, the quantity step.
	 */
	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_food_product_quantity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// If the project main fragment is not visible, the bare inflated view is returned and none
		// of the fields below are set, so later callbacks must not run against this instance.
		View view = inflater.inflate(
				R.layout.fragment_fooddiary_entry_product_quantity, container,
				false);
		Context context = getContext();
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return view;

		MobileAppConfig appConfig = MobileAppConfig.getInstance();
		AppState state = AppState.getInstance();
		scaleUtils = new ScaledViewUtils(context);
		this.project = state.getProject().getCode();
		user = state.getUserid();
		token = state.getToken();
		r2d2BaseUrl = appConfig.getR2D2BaseUrl();
		titleView = view.findViewById(R.id.title);
		productNameView = view.findViewById(R.id.product_name);
		measureEdit = view.findViewById(R.id.measure_edit);
		// The hint shows the default count that performOkClick uses for an empty field.
		measureEdit.setHint(Integer.toString(DEFAULT_QUANTITY));
		measurePanel = view.findViewById(R.id.measure_panel);

		View backBtn = view.findViewById(R.id.back);
		backBtn.setOnClickListener((v) -> onBackClick());
		productNameView.setOnClickListener((v) -> onProductNameClick());
		View editProductBtn = view.findViewById(R.id.edit_product);
		editProductBtn.setOnClickListener((v) -> onEditProductClick());
		Button okBtn = view.findViewById(R.id.ok);
		okBtn.setText(I18n.t(context, "ok"));
		okBtn.setOnClickListener((v) -> onOkClick());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Returns early under the same visibility check as onCreateView, because the views it
		// touches were only looked up when that check passed.
		MainActivity activity = (MainActivity)getActivity();
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) return;

		MainFragment mainFragment = activity.getMainFragment();
		// This local FoodDiaryEntryFragment supplies only the date, time and meal type; the field
		// of the same name is set further down to the FoodDiaryEntryProductFragment.
		FoodDiaryEntryFragment containerFragment = mainFragment.findFragmentForClass(
				FoodDiaryEntryFragment.class);
		time = containerFragment.getDate().
				toLocalDateTime(containerFragment.getTime());
		mealType = containerFragment.getMealType();
		// Title key is built from the meal type in lower case, e.g. "food_" plus the lower-cased
		// meal type name.
		String key = "food_" + mealType.toString().toLowerCase();
		CharSequence title = I18n.t(activity, key);
		titleView.setText(title);
		titleView.invalidate();
		this.containerFragment = mainFragment.findFragmentForClass(
				FoodDiaryEntryProductFragment.class);
		// Builds the measure rows before the saved selection is restored below, since the restored
		// index addresses a child of measurePanel that must already exist.
		loadSelectedProduct();

		// After a configuration change, re-checks the row the user had picked; setChecked fires
		// the radio listener, which unchecks the other rows.
		if (savedInstanceState != null &&
				savedInstanceState.containsKey(
						STATE_KEY_SELECTED_MEASURE_INDEX)) {
			int index = savedInstanceState.getInt(
					STATE_KEY_SELECTED_MEASURE_INDEX);
			ScaledRadioButton radio = measurePanel.getChildAt(index).
					findViewById(R.id.radio);
			radio.setChecked(true);
		}
	}

	@Override
	protected void onWizardPageOpen() {
		super.onWizardPageOpen();
		// Reloads because the user may have picked another product on the name page;
		// loadSelectedProduct skips the rebuild when the product is unchanged, so an existing
		// choice survives reopening.
		loadSelectedProduct();
		// Focusing and selecting all text means the first key typed replaces the current count,
		// and the soft keyboard is opened for it.
		measureEdit.getEditText().requestFocus();
		measureEdit.getEditText().selectAll();
		InputMethodManager mgr = (InputMethodManager)getContext().
				getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(measureEdit.getEditText(), 0);
	}

	@Override
	protected void onWizardPageClose() {
		// A save still running when the page closes is cancelled by its job type; clearing saveJob
		// makes any late callback from that job fail the identity check in the listeners and do
		// nothing.
		if (saveJob != null) {
			if (saveJob instanceof DatabaseJob) {
				cancelDatabaseJob((DatabaseJob)saveJob);
			} else {
				cancelR2D2ClientJob((R2D2ClientJob)saveJob);
			}
		}
		saveJob = null;
		clearErrors();

		super.onWizardPageClose();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The index is written only when a row is checked; with no key present, onActivityCreated
		// leaves the freshly built selection as is.
		super.onSaveInstanceState(outState);
		int selectedIndex = getSelectedRadioIndex();
		if (selectedIndex != -1) {
			outState.putInt(STATE_KEY_SELECTED_MEASURE_INDEX, selectedIndex);
		}
	}

	/**
	 * Returns the index of the first measure row whose radio is checked, or -1 when the panel is
	 * empty or no row is checked.
	 */
	private int getSelectedRadioIndex() {
		for (int i=0; i<measurePanel.getChildCount(); i++) {
			View measurePanelView = measurePanel.getChildAt(i);
			ScaledRadioButton measureRadio = measurePanelView.
					findViewById(R.id.radio);
			if (measureRadio.isChecked()) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Three cases: a product was selected (new entry, or a replacement product for an edited one);
	 * no product but an edit entry, where the entry's product is looked up; or neither, where
	 * nothing is shown.
	 */
	private void loadSelectedProduct() {
		boolean editProduct = false;
		editEntry = containerFragment.getEditEntry();
		FoodProduct product = containerFragment.getSelectedProduct();
		if (product == null && editEntry == null) {
			// Nothing to load
			return;
		}
		String displayName = containerFragment.getSelectedDisplayName();

		// Only look up the edit entry's product if the food DB didn't change
		FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(getContext());
		FoodDatabase foodDb = state.getFoodDb();
		// The entry's product code is only resolved against the current food database when the
		// entry was saved with that same database id; otherwise product stays null and the entry's
		// stored measure is shown instead.
		if (product == null) {
			if (editEntry.getExtraObject().getFoodDbId().equals(foodDb.getId())) {
				// Food DB didn't change
				product = foodDb.getProduct(editEntry.getProductCode());
			}
			displayName = editEntry.getProductName();
			editProduct = true;
		}

		productNameView.setText(displayName);
		productNameView.invalidate();

		// A null product here means the edited entry's product could not be resolved; a product
		// equal to loadedProduct keeps its rows and selection untouched.
		if (product == null) {
			loadEditEntryMeasures();
		} else if (!product.equals(loadedProduct)) {
			loadProductMeasures(product, editProduct);
		}
	}

	/**
	 * Shows the edited entry's stored measure as one checked row with no click handling, and puts
	 * the entry's count in the field; loadedProduct is cleared so performOkClick only rescales the
	 * entry's stored values.
	 */
	private void loadEditEntryMeasures() {
		loadedProduct = null;

		String countStr = Integer.toString(editEntry.getMeasureCount());
		measureEdit.getEditText().setText(countStr);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		measurePanel.removeAllViews();
		View measureView = inflater.inflate(
				R.layout.fragment_fooddiary_entry_product_quantity_measure,
				measurePanel, false);
		TextView measureText = measureView.findViewById(R.id.text);

		setMeasureChecked(measureView, true);
		measureText.setText(editEntry.getMeasureName());

		measurePanel.addView(measureView);
	}

	/**
	 * When selectProductMeasure is true the edited entry's count and measure are preselected;
	 * otherwise the field is emptied and the first measure is checked, as for a newly chosen
	 * product.
	 */
	private void loadProductMeasures(FoodProduct product,
			boolean selectProductMeasure) {
		// Skipping when the product is already loaded keeps the user's selection and count from
		// being reset.
		if (product.equals(loadedProduct)) return;
		loadedProduct = product;

		List<FoodMeasure> measures = product.getMeasures();

		int selectIndex = 0;
		if (selectProductMeasure) {
			String countStr = Integer.toString(editEntry.getMeasureCount());
			measureEdit.getEditText().setText(countStr);

			// If the entry's measure is not found, the first measure is
			// selected
			selectIndex = 0;
			for (int i=0; i<measures.size(); i++) {
				FoodMeasure measure = measures.get(i);
				if (measure.getCode() == editEntry.getMeasureCode()) {
					selectIndex = i;
					break;
				}
			}
		} else {
			measureEdit.getEditText().setText("");
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());
		measurePanel.removeAllViews();
		for (int i=0; i<measures.size(); i++) {
			FoodMeasure measure = measures.get(i);
			View measureView = inflater.inflate(
					R.layout.fragment_fooddiary_entry_product_quantity_measure,
					measurePanel, false);
			// Both a tap on the row and the radio becoming checked go through onMeasureChecked,
			// which keeps exactly one row checked because each row is inflated separately and the
			// radios share no group.
			measureView.setOnClickListener(this::onMeasureChecked);
			ScaledRadioButton measureRadio = measureView.
					findViewById(R.id.radio);
			TextView measureText = measureView.findViewById(R.id.text);

			String str = getMeasureRadioText(measure);
			measureText.setText(str);
			boolean checked = (i == selectIndex);
			setMeasureChecked(measureView, checked);

			measureRadio.setOnCheckedChangeListener((view, isChecked) -> {
				if (isChecked) onMeasureChecked(measureView);
			});

			measurePanel.addView(measureView);
		}
	}

	/**
	 * For a measure equal to its unit the description is shown alone; otherwise a localized unit
	 * pattern is appended in brackets, singular when the amount is exactly 1.0 and plural
	 * otherwise, e.g. an amount of 150.0 uses the key ending "__pl" filled with "150".
	 */
	private String getMeasureRadioText(FoodMeasure measure) {
		String str;
		if (measure.isEqualsUnit()) {
			str = measure.getDescription();
		} else {
			String key = "food_measure_" + measure.getUnit().toString().toLowerCase();
			if (measure.getAmount() == 1.0) {
				key += "__sg";
			} else {
				key += "__pl";
			}
			key = I18n.ts(getContext(), key);
			str = measure.getDescription() + " (" +
					String.format(key, formatMeasureAmount(measure.getAmount())) + ")";
		}
		return str;
	}

	/**
	 * Converts the specified amount to a string. Rounds the amount to 1
	 * decimal. If the amount has a trailing zero, it is stripped
	 * (e.g. convert 12.0 to "12").
	 * @param amount the amount
	 * @return the converted amount
	 */
	private String formatMeasureAmount(double amount) {
		// Rounds to tenths via an int: 12.04 gives 120, which ends in 0, so "0" yields "12"; 2.46
		// gives 25, so "0.0" yields "2.5". DecimalFormat uses the default locale, so the separator
		// may be a comma.
		int amountInt = (int)Math.round(amount * 10.0);
		DecimalFormat format;
		if (amountInt % 10 == 0) {
			format = new DecimalFormat("0");
		} else {
			format = new DecimalFormat("0.0");
		}
		return format.format(amountInt / 10.0);
	}

	/**
	 * Checks the given row and unchecks every other one; calling setChecked(true) on a radio that
	 * is already checked does not notify its listener again, so this does not loop.
	 */
	private void onMeasureChecked(View view) {
		for (int i=0; i<measurePanel.getChildCount(); i++) {
			View measureView = measurePanel.getChildAt(i);
			boolean checked = (measureView == view);
			setMeasureChecked(measureView, checked);
		}
	}

	/**
	 * The checked row's text gets the project colour "food_diary_measure_checked" and every other
	 * row grey, so the colour always matches the radio state.
	 */
	private void setMeasureChecked(View measureView, boolean checked) {
		Context context = getContext();
		Resources res = getResources();
		int checkedColor = ProjectViewUtils.getProjectColor(context,
				"food_diary_measure_checked");
		int uncheckedColor = res.getColor(R.color.text_grey);
		ScaledRadioButton radio = measureView.findViewById(R.id.radio);
		radio.setChecked(checked);
		TextView text = measureView.findViewById(R.id.text);
		if (checked) {
			text.setTextColor(checkedColor);
		} else {
			text.setTextColor(uncheckedColor);
		}
		text.invalidate();
	}

	private void onBackClick() {
		InputMethodManager mgr = (InputMethodManager)getContext().
				getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before leaving, then pops the main fragment's child back stack up to
		// and including the entry named FoodDiaryHomeFragment.FRAGMENT_BACK_NAME, removing this
		// page and all above it. Each successful save also ends here.
		mgr.hideSoftInputFromWindow(measureEdit.getWindowToken(), 0);
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		mainFragment.getChildFragmentManager().
				popBackStack(FoodDiaryHomeFragment.FRAGMENT_BACK_NAME,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private void onProductNameClick() {
		// The product name and the edit button both lead to the same page switch through
		// postClickHandler with a 0 argument.
		postClickHandler(this::performEditProductClick, 0);
	}

	private void onEditProductClick() {
		// Don't use a delay
		postClickHandler(this::performEditProductClick, 0);
	}

	private void performEditProductClick() {
		InputMethodManager mgr = (InputMethodManager)getContext().
				getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard opened in onWizardPageOpen before switching to the product name page.
		mgr.hideSoftInputFromWindow(measureEdit.getEditText().getWindowToken(),
				0);
		openWizardPage(R.id.frame_food_product_name);
	}

	private void onOkClick() {
		postClickHandler(this::performOkClick);
	}

	/**
	 * Ignores the click while a save is running, so repeated taps cannot store an entry twice.
	 */
	private void performOkClick() {
		if (saveJob != null) return;

		clearErrors();
		String countStr = measureEdit.getEditText().getText().toString();
		int count;
		// The empty check runs on the untrimmed text, so input of only spaces is not empty, trims
		// to "", fails to parse and is shown as invalid; "abc", "0" and "-2" are rejected the same
		// way.
		if (countStr.isEmpty()) {
			// Default count if left empty
			count = DEFAULT_QUANTITY;
		} else {
			try {
				count = Integer.parseInt(countStr.trim());
			} catch (NumberFormatException ex) {
				showInvalidCount();
				return;
			}
			if (count <= 0) {
				showInvalidCount();
				return;
			}
		}

		FoodMeasure measure = null;
		// A measure is only taken from the rows when a product's measures are loaded; with the
		// single row from loadEditEntryMeasures, measure stays null.
		if (loadedProduct != null) {
			int selectedIndex = getSelectedRadioIndex();
			measure = loadedProduct.getMeasures().get(selectedIndex);
		}
		if (editEntry == null) {
			postSaveNewProduct(loadedProduct,
					containerFragment.getSelectedDisplayName(), count, measure);
		} else {
			// Changes go into a new FoodDiaryEntry filled by copyFrom rather than into editEntry;
			// the display name falls back to the stored product name when no new product was
			// picked.
			FoodDiaryEntry entry = new FoodDiaryEntry();
			entry.copyFrom(editEntry);
			String displayName = containerFragment.getSelectedDisplayName();
			if (displayName == null) {
				displayName = editEntry.getProductName();
			}
			if (loadedProduct != null) {
				updateEntryData(entry, loadedProduct, displayName, count,
						measure);
			} else {
				updateEntryDataCount(entry, count);
			}
			postSaveEditProduct(entry);
		}
	}

	/**
	 * Example: count 2 of a measure with amount 150, for a product with 52 kcal and 14 g
	 * carbohydrate per 100: eaten is 300, kcal 52*300/100 = 156, carbohydrate 42. It also stamps
	 * the current food database id and version and the created time.
	 */
	private void updateEntryData(FoodDiaryEntry entry, FoodProduct product,
			String displayName, int count, FoodMeasure measure) {
		// Note this method doesn't set the entry's time and order

		DateTime now = new DateTime();

		int foodMeasureCount = count;
		double foodMeasureUnitCount = count * measure.getAmount();
		double foodEaten = count * measure.getAmount();
		double foodKcal = (product.getKilocalories() * foodEaten) / product.getAmount();
		double foodCarbos = (product.getCarbohydrates() * foodEaten) / product.getAmount();

		entry.setProductCode(product.getCode());
		entry.setProductName(displayName);
		entry.setMeasureCode(measure.getCode());
		entry.setMeasureName(measure.getDescription());
		entry.setMeasureCount(foodMeasureCount);
		entry.setMeasureUnit(measure.getUnit().toString());
		entry.setMeasureUnitCount(foodMeasureUnitCount);
		entry.setKilocalories(foodKcal);
		entry.setCarbohydrates(foodCarbos);
		FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(
				getContext());
		FoodDatabase foodDb = state.getFoodDb();
		entry.getExtraObject().setFoodDbId(foodDb.getId());
		entry.setFoodDbVersion(foodDb.getVersion());
		entry.setCreatedTime(now.getMillis());
		entry.setCreatedTimeZone(now.getZone().getID());
	}

	private void updateEntryDataCount(FoodDiaryEntry entry, int count) {
		// Note this method doesn't set the entry's time and order
		DateTime now = new DateTime();
		// Scales the stored values by the ratio of new to old count: old count 2, new count 3
		// gives factor 1.5, so 156 kcal becomes 234 and a unit count of 300 becomes 450.
		double factor = (double)count / entry.getMeasureCount();
		entry.setMeasureCount(count);
		entry.setMeasureUnitCount(entry.getMeasureUnitCount() * factor);
		entry.setKilocalories(entry.getKilocalories() * factor);
		entry.setCarbohydrates(entry.getCarbohydrates() * factor);
		entry.setCreatedTime(now.getMillis());
		entry.setCreatedTimeZone(now.getZone().getID());
	}

	private void postSaveNewProduct(FoodProduct product, String displayName,
			int count, FoodMeasure measure) {
		// An entry dated from 29 days before today up to today goes to the local database;
		// anything older or in the future goes to the server. With today as the 30th, the 1st is
		// local and the month before is remote.
		LocalDate currentDate = new LocalDate();
		LocalDate historyDate = currentDate.minusDays(29);
		LocalDate entryDate = time.toLocalDate();
		if (entryDate.isBefore(historyDate) || entryDate.isAfter(currentDate)) {
			// If the entry will not be in the local food diary history,
			// save it to the R2D2 server instead
			postSaveNewProductRemote(product, displayName, count, measure);
		} else {
			postSaveNewProductLocal(product, displayName, count, measure);
		}
	}

	private void postSaveNewProductLocal(FoodProduct product,
			String displayName, int count, FoodMeasure measure) {
		FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(
				getContext());
		// Order places the new entry after those already in the cached meal for this meal type and
		// time: 1 for no meal, 4 when the meal holds three entries. It is computed before the job
		// runs.
		FoodDiaryMeal meal = state.getMeal(mealType, time);
		int order = 1;
		if (meal != null) order += meal.getEntries().size();
		SaveNewProductLocalJob job = new SaveNewProductLocalJob(product,
				displayName, count, measure, order);
		saveJob = job;
		postDatabaseJob(job, new SaveNewProductLocalListener());
	}

	private void runSaveNewProductLocal(SaveNewProductLocalJob job,
			DatabaseConnection conn) throws DatabaseException {
		// Runs inside the database job; it reads the fragment's time, meal type and project fields
		// at run time rather than copies held by the job.
		FoodDiaryEntry entry = new FoodDiaryEntry(user, time);
		entry.setMealType(mealType.toString());
		entry.setOrder(job.order);
		updateEntryData(entry, job.product, job.displayName, job.count,
				job.measure);
		Database dbLoader = DatabaseLoader.initSampleDatabase(conn,
				project);
		dbLoader.insert("food_diary", entry);
		// Kept on the job so the success callback can add the stored entry to the food diary
		// state.
		job.entry = entry;
	}

	private void onSaveNewProductLocalCompleted(
			SaveNewProductLocalJob job) {
		// A callback for a job that is no longer saveJob, such as one cancelled when the page
		// closed, is dropped.
		if (job != saveJob) return;
		saveJob = null;

		Context context = getContext();
		FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(context);
		// Only the local path adds to FoodDiaryState; the broadcast then tells listeners of
		// ACTION_FOOD_DIARY_CHANGED that the diary changed.
		state.addEntry(job.entry);
		LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(
				context);
		Intent intent = new Intent(FoodDiaryFragment.ACTION_FOOD_DIARY_CHANGED);
		broadcastMgr.sendBroadcast(intent);

		onBackClick();
	}

	private void postSaveNewProductRemote(FoodProduct product,
			String displayName, int count, FoodMeasure measure) {
		SaveNewProductRemoteJob job = new SaveNewProductRemoteJob(product,
				displayName, count, measure);
		saveJob = job;
		postR2D2ClientJob(job, new SaveNewProductRemoteListener());
	}

	private void runSaveNewProductRemote(SaveNewProductRemoteJob job,
			R2D2Client r2d2Client) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		FoodDiaryEntryTable table = new FoodDiaryEntryTable();
		// Finds the server records for this user with the same local time, formatted to
		// milliseconds, and the same meal type, so the new entry is ordered after them; with three
		// matches the order is 4.
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("localTime",
						time.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.Equal("mealType",
						mealType.toString()));
		DatabaseSort sort = new DatabaseSort("order", true);
		List<?> entries = r2d2Client.getRecords(project,
				table.getName(), user, criteria, new DatabaseSort[] { sort }, 0,
				table.getDataClass(), false);
		int order;
		if (entries.isEmpty()) {
			order = 1;
		} else {
			order = 1 + entries.size();
		}
		FoodDiaryEntry entry = new FoodDiaryEntry(user, time);
		entry.setMealType(mealType.toString());
		entry.setOrder(order);
		updateEntryData(entry, job.product, job.displayName, job.count,
				job.measure);
		r2d2Client.writeRecord(project, table.getName(), user, entry, false);
	}

	private void onSaveNewProductRemoteCompleted(
			SaveNewProductRemoteJob job) {
		if (job != saveJob) return;
		saveJob = null;

		// The remote path leaves FoodDiaryState unchanged, since the entry lies outside the local
		// history window, and only broadcasts the change.
		Context context = getContext();
		LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(
				context);
		Intent intent = new Intent(FoodDiaryFragment.ACTION_FOOD_DIARY_CHANGED);
		broadcastMgr.sendBroadcast(intent);

		onBackClick();
	}

	private void postSaveEditProduct(FoodDiaryEntry entry) {
		LocalDate currentDate = new LocalDate();
		LocalDate historyDate = currentDate.minusDays(29);
		// Uses the edited entry's own date for the same 29-day window as postSaveNewProduct.
		LocalDate entryDate = entry.toLocalDateTime().toLocalDate();
		if (entryDate.isBefore(historyDate) || entryDate.isAfter(currentDate)) {
			// If the entry will not be in the local food diary history,
			// save it to the R2D2 server instead
			postSaveEditProductRemote(entry);
		} else {
			postSaveEditProductLocal(entry);
		}
	}

	private void postSaveEditProductLocal(FoodDiaryEntry entry) {
		SaveEditProductLocalJob job = new SaveEditProductLocalJob(entry);
		saveJob = job;
		postDatabaseJob(job, new SaveEditProductLocalListener());
	}

	private void runSaveEditProductLocal(SaveEditProductLocalJob job,
			DatabaseConnection conn) throws DatabaseException {
		Database dbLoader = DatabaseLoader.initSampleDatabase(conn,
				project);
		// Updates the existing "food_diary" record with the changed copy built in performOkClick.
		dbLoader.update("food_diary", job.entry);
	}

	private void onSaveEditProductLocalCompleted(
			SaveEditProductLocalJob job) {
		if (job != saveJob) return;

		saveJob = null;
		FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(
				getContext());
		// Replaces the entry in the local diary state so the diary shows the new values without
		// reloading.
		state.updateEntry(job.entry);
		LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(
				getContext());
		Intent intent = new Intent(FoodDiaryFragment.ACTION_FOOD_DIARY_CHANGED);
		broadcastMgr.sendBroadcast(intent);
		onBackClick();
	}

	private void postSaveEditProductRemote(FoodDiaryEntry entry) {
		SaveEditProductRemoteJob job = new SaveEditProductRemoteJob(entry);
		saveJob = job;
		postR2D2ClientJob(job, new SaveEditProductRemoteListener());
	}

	private void runSaveEditProductRemote(SaveEditProductRemoteJob job,
			R2D2Client r2d2Client) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		// Updates the record in the server's "food_diary" table; no order or state change is
		// needed for an edit.
		r2d2Client.updateRecord(project, "food_diary", job.entry, false);
	}

	private void onSaveEditProductRemoteCompleted(
			SaveEditProductRemoteJob job) {
		if (job != saveJob) return;
		saveJob = null;
		LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(
				getContext());
		Intent intent = new Intent(FoodDiaryFragment.ACTION_FOOD_DIARY_CHANGED);
		broadcastMgr.sendBroadcast(intent);
		onBackClick();
	}

	private void clearErrors() {
		// Restores the normal input background; showInvalidCount sets the error background, so
		// each OK attempt starts without a stale error.
		ViewCompat.setBackground(measureEdit,
				scaleUtils.getScaledDrawable(R.raw.bg_icon_text_input));
		measureEdit.invalidate();
	}

	private void showInvalidCount() {
		ViewCompat.setBackground(measureEdit,
				scaleUtils.getScaledDrawable(R.raw.bg_icon_text_input_error));
		measureEdit.invalidate();
	}

	private void showUnexpectedError() {
		MainActivity activity = (MainActivity)getActivity();
		String msg = I18n.t(activity, "unexpected_error");
		ToastManager.showToast(activity, msg, ToastManager.LENGTH_SHORT);
	}

	private void showNetworkError() {
		MainActivity activity = (MainActivity)getActivity();
		String msg = I18n.t(activity, "network_error");
		ToastManager.showToast(activity, msg, ToastManager.LENGTH_SHORT);
	}

	/**
	 * Shared failure handling for remote saves: every callback first checks that the job is still
	 * saveJob, then clears it; IOException shows the network error and the other exceptions the
	 * unexpected error.
	 */
	private abstract class SaveProductRemoteListener
			implements R2D2ClientJobListener<Object> {
		@Override
		public void onCancelled(R2D2ClientJob<Object> job) {
			if (job != saveJob) return;
			saveJob = null;
		}

		@Override
		public void onR2D2ClientException(R2D2ClientJob<Object> job,
				R2D2ClientException ex) {
			if (job != saveJob) return;
			saveJob = null;
			showUnexpectedError();
		}

		@Override
		public void onHttpClientException(R2D2ClientJob<Object> job,
				HttpClientException ex) {
			if (job != saveJob) return;
			saveJob = null;
			showUnexpectedError();
		}

		@Override
		public void onParseException(R2D2ClientJob<Object> job,
				ParseException ex) {
			if (job != saveJob) return;
			saveJob = null;
			showUnexpectedError();
		}

		@Override
		public void onIOException(R2D2ClientJob<Object> job, IOException ex) {
			if (job != saveJob) return;
			saveJob = null;
			showNetworkError();
		}
	}

	/**
	 * Shared failure handling for local saves; here an IOException counts as an unexpected error
	 * rather than a network error.
	 */
	private abstract class SaveProductLocalListener
			implements DatabaseJobListener<Object> {
		@Override
		public void onCancelled(DatabaseJob<Object> job) {
			if (job != saveJob) return;
			saveJob = null;
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException ex) {
			if (job != saveJob) return;
			saveJob = null;
			showUnexpectedError();
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException ex) {
			if (job != saveJob) return;
			saveJob = null;
			showUnexpectedError();
		}
	}

	/**
	 * Holds the inputs for a new local entry as captured when OK was pressed, plus the stored
	 * entry once the job has run.
	 */
	private class SaveNewProductLocalJob extends DatabaseJob<Object> {
		private FoodDiaryEntry entry;
		private FoodProduct product;
		private String displayName;
		private int count;
		private FoodMeasure measure;
		private int order;

		public SaveNewProductLocalJob(FoodProduct product, String displayName,
				int count, FoodMeasure measure, int order) {
			super(project, user);
			this.product = product;
			this.displayName = displayName;
			this.count = count;
			this.measure = measure;
			this.order = order;
		}

		/**
		 * The project and user passed in are not read; runSaveNewProductLocal uses the fragment's
		 * fields instead.
		 */
		@Override
		protected Object runDatabaseJob(DatabaseConnection conn,
				String project, String user) throws DatabaseException {
			runSaveNewProductLocal(this, conn);
			return null;
		}
	}

	private class SaveNewProductLocalListener
			extends SaveProductLocalListener {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onSaveNewProductLocalCompleted((SaveNewProductLocalJob)job);
		}
	}

	/**
	 * Holds the inputs for a new remote entry; the order is worked out on the server side of the
	 * job, not here.
	 */
	private class SaveNewProductRemoteJob extends R2D2ClientJob<Object> {
		private FoodProduct product;
		private String displayName;
		private int count;
		private FoodMeasure measure;

		public SaveNewProductRemoteJob(FoodProduct product, String displayName,
				int count, FoodMeasure measure) {
			super(r2d2BaseUrl, user, token);
			this.product = product;
			this.displayName = displayName;
			this.count = count;
			this.measure = measure;
		}

		/**
		 * Returns null; success is reported only through the listener's onSuccess.
		 */
		@Override
		protected Object runR2D2ClientJob(R2D2Client r2d2Client,
				String serviceType) throws R2D2ClientException,
				HttpClientException, ParseException, IOException {
			runSaveNewProductRemote(this, r2d2Client);
			return null;
		}
	}

	private class SaveNewProductRemoteListener
			extends SaveProductRemoteListener {
		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			onSaveNewProductRemoteCompleted((SaveNewProductRemoteJob)job);
		}
	}

	/**
	 * Wraps the already updated entry copy for a local update.
	 */
	private class SaveEditProductLocalJob extends DatabaseJob<Object> {
		private FoodDiaryEntry entry;

		public SaveEditProductLocalJob(FoodDiaryEntry entry) {
			super(project, user);
			this.entry = entry;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn,
				String project, String user) throws DatabaseException {
			runSaveEditProductLocal(this, conn);
			return null;
		}
	}

	private class SaveEditProductLocalListener
			extends SaveProductLocalListener {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onSaveEditProductLocalCompleted((SaveEditProductLocalJob)job);
		}
	}

	/**
	 * Wraps the already updated entry copy for a server update, using the base URL, user and token
	 * captured in onCreateView.
	 */
	private class SaveEditProductRemoteJob extends R2D2ClientJob<Object> {
		private FoodDiaryEntry entry;

		public SaveEditProductRemoteJob(FoodDiaryEntry entry) {
			super(r2d2BaseUrl, user, token);
			this.entry = entry;
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client r2d2Client,
				String serviceType) throws R2D2ClientException,
				HttpClientException, ParseException, IOException {
			runSaveEditProductRemote(this, r2d2Client);
			return null;
		}
	}

	private class SaveEditProductRemoteListener
			extends SaveProductRemoteListener {
		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			onSaveEditProductRemoteCompleted((SaveEditProductRemoteJob)job);
		}
	}
}
