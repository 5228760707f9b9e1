/*
 * Shows the category step of the entry wizard: four buttons, each bound to one FoodProductType,
 * whose clicks go through postClickHandler to performCategoryClick, which swaps this fragment for
 * a FoodDiaryEntryProductFragment inside the parent FoodDiaryEntryFragment's child fragment
 * manager. The parent is looked up in onActivityCreated and supplies the meal type for the title.
 * The back button leaves the whole wizard by popping the main fragment's back stack.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

/**
 * Step in the Food Diary Entry wizard where the user chooses a product
 * category.
 */
@SuppressWarnings({ "ClassHasNoToStringMethod", "OverlyCoupledClass" })
public class FoodDiaryEntryCategoryFragment extends ActivityCoachFragment {
	// Assigned only in onActivityCreated, and only when the project main fragment is visible;
	// performCategoryClick relies on it to reach the child fragment manager.
	private FoodDiaryEntryFragment parent;
	private TextView titleView;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_fooddiary_entry_category,
				container, false);
		Context context = getContext();
		// Kept as a field because the title text can only be set in onActivityCreated, once the
		// parent and its meal type are known.
		titleView = view.findViewById(R.id.title);

		// 'Back' button
		view.findViewById(R.id.back).setOnClickListener(v -> onBackClick());

		// "Make your choice" text
		TextView chooseLabel = view.findViewById(R.id.choose_label);
		chooseLabel.setText(I18n.t(context, "food_choose_category"));

		// "Potato" button
		Button buttonPotato = view.findViewById(R.id.button_potato);
		buttonPotato.setText(I18n.t(context, "food_category_potato"));
		buttonPotato.setOnClickListener(v -> onCategoryClick(
				FoodProductType.POTATO_RICE_PASTA));

		// "Vegetables" button
		Button buttonVegetables = view.findViewById(R.id.button_vegetables);
		buttonVegetables.setText(I18n.t(context, "food_category_vegetables"));
		buttonVegetables.setOnClickListener(v -> onCategoryClick(
				FoodProductType.VEGETABLES));

		// "Meat" button
		Button buttonMeat = view.findViewById(R.id.button_meat);
		buttonMeat.setText(I18n.t(context, "food_category_meat"));
		buttonMeat.setOnClickListener(v -> onCategoryClick(
				FoodProductType.MEAT));

		// "Other" button
		Button buttonOther = view.findViewById(R.id.button_other);
		buttonOther.setText(I18n.t(context, "food_category_other"));
		buttonOther.setOnClickListener(v -> onCategoryClick(
				FoodProductType.OTHER));

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without the visible main fragment there is no parent to look up, so the title stays
		// unset.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;

		MainActivity mainAct = (MainActivity)getActivity();
		parent = mainAct.getMainFragment()
				.findFragmentForClass(FoodDiaryEntryFragment.class);

		// Set the title (Breakfast / Lunch / Diner / etc.)
		CharSequence title = I18n.t(mainAct,
				"food_" + parent.getMealType().toString().toLowerCase());
		// The lookup key is "food_" plus the lowercased meal type string, e.g. a meal type whose
		// string is MAIN_MEAL looks up "food_main_meal".
		titleView.setText(title);
		titleView.invalidate();
	}

	// POP_BACK_STACK_INCLUSIVE removes every entry down to and including the latest one named
	// FRAGMENT_BACK_NAME, so the whole wizard is closed, not just this step.
	private void onBackClick() {
		((MainActivity)getActivity()).getMainFragment().getChildFragmentManager()
				.popBackStack(FoodDiaryHomeFragment.FRAGMENT_BACK_NAME,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * A category button was clicked. The event is passed on through
	 * postClickHandler().
	 *
	 * @param productType The category that was clicked
	 */
	private void onCategoryClick(FoodProductType productType) {
		// The actual fragment swap is deferred to performCategoryClick rather than done directly
		// in the click listener.
		postClickHandler(() -> performCategoryClick(productType));
	}

	private void performCategoryClick(FoodProductType productType) {
		// Replace this fragment with the product fragment for the chosen
		// category

		FragmentTransaction transaction =
				parent.getChildFragmentManager().beginTransaction();
		// Remove and add are committed in one transaction, and it is not added to the back stack,
		// so the category step is not restored by a back press.
		transaction.remove(this);
		transaction.add(R.id.food_diary_entry_root,
				new FoodDiaryEntryProductFragment(productType, null));
		transaction.commit();
	}
}
