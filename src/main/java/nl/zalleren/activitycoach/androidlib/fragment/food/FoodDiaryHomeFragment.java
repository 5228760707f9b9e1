/*
 * Shows one day of the food diary as meal blocks with product, quantity and nutrient columns, plus
 * a total for the chosen nutrient unit, and opens the fragments that add, edit or delete entries.
 * The day's entries come from the shared FoodDiaryState when the date is within the last 30 days,
 * and otherwise from an R2D2 server query run as a background job. Both paths end in showEntries,
 * which rebuilds the meal panel only if the result is still for currentDate. Local broadcasts,
 * registered between onResume and onPause, trigger a reload of entries or a refresh of which
 * nutrient columns are visible.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobAdapter;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntryTable;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryPreferencesData;
import nl.zalleren.r2d2.client.model.fooddiary.MealType;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Fragment holding the diary day view, its selected date and the credentials copied from AppState
 * for remote loads.
 */
public class FoodDiaryHomeFragment extends ActivityCoachFragment {
	/**
	 * Width of the quantity column in scaled units, converted to pixels into columnQuantityWidth
	 * in onCreateView.
	 */
	private static final int COLUMN_QUANTITY_WIDTH = 86;
	/**
	 * Width in scaled units of the space given to the nutrient column, added to the quantity
	 * column when nutrients are hidden.
	 */
	private static final int ENTRY_EDIT_WIDTH = 32;
	public static final String FRAGMENT_BACK_NAME =
			FoodDiaryHomeFragment.class.getSimpleName();
	/**
	 * Bundle key for currentDate, saved and parsed in the "yyyy-MM-dd" format.
	 */
	private static final String STATE_KEY_DATE =
			FoodDiaryHomeFragment.class.getName() + "_date";
	/**
	 * Required argument holding the id of the container where the calendar picker is added;
	 * onCreateView throws if it is missing.
	 */
	public static final String ARG_DIALOG_CONTAINER_ID =
			FoodDiaryHomeFragment.class.getName() + "_dialogContainerId";

	/**
	 * Non-null only while registered; onPause uses this to know whether to unregister.
	 */
	private BroadcastReceiver broadcastReceiver = null;
	private TextView dateView;
	private View listTotalBar;
	private TextView listTotalUnitView;
	private TextView listTotalNumberView;
	private TextView changeNutrientUnitLabel;
	private TextView quantityColumnHeader;
	private View nutrientColumnSeparator;
	private TextView nutrientColumnHeader;
	private LinearLayout mealPanel;
	private FoodDiaryEditEntryMenu editMenu;
	private LocalDate currentDate;
	private int columnQuantityWidth;
	private int entryEditWidth;
	/**
	 * Reused buffer for getLocationInWindow results when positioning the item menu.
	 */
	private final int[] openItemMenuLocation = new int[2];
	private int dialogContainerId;
	/**
	 * Project, user, token and base URL are copied once in onCreateView and used by the database
	 * and remote-load jobs.
	 */
	private String project;
	private String user;
	private String token;
	private String r2d2BaseUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When the project main fragment is not visible, the inflated view is returned with every
		// field left unset, and onResume returns early under the same check.
		View view = inflater.inflate(R.layout.fragment_fooddiary_home,
				container, false);
		Context context = getContext();
		if (!ScreenManager.isProjectMainFragmentVisible(context))
			return view;

		Bundle arguments = getArguments();
		if (arguments == null || !arguments.containsKey(ARG_DIALOG_CONTAINER_ID)) {
			throw new RuntimeException("Required argument " +
					ARG_DIALOG_CONTAINER_ID + " not found");
		}
		AppState appState = AppState.getInstance();
		dialogContainerId = arguments.getInt(ARG_DIALOG_CONTAINER_ID);
		project = appState.getProject().getCode();
		user = appState.getUserid();
		token = appState.getToken();
		r2d2BaseUrl = MobileAppConfig.getInstance().getR2D2BaseUrl();

		// Pixel widths are fixed here, so updateView only swaps between two precomputed quantity
		// column widths.
		ScaledViewUtils utils = new ScaledViewUtils(context);
		columnQuantityWidth = Math.round(utils.sizeScaledToPx(
				COLUMN_QUANTITY_WIDTH));
		entryEditWidth = Math.round(utils.sizeScaledToPx(ENTRY_EDIT_WIDTH));

		dateView = view.findViewById(R.id.date);
		dateView.setOnClickListener(view1 -> onDateClick());
		View prevDayButton = view.findViewById(R.id.prev_day);
		prevDayButton.setOnClickListener(view1 -> onPrevDayClick());
		View nextDayButton = view.findViewById(R.id.next_day);
		nextDayButton.setOnClickListener(view1 -> onNextDayClick());
		listTotalBar = view.findViewById(R.id.list_total_bar);
		listTotalUnitView = view.findViewById(R.id.list_total_unit);
		listTotalNumberView = view.findViewById(R.id.list_total_number);
		View changeNutrientUnit = view.findViewById(R.id.change_nutrient_unit);
		changeNutrientUnit.setOnClickListener(
				view1 -> onChangeNutrientUnitClick());
		changeNutrientUnitLabel = view.findViewById(R.id.change_nutrient_unit_label);
		TextView productColumnHeader = view.findViewById(R.id.column_product);
		productColumnHeader.setText(I18n.t(context, "food_column_product"));
		quantityColumnHeader = view.findViewById(R.id.column_quantity);
		quantityColumnHeader.setText(I18n.t(context,
				"food_column_quantity"));
		nutrientColumnSeparator = view.findViewById(R.id.column_nutrient_sep);
		nutrientColumnHeader = view.findViewById(R.id.column_nutrient);
		mealPanel = view.findViewById(R.id.meals_panel);
		editMenu = view.findViewById(R.id.edit_menu);

		// A date change from the listener keeps currentDate and only redisplays it and reloads its
		// entries.
		addOnDateChangedListener(date -> loadDate(currentDate, date));

		// Defaults to today; a saved date, in the same format onSaveInstanceState writes,
		// overrides it after recreation.
		currentDate = new LocalDate();
		if (savedInstanceState != null &&
				savedInstanceState.containsKey(STATE_KEY_DATE)) {
			String dateStr = savedInstanceState.getString(STATE_KEY_DATE);
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			currentDate = fmt.parseLocalDate(dateStr);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getContext();
		if (!ScreenManager.isProjectMainFragmentVisible(context))
			return;
		// Nothing is loaded, registered or drawn until the shared diary state reports its data as
		// loaded.
		FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(context);
		if (!state.isDataLoaded())
			return;

		LocalDate now = new LocalDate();
		loadDate(currentDate, now);

		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(getContext());
		// Diary edits reload the day's entries; view property changes only toggle nutrient columns
		// without reloading.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						FoodDiaryFragment.ACTION_FOOD_DIARY_CHANGED)) {
					updateEntries();
				} else if (intent.getAction().equals(
						FoodDiaryFragment.ACTION_FOOD_DIARY_VIEW_PROPERTIES_CHANGED)) {
					updateView();
				}
			}
		};
		IntentFilter filters = new IntentFilter();
		filters.addAction(FoodDiaryFragment.ACTION_FOOD_DIARY_CHANGED);
		filters.addAction(FoodDiaryFragment.ACTION_FOOD_DIARY_VIEW_PROPERTIES_CHANGED);
		broadcastManager.registerReceiver(broadcastReceiver, filters);
		updateEntries();
		updateView();
	}

	@Override
	public void onPause() {
		// The check is needed because onResume can return before creating the receiver.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
					broadcastReceiver);
			broadcastReceiver = null;
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (currentDate != null) {
			outState.putString(STATE_KEY_DATE,
					currentDate.toString("yyyy-MM-dd"));
		}
	}

	private void onPrevDayClick() {
		// Moving a day goes through loadDate, which chooses local or remote loading for the new
		// date.
		loadDate(currentDate.minusDays(1), new LocalDate());
	}

	private void onNextDayClick() {
		loadDate(currentDate.plusDays(1), new LocalDate());
	}

	private void onDateClick() {
		if (currentDate == null)
			return;

		// The calendar is added to the dialog container of the main fragment's child manager, with
		// an unnamed back stack entry, so back closes it.
		FragmentManager childFm = ((MainActivity)getActivity()).getMainFragment().getChildFragmentManager();
		FragmentTransaction transaction = childFm.beginTransaction();
		Fragment fragment = new FoodDiaryCalendarFragment();
		Bundle fragmentArgs = new Bundle();
		fragmentArgs.putString("selectedDate",
				currentDate.toString("yyyy-MM-dd"));
		fragment.setArguments(fragmentArgs);
		transaction.add(dialogContainerId, fragment, null);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void onChangeNutrientUnitClick() {
		MainActivity activity = (MainActivity)getActivity();
		postDatabaseJob(new FoodDiaryUtils.ChangeNutrientJob(
				activity, project, user),
				new FoodDiaryUtils.ChangeNutrientJobListener(activity));
	}

	/**
	 * Sets the column header to the current nutrient unit and the toggle button to the next unit
	 * in NUTRIENTS, cycling round. With three units and the current one at index 2, the button
	 * shows index 0. If the unit is not in the list, indexOf gives -1 and the button shows the
	 * first unit.
	 */
	private void updateNutrientUnit() {
		Context context = getContext();
		FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(context);
		String nutrientUnit = state.getPreferences().getDataObject().
				getNutrientUnit();
		List<String> nutrients = FoodDiaryPreferencesData.NUTRIENTS;
		// the button shows the unit that a click switches to
		int chgNutrientIdx = nutrients.indexOf(nutrientUnit);
		String chgNutrientUnit = nutrients.get(
				(chgNutrientIdx + 1) % nutrients.size());

		String chgNutrientLabel = I18n.t(context,
				"food_nutrient_unit_" + chgNutrientUnit + "__button");
		changeNutrientUnitLabel.setText(chgNutrientLabel);
		changeNutrientUnitLabel.invalidate();
		String nutrientLabel = I18n.t(context,
				"food_nutrient_unit_" + nutrientUnit + "__column");
		nutrientColumnHeader.setText(nutrientLabel);
		nutrientColumnHeader.invalidate();
	}

	/**
	 * Makes the first argument the current date, shows it formatted as weekday, day, month and
	 * year, and reloads its entries.
	 */
	public void loadDate(LocalDate prevDate, LocalDate toDate) {
		currentDate = prevDate;

		Context context = getContext();
		String dateStr = new I18nDateFormatter(context, "EEE, d MMM yyyy").
				format(currentDate);
		dateView.setText(dateStr);
		dateView.invalidate();

		updateEntries();
	}

	/**
	 * Returns quietly while no date is set; otherwise refreshes the unit labels and then picks the
	 * entry source by date.
	 */
	private void updateEntries() {
		if (currentDate == null)
			return;
		updateNutrientUnit();

		// only the last 30 days are available locally
		LocalDate now = new LocalDate();
		// Dates from 29 days ago up to today, 30 days in all, are read locally. A date 30 days ago
		// or any future date goes to the server.
		LocalDate dateLoadRemote = now.minusDays(29);
		if (currentDate.isBefore(dateLoadRemote) ||
				currentDate.isAfter(now)) {
			loadRemoteEntries();
		} else {
			loadLocalEntries();
		}
	}

	private void loadRemoteEntries() {
		// The job captures currentDate when it is built, so its result is tagged with the date
		// that was asked for.
		LoadRemoteDataJob job = new LoadRemoteDataJob();
		LoadRemoteDataListener listener = new LoadRemoteDataListener();
		postR2D2ClientJob(job, listener);
	}

	private void loadLocalEntries() {
		Context context = getContext();
		FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(context);
		FoodDiaryDate dateEntries = state.getDateEntries(currentDate);
		showEntries(currentDate, dateEntries);
	}

	/**
	 * Runs inside the background job: requests this user's food diary records from the job's date
	 * up to the next day and collects them into a FoodDiaryDate. With no records, job.dateEntries
	 * stays null, which showEntries draws as empty blocks for every meal type.
	 */
	private void runLoadRemoteData(R2D2Client client, LoadRemoteDataJob job)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		FoodDiaryEntryTable table = new FoodDiaryEntryTable();
		List<FoodDiaryEntry> dateEntries = client.getRecords(project,
				table.getName(), user, job.date, job.date.plusDays(1),
				table.getDataClass(), false);
		if (dateEntries.isEmpty())
			return;

		job.dateEntries = new FoodDiaryDate(job.date);
		for (FoodDiaryEntry entry : dateEntries) {
			job.dateEntries.addEntry(entry);
		}
	}

	private void onLoadRemoteData(LoadRemoteDataJob job) {
		showEntries(job.date, job.dateEntries);
	}

	/**
	 * Drops results for any date other than currentDate, so a slow remote load cannot overwrite a
	 * day the user has since moved away from.
	 */
	private void showEntries(LocalDate date, FoodDiaryDate dateEntries) {
		if (!date.isEqual(currentDate))
			return;

		Context context = getContext();
		FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(context);
		String nutrientUnit = state.getPreferences().getDataObject().
				getNutrientUnit();
		String nutrientTotalStr = I18n.t(context, "food_nutrient_" + nutrientUnit +
				"_total") + ":";
		listTotalUnitView.setText(nutrientTotalStr);
		listTotalUnitView.invalidate();

		// The total is summed from the entries of each meal in the preferred nutrient unit, while
		// the blocks are rebuilt in the same pass.
		double nutrientTotal = 0.0;

		List<MealBlock> mealBlocks = getMealBlocks(dateEntries);
		mealPanel.removeAllViews();
		for (int i = 0; i < mealBlocks.size(); i++) {
			MealBlock mealBlock = mealBlocks.get(i);
			if (mealBlock.meal != null) {
				for (FoodDiaryEntry entry : mealBlock.meal.getEntries()) {
					nutrientTotal += FoodDiaryUtils.getPreferredNutrientValue(
							context, entry);
				}
			}

			// Only the final block is told it is last, so its shadow is hidden.
			addMealBlock(mealBlock, (i == mealBlocks.size() - 1));
		}

		listTotalNumberView.setText(FoodDiaryUtils.formatNutrientValue(
				nutrientTotal));
		listTotalNumberView.invalidate();
	}

	/**
	 * Keeps the existing meals in the order FoodDiaryDate returns them, then inserts one empty
	 * block for each meal type that has no meal, so every type appears exactly once or more.
	 */
	private List<MealBlock> getMealBlocks(FoodDiaryDate dateEntries) {
		List<MealBlock> mealBlocks = new ArrayList<>();
		Set<MealType> existingMealTypes = new HashSet<>();
		if (dateEntries != null) {
			for (FoodDiaryMeal meal : dateEntries.getMeals()) {
				mealBlocks.add(new MealBlock(meal));
				existingMealTypes.add(meal.getMealType());
			}
		}

		// add an empty block for each meal type without a meal
		for (MealType mealType : MealType.values()) {
			if (existingMealTypes.contains(mealType))
				continue;
			int mealBlockIdx = getMealBlockInsertIndex(mealType, mealBlocks);
			mealBlocks.add(mealBlockIdx, new MealBlock(mealType));
		}
		return mealBlocks;
	}

	/**
	 * Returns the position before the first block whose type comes later in MealType order,
	 * skipping blocks that hold real snack or drink meals. With blocks of ordinals 0 and 2, a
	 * missing ordinal 1 goes to index 1. An empty snack or drink block always goes at the end.
	 */
	private int getMealBlockInsertIndex(MealType addedMealType,
			List<MealBlock> mealBlocks) {
		if (addedMealType == MealType.SNACK_DRINK)
			return mealBlocks.size();
		for (int i = 0; i < mealBlocks.size(); i++) {
			MealBlock mealBlock = mealBlocks.get(i);
			// existing snack/drink meals don't determine the position
			if (mealBlock.mealType == MealType.SNACK_DRINK &&
					mealBlock.meal != null)
				continue;
			if (addedMealType.ordinal() < mealBlock.mealType.ordinal())
				return i;
		}
		return mealBlocks.size();
	}

	/**
	 * Inflates one meal block. A real meal shows its time and one row per entry. An empty block
	 * hides the time divider and edit button and shows a single blank row.
	 */
	private void addMealBlock(final MealBlock mealBlock, boolean lastMeal) {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View mealBlockView = inflater.inflate(
				R.layout.fragment_fooddiary_home_meal, mealPanel, false);
		TextView meal_header_time = mealBlockView.findViewById(
				R.id.meal_header_time);
		TextView meal_header_name = mealBlockView.findViewById(
				R.id.meal_header_name);
		LinearLayout entries_panel = mealBlockView.findViewById(
				R.id.entries_panel);

		// The meal name is translated from "food_" plus the lowercase MealType name.
		meal_header_name.setText(I18n.t(context, "food_" +
				mealBlock.mealType.toString().toLowerCase()));

		View meal_time_divider = mealBlockView.findViewById(
				R.id.meal_time_divider);
		View meal_edit_button = mealBlockView.findViewById(
				R.id.meal_edit);
		View meal_add_button = mealBlockView.findViewById(
				R.id.meal_add);
		View meal_block_shadow = mealBlockView.findViewById(
				R.id.meal_block_shadow);
		if (lastMeal)
			meal_block_shadow.setVisibility(View.GONE);

		if (mealBlock.meal != null) {
			meal_header_time.setText(mealBlock.meal.getTime().toString(
					"HH:mm"));

			for (FoodDiaryEntry entry : mealBlock.meal.getEntries()) {
				addMealEntry(entry, entries_panel);
			}
		} else {
			meal_time_divider.setVisibility(View.GONE);
			meal_edit_button.setVisibility(View.GONE);
			addMealEntry(null, entries_panel);
		}

		// Both listeners are attached to every block; the edit button is hidden on empty blocks,
		// so only real meals can be edited.
		meal_add_button.setOnClickListener(view -> onAddEntryClick(mealBlock));
		meal_edit_button.setOnClickListener(view -> onEditMealClick(mealBlock));

		mealPanel.addView(mealBlockView);
	}

	/**
	 * A null entry gives a blank placeholder row with its edit button hidden. Every row is given
	 * the current nutrient visibility, since updateView only reaches rows that already exist.
	 */
	private void addMealEntry(FoodDiaryEntry entry,
			LinearLayout entriesPanel) {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View mealEntryView = inflater.inflate(
				R.layout.fragment_fooddiary_home_meal_entry, entriesPanel, false);
		if (entry != null) {
			TextView entryProduct = mealEntryView.findViewById(R.id.entry_product);
			TextView entryQuantity =
					mealEntryView.findViewById(R.id.entry_quantity);
			TextView entryNutrient =
					mealEntryView.findViewById(R.id.entry_nutrient);

			entryProduct.setText(entry.getProductName());
			String quantityStr = entry.getMeasureCount() + " " + entry.getMeasureName();
			entryQuantity.setText(quantityStr);
			double entryNutrientValue = FoodDiaryUtils.getPreferredNutrientValue(
					context, entry);
			entryNutrient.setText(FoodDiaryUtils.formatNutrientValue(entryNutrientValue));
		}

		View editItemButton = mealEntryView.findViewById(R.id.entry_edit);
		if (entry != null)
			editItemButton.setOnClickListener(view ->
					onOpenItemMenuClick(entry, editItemButton));
		else
			editItemButton.setVisibility(View.GONE);

		updateEntryView(mealEntryView);
		entriesPanel.addView(mealEntryView);
	}

	private void onAddEntryClick(final MealBlock mealBlock) {
		postClickHandler(() -> performAddEntryClick(mealBlock));
	}

	/**
	 * Adds to the existing meal, at its time, when the block holds a meal that is not a snack or
	 * drink. Otherwise it starts a new meal, passing a null time when the block is empty, so each
	 * snack or drink gets its own meal.
	 */
	private void performAddEntryClick(MealBlock mealBlock) {
		FragmentManager fm = ((MainActivity)getActivity()).getMainFragment().getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.addToBackStack(FRAGMENT_BACK_NAME);

		FoodDiaryMeal meal = mealBlock.meal;
		LocalTime mealTime = null;
		if (meal != null) {
			mealTime = mealBlock.meal.getTime().toLocalTime();

			if (mealBlock.mealType != MealType.SNACK_DRINK) {
				Fragment fragment = FoodDiaryEntryFragment.forAddToMeal(
						currentDate, mealBlock.mealType, mealTime);
				transaction.add(R.id.main_fragment_container, fragment);
				transaction.commit();
				return;
			}
		}

		Fragment fragment = FoodDiaryEntryFragment.forNewMeal(currentDate,
				mealBlock.mealType, mealTime);
		transaction.add(R.id.main_fragment_container, fragment);
		transaction.commit();
	}

	private void onEditMealClick(final MealBlock mealBlock) {
		postClickHandler(() -> performEditMealClick(mealBlock));
	}

	/**
	 * Only reachable for blocks with a meal, since addMealBlock hides the edit button on empty
	 * ones, so meal is not null here.
	 */
	private void performEditMealClick(MealBlock mealBlock) {
		FragmentManager fm = ((MainActivity)getActivity()).getMainFragment().getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.addToBackStack(FRAGMENT_BACK_NAME);

		LocalTime mealTime = mealBlock.meal.getTime().toLocalTime();
		Fragment fragment = FoodDiaryEntryFragment.forEditMeal(currentDate,
				mealBlock.mealType, mealTime);
		transaction.add(R.id.main_fragment_container, fragment);
		transaction.commit();
	}

	/**
	 * Rebuilds the menu with edit and delete actions for this entry each time, then opens it at
	 * the clicked button's vertical centre relative to the menu's top. With the menu at y 100 and
	 * a 40-pixel button at y 400, the offset is 400 - 100 + 20 = 320.
	 */
	private void onOpenItemMenuClick(FoodDiaryEntry entry, View view) {
		Context context = getContext();
		Resources res = getResources();

		editMenu.clearItems();
		editMenu.addItem(I18n.t(context, "edit"), ResourcesCompat.getDrawable(res,
				R.drawable.icon_food_item_menu_edit, null),
				() -> onEditItemClick(entry));
		editMenu.addItem(I18n.t(context, "delete"), ResourcesCompat.getDrawable(res,
				R.drawable.icon_food_item_menu_delete, null),
				() -> onDeleteItemClick(entry));

		// open the menu centred on the clicked button
		editMenu.getLocationInWindow(openItemMenuLocation);
		int editMenuY = openItemMenuLocation[1];
		view.getLocationInWindow(openItemMenuLocation);
		int willCenterY = openItemMenuLocation[1];
		int scrollPosY = willCenterY - editMenuY + view.getHeight() / 2;
		editMenu.openMenu(scrollPosY);
	}

	private void onEditItemClick(final FoodDiaryEntry entry) {
		postClickHandler(() -> performEditItemClick(entry));
	}

	/**
	 * The menu is closed right away so it does not stay over the entry editor that is added next.
	 */
	private void performEditItemClick(FoodDiaryEntry entry) {
		editMenu.closeMenuImmediate();

		FragmentManager fm = ((MainActivity)getActivity()).getMainFragment().getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.addToBackStack(FRAGMENT_BACK_NAME);

		// The entry stores its meal type as a string; valueOf throws IllegalArgumentException if
		// it names no MealType.
		MealType mealType = MealType.valueOf(entry.getMealType());
		Fragment fragment = FoodDiaryEntryFragment.forEditEntry(mealType, entry);
		transaction.add(R.id.main_fragment_container, fragment);
		transaction.commit();
	}

	private void onDeleteItemClick(final FoodDiaryEntry entry) {
		postClickHandler(() -> performDeleteItemClick(entry));
	}

	/**
	 * Deletion is handed to a separate fragment on the back stack, which receives the entry.
	 */
	private void performDeleteItemClick(FoodDiaryEntry entry) {
		editMenu.closeMenuImmediate();

		FragmentManager fm = ((MainActivity)getActivity()).getMainFragment().getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.addToBackStack(FRAGMENT_BACK_NAME);

		FoodDiaryDeleteEntryFragment fragment =
				new FoodDiaryDeleteEntryFragment(entry);
		transaction.add(R.id.main_fragment_container, fragment);

		transaction.commit();
	}

	/**
	 * Hiding nutrients hides the total bar and nutrient header and widens the quantity column by
	 * the edit width. The same visibility is then applied to every row already in the meal panel.
	 */
	private void updateView() {
		FoodDiaryFragment foodDiaryFragment =
				((MainActivity)getActivity()).getMainFragment().findFragmentForClass(FoodDiaryFragment.class);

		ViewGroup.LayoutParams quantityColumnParams =
				quantityColumnHeader.getLayoutParams();
		if (foodDiaryFragment.isNutrientsVisible()) {
			listTotalBar.setVisibility(View.VISIBLE);
			nutrientColumnSeparator.setVisibility(View.VISIBLE);
			nutrientColumnHeader.setVisibility(View.VISIBLE);
			quantityColumnParams.width = columnQuantityWidth;
		} else {
			listTotalBar.setVisibility(View.GONE);
			nutrientColumnSeparator.setVisibility(View.GONE);
			nutrientColumnHeader.setVisibility(View.GONE);
			quantityColumnParams.width = columnQuantityWidth + entryEditWidth;
		}
		quantityColumnHeader.requestLayout();

		for (int i=0; i<mealPanel.getChildCount(); i++) {
			View mealPanelView = mealPanel.getChildAt(i);
			updateMealView(mealPanelView, foodDiaryFragment.isNutrientsVisible());
		}
	}

	private void updateMealView(View mealPanelView, boolean nutrientsVisible) {
		LinearLayout mealEntriesPanel =
				mealPanelView.findViewById(R.id.entries_panel);
		for (int i=0; i<mealEntriesPanel.getChildCount(); i++) {
			View childView = mealEntriesPanel.getChildAt(i);
			updateEntryView(childView, nutrientsVisible);
		}
	}

	/**
	 * Reads the current nutrient visibility from the FoodDiaryFragment found through the main
	 * fragment, for rows created after updateView last ran.
	 */
	private void updateEntryView(View entryView) {
		updateEntryView(entryView, ((MainActivity)getActivity()).getMainFragment().findFragmentForClass(
				FoodDiaryFragment.class).isNutrientsVisible());
	}

	private void updateEntryView(View entryView, boolean nutrientsVisible) {
		View nutrientSep = entryView.findViewById(R.id.entry_nutrient_sep);
		View nutrientView = entryView.findViewById(R.id.entry_nutrient);
		if (nutrientsVisible) {
			nutrientSep.setVisibility(View.VISIBLE);
			nutrientView.setVisibility(View.VISIBLE);
		} else {
			nutrientSep.setVisibility(View.GONE);
			nutrientView.setVisibility(View.GONE);
		}
	}

	/**
	 * One block of the meal panel: mealType is always set, and meal is null for a placeholder type
	 * with no entries.
	 */
	private static class MealBlock {
		public MealType mealType;
		public FoodDiaryMeal meal = null;

		public MealBlock(FoodDiaryMeal meal) {
			this.mealType = meal.getMealType();
			this.meal = meal;
		}

		public MealBlock(MealType mealType) {
			this.mealType = mealType;
		}
	}

	/**
	 * Background job that carries its input date and output entries in fields, read back by the
	 * listener; the result value is always null.
	 */
	private class LoadRemoteDataJob extends R2D2ClientJob<Object> {
		private FoodDiaryDate dateEntries = null;
		/**
		 * Initialised from currentDate when the job is built, before currentDate can change again.
		 */
		private LocalDate date = currentDate;

		public LoadRemoteDataJob() {
			super(r2d2BaseUrl, user, token);
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client client,
				String r2d2BaseUrl) throws R2D2ClientException,
				HttpClientException, ParseException, IOException {
			runLoadRemoteData(client, this);
			return null;
		}
	}

	/**
	 * On success, passes the job's loaded entries to showEntries through onLoadRemoteData.
	 */
	private class LoadRemoteDataListener extends R2D2ClientJobAdapter<Object> {
		@Override
		public void onSuccess(R2D2ClientJob<Object> job,
				Object result) {
			onLoadRemoteData((LoadRemoteDataJob)job);
		}
	}
}
