/*
 * Holds the product-selection step of the entry wizard. The product type and an optional entry
 * being edited are written to the arguments bundle as strings, the entry as JSON built from
 * DatabaseObjectMapper's field map. onCreateView reads them back to resolve product groups, a
 * search hint key and the edit entry. onActivityCreated restores the selected product from saved
 * state by its code through the food database, and on first creation with an edit entry queues the
 * quantity page, which onResume opens once. Public getters and setSelectedProduct expose this
 * state.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.Map;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.WizardContainerFragment;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDatabase;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.FoodProduct;
import nl.zalleren.r2d2.dao.DatabaseObjectMapper;

/**
 * Step in the Food Diary Entry wizard where the user selects a product.
 */
@SuppressWarnings({ "ClassHasNoToStringMethod", "OverlyCoupledClass" })
public class FoodDiaryEntryProductFragment extends WizardContainerFragment {
	// Argument keys; the constructor writes ARG_EDIT_ENTRY only when an entry is given.
	public static final String ARG_PRODUCT_TYPE = "productType";
	public static final String ARG_EDIT_ENTRY = "editEntry";

	// Both state keys are written together, and only when a product is selected.
	private static final String STATE_KEY_SELECTED_PRODUCT_CODE =
			FoodDiaryEntryProductFragment.class.getName() +
					"_selectedProductCode";
	private static final String STATE_KEY_SELECTED_DISPLAY_NAME =
			"FoodDiaryEntryProductFragment" +
					"_selectedDisplayName";

	// Null when the database has no properties or no product groups, or for any type other than
	// potato, vegetables or meat.
	private int[] productGroups;
	// A string key, not an int resource id; ALL and any unlisted type get the generic hint key.
	private String searchHintStrId;
	private FoodDiaryEntry editEntry = null;
	private FoodProduct selectedProduct = null;
	private String selectedDisplayName = null;
	// Page to open at the next onResume; null means nothing is pending.
	private Integer initialWizardPage = null;

	/**
	 * Format:
	 * {
	 *   "productType" : [FoodProductType name],
	 *   "editEntry" : [JSON-Serialized FoodDiaryEntry]
	 * }
	 *
	 * Calling the constructor without arguments is only allowed for the
	 * Framework. Use the constructor with arguments otherwise.
	 */
	@SuppressWarnings("unused")
	public FoodDiaryEntryProductFragment() {
	}

	// Values are stored as strings in the arguments so the framework can rebuild the fragment
	// through the empty constructor.
	public FoodDiaryEntryProductFragment(FoodProductType productType,
			FoodDiaryEntry editEntry)
	{
		Bundle b = new Bundle();
		b.putString(ARG_PRODUCT_TYPE, productType.toString());
		if (editEntry != null) {
			Map<String,Object> fieldMap =
					new DatabaseObjectMapper().objectToMap(editEntry, false);
			b.putString(ARG_EDIT_ENTRY, JsonMapper.generate(fieldMap));
		}
		setArguments(b);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_fooddiary_entry_product,
				container, false);
		// When the main fragment is not visible the arguments are not read, so productGroups,
		// searchHintStrId and editEntry keep their defaults.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) {
			return view;
		}

		Bundle arguments = getArguments();
		FoodProductType productType = FoodProductType.valueOf(
				arguments.getString(ARG_PRODUCT_TYPE));
		productGroups = getProductGroups(productType);
		searchHintStrId = getSearchHintStrId(productType);

		if (arguments.containsKey(ARG_EDIT_ENTRY)) {
			String entryStr = arguments.getString(ARG_EDIT_ENTRY);
			Map<String,Object> fields;

			// A malformed entry string is turned into an unchecked exception, failing view
			// creation.
			try {
				//noinspection unchecked
				fields = JsonMapper.parse(entryStr, Map.class);
			}
			catch (ParseException e) {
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
		Context context = getContext();
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return;

		FoodDatabase db = FoodDiaryFragment.getFoodDiaryState(context).getFoodDb();

		// When resuming the Fragment, try to resume the selected product
		if (savedInstanceState != null) {
			// Only the product code and display name are saved; the product object is fetched
			// again from the current food database.
			if (savedInstanceState.containsKey(STATE_KEY_SELECTED_PRODUCT_CODE)) {
				int productCode = savedInstanceState.getInt(
						STATE_KEY_SELECTED_PRODUCT_CODE);
				selectedProduct = db.getProduct(productCode);
				selectedDisplayName = savedInstanceState.getString(
						STATE_KEY_SELECTED_DISPLAY_NAME);
			}
		}

		// When editing an entry of a meal, open directly at the quantity page
		if (savedInstanceState == null && editEntry != null) {
			initialWizardPage = R.id.frame_food_product_quantity;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (selectedProduct != null) {
			outState.putInt(STATE_KEY_SELECTED_PRODUCT_CODE,
					selectedProduct.getCode());
			outState.putString(STATE_KEY_SELECTED_DISPLAY_NAME,
					selectedDisplayName);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (initialWizardPage != null) {
			openWizardPage(initialWizardPage);
			// Cleared after use so later resumes leave the current page alone.
			initialWizardPage = null;
		}
	}

	private int[] getProductGroups(FoodProductType productType) {
		FoodDatabase db = FoodDiaryFragment.getFoodDiaryState(getContext())
				.getFoodDb();
		FoodDatabaseProperties props = FoodDatabaseProperties.get(db.getId());
		// Without database properties or product groups no category filter applies, whatever the
		// type.
		if (props == null || !props.hasProductGroups()) return null;

		switch (productType) {
		case POTATO_RICE_PASTA:
			return props.getProductGroupsPotato();
		case VEGETABLES:
			return props.getProductGroupsVegetable();
		case MEAT:
			return props.getProductGroupsMeat();
		default:
			return null;
		}
	}

	private String getSearchHintStrId(FoodProductType productType) {
		switch (productType) {
		case POTATO_RICE_PASTA:
			return "food_category_potato_hint";
		case VEGETABLES:
			return "food_category_vegetables_hint";
		case MEAT:
			return "food_category_meat_hint";
		case OTHER:
			return "food_category_other_hint";
		default:
			return "food_category_all_hint";
		}
	}

	public int[] getProductGroups() {
		return productGroups;
	}

	public String getSearchHintStrId() {
		return searchHintStrId;
	}

	public FoodDiaryEntry getEditEntry() {
		return editEntry;
	}

	// Product and display name are set together so onSaveInstanceState always saves them as a
	// pair.
	public void setSelectedProduct(FoodProduct selectedProduct,
			String displayName) {
		this.selectedProduct = selectedProduct;
		selectedDisplayName = displayName;
	}

	public FoodProduct getSelectedProduct() {
		return selectedProduct;
	}

	public String getSelectedDisplayName() {
		return selectedDisplayName;
	}
}
