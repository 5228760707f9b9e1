package nl.zalleren.activitycoach.androidlib.fragment.food;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.Map;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.MealType;
import nl.zalleren.r2d2.dao.DatabaseObjectMapper;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Fragment for entering a food diary entry. This fragment only manages the
 * child fragments that handle the behavior. Depending on the edit mode and
 * meal type, it starts with one of these children:
 *
 * - A time is selected (child: {@link FoodDiaryEntryTimeFragment})
 * - A category is selected (child: {@link FoodDiaryEntryCategoryFragment})
 * - A product is selected (child:
 * {@link nl.zalleren.activitycoach.androidlib.fragment.food.FoodDiaryEntryProductFragment}
 * )
 */
public class FoodDiaryEntryFragment extends ActivityCoachFragment {
	/**
	 * The edit mode decides the first child step in onActivityCreated(). For ADD_TO_MEAL the meal
	 * type decides as well.
	 */
	public enum EditMode { NEW_MEAL, ADD_TO_MEAL, EDIT_MEAL, EDIT_ENTRY }

	public static final String ARG_DATE = "date";
	public static final String ARG_MEAL_TYPE = "mealType";
	public static final String ARG_EDIT_MODE = "editMode";
	public static final String ARG_TIME = "time";
	public static final String ARG_EDIT_ENTRY = "editEntry";

	/**
	 * The key is prefixed with the class name so it does not clash with other keys in the saved
	 * state.
	 */
	private static final String STATE_KEY_TIME = FoodDiaryEntryFragment.class
			.getName() + "_time";

	private LocalDate date;
	private MealType mealType;
	private EditMode editMode;
	/**
	 * Stays null when no time was passed or saved, and getDateTime() then returns null.
	 */
	private LocalTime time = null;
	private FoodDiaryEntry editEntry = null;

	/**
	 * Format:
	 * {
	 *   "date" : [date string],
	 *   "mealType" : [MealType name],
	 *   "time" : [time string],
	 *   "editMode" : [EditMode name],
	 *   "editEntry" : [JSON-Serialized FoodDiaryEntry]
	 * }
	 *
	 * Calling the constructor without arguments is only allowed for the
	 * Framework. See the forX(...) methods when extending this class.
	 */
	@SuppressWarnings("unused")
	public FoodDiaryEntryFragment() {
	}

	/**
	 * @param date The date
	 * @param mealType The meal type
	 * @param time The time
	 */
	private FoodDiaryEntryFragment(EditMode mode, LocalDate date,
			MealType mealType, LocalTime time, FoodDiaryEntry editEntry) {
		// All arguments are stored as strings so the framework can recreate the fragment through
		// the empty constructor. They are parsed back in onCreateView(). date, mealType and mode
		// must not be null.
		Bundle b = new Bundle();
		b.putString(ARG_EDIT_MODE, mode.toString());
		b.putString(ARG_DATE, date.toString("yyyy-MM-dd"));
		b.putString(ARG_MEAL_TYPE, mealType.toString());
		if (time != null) {
			// The format must match the "HH:mm" pattern in onCreateView(). Seconds are dropped, so
			// 08:30:45 is stored as "08:30".
			b.putString(ARG_TIME, time.toString("HH:mm"));
		}
		if (editEntry != null) {
			Map<String,Object> fieldMap =
					new DatabaseObjectMapper().objectToMap(editEntry, false);
			// The entry is stored as JSON of its DatabaseObjectMapper field map. The same mapper
			// rebuilds it in onCreateView().
			b.putString(ARG_EDIT_ENTRY, JsonMapper.generate(fieldMap));
		}
		setArguments(b);
	}

	/**
	 * Creates a new instance of this Fragment for a new meal. Call this method,
	 * rather than creating the Fragment yourself using the empty constructor.
	 */
	public static FoodDiaryEntryFragment forNewMeal(LocalDate date,
			MealType mealType, LocalTime time)
	{
		return new FoodDiaryEntryFragment(EditMode.NEW_MEAL, date, mealType,
				time, null);
	}

	/**
	 * Creates a new instance of this Fragment to add another item to an
	 * existing meal. Call this method, rather than creating the Fragment
	 * yourself using the empty constructor.
	 */
	public static FoodDiaryEntryFragment forAddToMeal(LocalDate date,
			MealType mealType, LocalTime time)
	{
		return new FoodDiaryEntryFragment(EditMode.ADD_TO_MEAL, date, mealType,
				time, null);
	}

	/**
	 * Creates a new instance of this Fragment to edit the items of an existing
	 * meal. Call this method, rather than creating the Fragment yourself
	 * using the empty constructor.
	 */
	public static FoodDiaryEntryFragment forEditMeal(LocalDate date,
			MealType mealType, LocalTime time)
	{
		return new FoodDiaryEntryFragment(EditMode.EDIT_MEAL, date, mealType,
				time, null);
	}

	/**
	 * Creates a new instance of this Fragment to edit a single entry of an
	 * existing meal. The date and time are taken from the entry.
	 */
	public static FoodDiaryEntryFragment forEditEntry(MealType mealType,
			FoodDiaryEntry editEntry)
	{
		// editEntry must not be null. Date and time are taken from the entry, so the caller passes
		// only the meal type.
		LocalDateTime time = editEntry.toLocalDateTime();
		return new FoodDiaryEntryFragment(EditMode.EDIT_ENTRY, time.toLocalDate(),
				mealType, time.toLocalTime(), editEntry);
	}

	public LocalDate getDate() {
		return date;
	}

	public MealType getMealType() {
		return mealType;
	}

	public EditMode getEditMode() {
		return editMode;
	}

	public LocalTime getTime() {
		return time;
	}

	public void setTime(LocalTime time) {
		this.time = time;
	}

	public LocalDateTime getDateTime() {
		// Null until both the date and the time are known.
		if (date == null || time == null) return null;
		return date.toLocalDateTime(time);
	}

	public FoodDiaryEntry getEditEntry() {
		return editEntry;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_fooddiary_entry,
				container, false);

		Bundle arguments = getArguments();
		DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");
		DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm");

		// These fields are only filled here, so the getters return null before the view is
		// created.
		date = dateFormat.parseLocalDate(arguments.getString(ARG_DATE));
		mealType = MealType.valueOf(arguments.getString(ARG_MEAL_TYPE));
		editMode = EditMode.valueOf(arguments.getString(ARG_EDIT_MODE));
		// A saved time takes precedence over the argument time, so a time set through setTime()
		// survives recreation.
		if (savedInstanceState != null &&
				savedInstanceState.containsKey(STATE_KEY_TIME))
		{
			time = timeFormat.parseLocalTime(savedInstanceState
					.getString(STATE_KEY_TIME));
		}
		else if (arguments.containsKey(ARG_TIME)) {
			time = timeFormat.parseLocalTime(arguments.getString(ARG_TIME));
		}
		if (arguments.containsKey(ARG_EDIT_ENTRY)) {
			String entryStr = arguments.getString(ARG_EDIT_ENTRY);
			Map<String,Object> fields;

			try {
				//noinspection unchecked
				fields = JsonMapper.parse(entryStr, Map.class);
			}
			catch (ParseException e) {
				// Malformed entry JSON is rethrown unchecked, which aborts view creation.
				throw new RuntimeException("Failed to parse entry: " +
						e.getMessage(), e);
			}
			editEntry = new DatabaseObjectMapper().mapToObject(fields,
					FoodDiaryEntry.class, false);
		}

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the Fragment is new (i.e. savedInstanceState == null), add the
		// first child fragment to the Fragment tree
		if (savedInstanceState == null) {
			FragmentManager man = getChildFragmentManager();
			FragmentTransaction trans = man.beginTransaction();

			Fragment fragment;
			// The edit mode is checked before the meal type. ADD_TO_MEAL with MAIN_MEAL starts at
			// the category step, and ADD_TO_MEAL with any other meal type starts at the product
			// step with ALL.
			if (editMode == EditMode.EDIT_MEAL ||
					editMode == EditMode.NEW_MEAL)
			{
				fragment = new FoodDiaryEntryTimeFragment();
			}
			else if (editMode == EditMode.EDIT_ENTRY) {
				// Editing one entry skips the time and category steps. The entry is passed on so
				// the product step opens at its quantity page.
				fragment = new FoodDiaryEntryProductFragment(
						FoodProductType.ALL, editEntry);
			}
			else if (mealType == MealType.MAIN_MEAL) {
				fragment = new FoodDiaryEntryCategoryFragment();
			}
			else {
				fragment = new FoodDiaryEntryProductFragment(
						FoodProductType.ALL, null);
			}

			trans.add(R.id.food_diary_entry_root, fragment);

			trans.commit();
		}
	}

	@Override
	protected boolean isLogResumePause() {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (time != null) {
			// Seconds are dropped here, matching the "HH:mm" parse in onCreateView().
			outState.putString(STATE_KEY_TIME, time.toString("HH:mm"));
		}
	}

	@Override
	public boolean handleBackKey() {
		((MainActivity)getActivity()).getMainFragment().getChildFragmentManager()
				.popBackStack();
		// Pops one entry off the main fragment's child back stack. Returning true marks the back
		// key as handled.
		return true;
	}
}
