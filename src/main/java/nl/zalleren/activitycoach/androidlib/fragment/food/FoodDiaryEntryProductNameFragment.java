/*
 * Lets the user pick a food product for a diary entry by searching the food database as they type.
 * Text changes are debounced through a Handler and a token object. Each search runs on its own
 * background thread and posts its matches back to the UI thread, where only the result of the
 * current searcher is shown. Usage counts from diary entries of this meal type are built once and
 * cached until the page pauses or closes. Tapping a product passes it to the container fragment
 * and opens the quantity page.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.r2d2.client.fooddiary.FoodDatabaseSearcher;
import nl.zalleren.r2d2.client.fooddiary.FoodProductNameKey;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDatabase;
import nl.zalleren.r2d2.client.model.fooddiary.MealType;

import org.joda.time.LocalDate;

public class FoodDiaryEntryProductNameFragment extends WizardFragment {
	private static final int SEARCH_ON_TEXT_CHANGED_DELAY = 200;
	//After TextWatcher.onTextChanged, wait this many milliseconds before
	//starting a new search

	private static final int RECENT_ENTRIES_DAYS = 28; //Use entries from
	//this number of days before and after today to count how many times
	//each product was used

	private FoodDiaryEntryProductFragment containerFragment;
	/**
	 * Taken from FoodDiaryEntryFragment in onActivityCreated; it picks the title text and the
	 * diary entries used for the usage counts.
	 */
	private MealType mealType;
	private Handler handler;
	private TextView titleView;
	private ScaledIconTextEdit searchEdit;
	private ProductListAdapter adapter;
	/**
	 * Copied from the container fragment; when null, setProductGroups is not called on new
	 * searchers.
	 */
	private int[] productGroups;
	/**
	 * Searcher whose background search is running, or null when none is; onSearchComplete compares
	 * against it by identity to drop stale results.
	 */
	private FoodDatabaseSearcher currentSearcher = null;
	/**
	 * Terms of the running search, so a request for the same terms leaves that search running
	 * instead of restarting it.
	 */
	private Set<String> currentSearcherTerms = null;
	/**
	 * Token of the latest text change; a delayed callback starts a search only while its token is
	 * still this one, and startSearch clears it so pending callbacks do nothing.
	 */
	private Object pendingSearchTextChanged = null;
	/**
	 * Terms whose matches are currently in the list; a new request for exactly these terms is
	 * skipped.
	 */
	private Set<String> currentTerms = null;
	private Map<FoodProductNameKey,Integer> productCountMap = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fooddiary_entry_product_name, container, false);
		// Created on the UI thread, so the debounce callbacks posted to it run there too.
		handler = new Handler();
		titleView = view.findViewById(R.id.title);
		searchEdit = view.findViewById(R.id.search_edit);
		searchEdit.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				onSearchTextChanged();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The keyboard's search action starts a search at once, without the debounce delay.
		searchEdit.getEditText().setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				startSearch();
				return true;
			}
			return false;
		});
		RecyclerView productList = view.findViewById(R.id.product_list);
		productList.addItemDecoration(new DividerItemDecoration(getContext(),
				DividerItemDecoration.VERTICAL));
		productList.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new ProductListAdapter();
		productList.setAdapter(adapter);
		view.findViewById(R.id.back).setOnClickListener(v -> onBackClick());
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MainActivity activity = (MainActivity)getActivity();
		// Returns early when the main fragment is not visible, leaving mealType, containerFragment
		// and productGroups unset.
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			return;
		}
		MainFragment mainFragment = activity.getMainFragment();
		FoodDiaryEntryFragment entryFragment = mainFragment.findFragmentForClass(
				FoodDiaryEntryFragment.class);
		mealType = entryFragment.getMealType();
		// The key is built from the meal type, e.g. a meal type whose toString() is LUNCH looks up
		// "food_lunch".
		CharSequence title = I18n.t(activity, "food_" + mealType.toString().toLowerCase());
		titleView.setText(title);
		titleView.invalidate();
		containerFragment = mainFragment.findFragmentForClass(
				FoodDiaryEntryProductFragment.class);
		// When an existing entry is edited, its name is prefilled and selected so typing replaces
		// it; setting the text also fires the debounced search.
		if (containerFragment.getEditEntry() != null) {
			searchEdit.getEditText().setText(containerFragment.getEditEntry().getProductName());
			searchEdit.getEditText().selectAll();
		}
		productGroups = containerFragment.getProductGroups();
		CharSequence hint = I18n.t(activity, containerFragment.getSearchHintStrId());
		searchEdit.setHint(hint);
		searchEdit.invalidate();
		searchEdit.getEditText().requestFocus();
		InputMethodManager imm = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEdit.getEditText(), 0);
	}

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_food_product_name;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) {
			return;
		}
		// Restarts the search that onPause stopped, but only while this wizard page is showing.
		if (isWizardPageVisible()) startSearch();
	}

	@Override
	public void onPause() {
		// Drops the cached counts so the next search rebuilds them from the current diary entries.
		if (isWizardPageVisible()) {
			stopSearch();
			pendingSearchTextChanged = null;
			productCountMap = null;
		}
		super.onPause();
	}

	@Override
	protected void onWizardPageOpen() {
		super.onWizardPageOpen();
		searchEdit.getEditText().requestFocus();
		InputMethodManager imm = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEdit.getEditText(), 0);
		startSearch();
	}

	@Override
	protected void onWizardPageClose() {
		stopSearch();
		pendingSearchTextChanged = null;
		productCountMap = null;
		super.onWizardPageClose();
	}

	private void stopSearch() {
		// Clears both fields, so a later startSearch with the same terms is not skipped by the
		// running-search check.
		if (currentSearcher == null) return;
		currentSearcher.cancel();
		currentSearcher = null;
		currentSearcherTerms = null;
	}

	private void onBackClick() {
		InputMethodManager imm = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getEditText().getWindowToken(), 0);
		MainFragment mainFragment = ((MainActivity)getActivity()).getMainFragment();
		// Pops the back stack down to and including the entry named FRAGMENT_BACK_NAME.
		mainFragment.getChildFragmentManager().popBackStack(FoodDiaryHomeFragment.FRAGMENT_BACK_NAME,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private void onSearchTextChanged() {
		// A fresh token per change makes earlier callbacks stale: typing "a" then "ap" within 200
		// ms leaves only the second callback matching, so one search runs.
		Object token = new Object();
		pendingSearchTextChanged = token;
		handler.postDelayed(() -> onSearchTextChangedDelay(token), SEARCH_ON_TEXT_CHANGED_DELAY);
	}

	private void onSearchTextChangedDelay(Object token) {
		if (token == pendingSearchTextChanged) startSearch();
	}

	private void startSearch() {
		pendingSearchTextChanged = null;
		final FoodDatabaseSearcher searcher = createSearcher();
		// A searcher is built here only to turn the text into terms; it is used for the search
		// only if the checks below let it through.
		final Set<String> terms = searcher.getTerms(searchEdit.getEditText().getText().toString());
		if (terms.equals(currentSearcherTerms)) return;
		// Any running search for other terms is cancelled; then, if the terms equal those already
		// shown, nothing new is started.
		stopSearch();
		if (terms.equals(currentTerms)) return;
		currentSearcher = searcher;
		currentSearcherTerms = terms;

		// Each search gets a new plain thread; overlapping threads are possible, and the identity
		// check in onSearchComplete keeps only the current one.
		Thread thread = new Thread() {
			@Override
			public void run() {
				runSearch(searcher, terms);
			}
		};
		thread.start();
	}

	private FoodDatabaseSearcher createSearcher() {
		FoodDiaryState foodDiaryState = FoodDiaryFragment.getFoodDiaryState(getContext());
		FoodDatabase db = foodDiaryState.getFoodDb();
		FoodDatabaseSearcher searcher = new FoodDatabaseSearcher(db);
		// The first searcher after a reset counts products from this meal type's entries between
		// 28 days before and 28 days after today; later searchers reuse that map.
		if (productCountMap == null) {
			LocalDate today = new LocalDate();
			LocalDate fromDate = today.minusDays(RECENT_ENTRIES_DAYS);
			LocalDate toDate = today.plusDays(RECENT_ENTRIES_DAYS);
			searcher.setEntries(foodDiaryState.getEntriesForMealType(mealType, fromDate,
					toDate));
			productCountMap = searcher.getProductCountMap();
		} else {
			searcher.setProductCountMap(productCountMap);
		}
		if (productGroups != null) searcher.setProductGroups(productGroups);
		return searcher;
	}

	private void runSearch(FoodDatabaseSearcher searcher, Set<String> terms) {
		List<FoodDatabaseSearcher.Match> matches = searcher.search(terms);
		Activity activity = getActivity();
		// A detached fragment has no activity, so the matches are dropped; otherwise they are
		// handled on the UI thread, the only thread that touches the search fields.
		if (activity == null) return;
		activity.runOnUiThread(() -> onSearchComplete(searcher, terms, matches));
	}

	private void onSearchComplete(FoodDatabaseSearcher searcher, Set<String> currentTerms,
			List<FoodDatabaseSearcher.Match> matches) {
		// A searcher that was cancelled or replaced no longer matches currentSearcher, so its
		// results are ignored.
		if (currentSearcher != searcher) return;
		stopSearch();
		// Records the displayed terms so an identical later request is skipped by startSearch.
		this.currentTerms = currentTerms;
		// Replaces the whole list and redraws every row.
		adapter.products = matches;
		adapter.notifyDataSetChanged();
	}

	private void onProductClick(final FoodDatabaseSearcher.Match match) {
		// The selection runs through the inherited postClickHandler rather than directly in the
		// click listener.
		postClickHandler(() -> performProductClick(match));
	}

	private void performProductClick(FoodDatabaseSearcher.Match match) {
		// The product and its display name are stored on the container before the quantity page
		// opens.
		containerFragment.setSelectedProduct(match.getProduct(), match.getDisplayName());
		InputMethodManager imm = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getEditText().getWindowToken(), 0);
		openWizardPage(R.id.frame_food_product_quantity);
	}

	private static class ProductViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Kept on the holder so binding needs no findViewById.
		 */
		private TextView textView;

		public ProductViewHolder(View itemView, TextView textView) {
			super(itemView);
			this.textView = textView;
		}
	}

	private class ProductListAdapter extends RecyclerView.Adapter<ProductViewHolder> {
		/**
		 * Starts empty, so the list shows no rows before the first search completes.
		 */
		private List<FoodDatabaseSearcher.Match> products = new ArrayList<>();

		@Override
		public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View itemView = inflater.inflate(R.layout.fragment_fooddiary_product_list_item,
					parent, false);
			TextView textView = itemView.findViewById(R.id.text);
			return new ProductViewHolder(itemView, textView);
		}

		@Override
		public void onBindViewHolder(@NonNull ProductViewHolder profileViewHolder, int i) {
			updateView(profileViewHolder.textView, i);
		}

		private void updateView(TextView textView, int position) {
			FoodDatabaseSearcher.Match match = products.get(position);
			textView.setText(match.getDisplayName());
			// Set again on each bind because holders are recycled; the listener captures the match
			// for this position.
			textView.setOnClickListener(v -> onProductClick(match));
		}

		@Override
		public int getItemCount() {
			return products.size();
		}
	}
}
