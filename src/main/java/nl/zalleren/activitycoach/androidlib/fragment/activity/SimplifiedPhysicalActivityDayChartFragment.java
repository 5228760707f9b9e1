/*
 * Simplified day screen for step counts, with its layout built in code rather than from XML.
 * createFragmentView builds the rows top to bottom and keeps in fields the views that later code
 * fills in. Those rows are: a date row with previous and next buttons, a goal panel hidden until
 * data arrives, a daily/weekly selection bar, the chart, which takes the remaining height, and a
 * total line between two dividers. The getters and createChartViewController hand these views to
 * the abstract base. showSamples fills the goal panel and total line for a loaded date. Choosing
 * "weekly" swaps this screen for the week chart fragment in the same container of the main
 * fragment.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.BaseHomeFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ImageViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.SelectionBarBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledSelectionBar;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

import org.joda.time.LocalDate;

public class SimplifiedPhysicalActivityDayChartFragment
		extends AbstractPhysicalActivityDayChartFragment {
	private static final String GRANULARITY_DAY = "day";
	private static final String GRANULARITY_WEEK = "week";

	private ScaledTextView currDateView;
	private View prevDateBtn;
	private View nextDateBtn;
	private View goalPanel;
	private ScaledTextView goalCurrentView;
	private ScaledTextView goalTotalView;
	private ChartView chartView;
	private ScaledTextView chartTotalView;

	/**
	 * Constructs a new fragment.
	 */
	public SimplifiedPhysicalActivityDayChartFragment() {}

	/**
	 * Constructs a new fragment.
	 *
	 * @param containerId the ID of the container view
	 * @param curDate the date to view
	 */
	public SimplifiedPhysicalActivityDayChartFragment(int containerId,
			LocalDate curDate) {
		// The base class keeps the container ID and date; later code reads them back through
		// getFragmentContainerId and getCurrentDate.
		super(containerId, curDate);
	}

	@Override
	protected void createFragmentView(ScaledFrameLayout layout) {
		// Every view below is built from this context, so it must be called while the fragment is
		// attached.
		Context context = getContext();
		FrameLayoutBuilder layoutBuilder = new FrameLayoutBuilder(layout);
		LinearLayoutBuilder verticalBuilder =
				LinearLayoutBuilder.createVertical(context)
						.setSizeMatchMatch();
		layoutBuilder.addView(verticalBuilder.getView());
		//Add date layout
		LinearLayoutBuilder dateLayoutBuilder =
				LinearLayoutBuilder.createHorizontal(context, false)
						.setSizeMatchWrap();
		verticalBuilder.addView(dateLayoutBuilder.getView());
		// The two date buttons are 32x32 scaled icons tinted with the default text colour on a
		// round light background; the base class gets them through the getters below.
		prevDateBtn = ImageViewBuilder.create(context)
				.setScaledSize(32, 32)
				.setScaledMargin(4, 7, 0, 0)
				.setImageResource(R.drawable.icon_prev_date_simplified)
				.setImageTintResource(R.color.text_default).getView();
		prevDateBtn.setBackgroundResource(R.drawable.round_icon_light_button);
		dateLayoutBuilder.addView(prevDateBtn);
		TextViewBuilder dateViewBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setSizeWrapWrap()
				.setScaledMargin(0, 0, 0, 0)
				.setFontResource(R.font.oswald_regular)
				.setTextColorResource(R.color.text_default);
		// The cast expects TextViewBuilder to produce a ScaledTextView, which the scaled text size
		// calls need.
		currDateView = (ScaledTextView)dateViewBuilder.getView();
		currDateView.setAllCaps(true);
		currDateView.setScaledTextSize(26);
		dateLayoutBuilder.addView(currDateView);
		nextDateBtn = ImageViewBuilder.create(context)
				.setScaledSize(32, 32)
				.setScaledMargin(0, 7, 0, 0)
				.setImageResource(R.drawable.icon_next_date_simplified)
				.setImageTintResource(R.color.text_default).getView();
		nextDateBtn.setBackgroundResource(
				R.drawable.round_icon_light_button);
		dateLayoutBuilder.addView(nextDateBtn);
		//Add goal layout
		LinearLayoutBuilder goalLayoutBuilder =
				LinearLayoutBuilder.createHorizontal(context, false)
						.setSizeMatchWrap()
						.setScaledMargin(36, 14, 0, 0);
		goalPanel = goalLayoutBuilder.getView();
		// INVISIBLE rather than GONE keeps the panel's space in the layout, so the selection bar
		// and chart don't shift down when showSamples makes it visible.
		goalPanel.setVisibility(View.INVISIBLE);
		verticalBuilder.addView(goalPanel);
		ImageView goalImageView = ImageViewBuilder.create(context)
				.setScaledSize(80, 80)
				.setScaledMargin(0, 4, 0, 0)
				.setImageResource(R.drawable.icon_steps_detail_simplified)
				.setImageTintResource(R.color.text_default).getView();
		goalLayoutBuilder.addView(goalImageView);
		LinearLayoutBuilder goalTextBuilder =
				LinearLayoutBuilder.createVertical(context)
						.setSizeWrapWrap()
						.setScaledMargin(28, 0, 0, 0);
		goalLayoutBuilder.addView(goalTextBuilder.getView());
		TextViewBuilder headerBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setSizeWrapWrap()
				.setFontResource(R.font.oswald_regular)
				.setTextColorResource("chart_summary_header");
		ScaledTextView headerView = (ScaledTextView)headerBuilder.getView();
		headerView.setScaledTextSize(29);
		String title = I18n.ts(context, "steps");
		// Capitalises only the first letter of the translation. substring(0, 1) throws on an empty
		// string, so the "steps" text must not be empty.
		title = title.substring(0, 1).toUpperCase() + title.substring(1);
		headerView.setText(title);
		goalTextBuilder.addView(headerView);
		LinearLayoutBuilder goalProgressBuilder =
				LinearLayoutBuilder.createHorizontal(context, false)
						.setSizeWrapWrap()
						.setScaledMargin(0, -5, 0, 0);
		goalTextBuilder.addView(goalProgressBuilder.getView());
		TextViewBuilder steps1Builder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setSizeWrapWrap()
				.setTextColorResource(R.color.text_default)
				.setFontResource(R.font.oswald_semibold);
		goalCurrentView = (ScaledTextView)steps1Builder.getView();
		goalCurrentView.setScaledTextSize(29);
		goalProgressBuilder.addView(goalCurrentView);
		// The progress row reads current steps, a slash, then the goal, with the slash and goal
		// smaller (21) than the current count (29).
		TextViewBuilder slashBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setSizeWrapWrap()
				.setScaledMargin(6, 10, 4, 0)
				.setTextColorResource("default_blue")
				.setFontResource(R.font.oswald_regular);
		ScaledTextView slashView = (ScaledTextView)slashBuilder.getView();
		slashView.setScaledTextSize(21);
		slashView.setText("/");
		goalProgressBuilder.addView(slashView);
		TextViewBuilder steps2Builder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setSizeWrapWrap()
				.setScaledMargin(0, 10, 0, 0)
				.setTextColorResource("default_blue")
				.setFontResource(R.font.oswald_semibold);
		goalTotalView = (ScaledTextView)steps2Builder.getView();
		goalTotalView.setScaledTextSize(21);
		goalProgressBuilder.addView(goalTotalView);
		//Add granularity selection bar
		ScaledSelectionBar granularityBar = SelectionBarBuilder.create(context)
				.applyStyle(SelectionBarBuilder.STYLE_SIMPLIFIED).getView();
		granularityBar.addItem(GRANULARITY_DAY, I18n.ts(context, "daily"));
		granularityBar.addItem(GRANULARITY_WEEK, I18n.ts(context, "weekly"));
		// The default is selected before the listener is attached, so this first selection never
		// triggers navigation.
		granularityBar.setSelectedItem(GRANULARITY_DAY);
		granularityBar.setOnSelectItemListener(this::onGranularitySelect);
		ViewBuilder granularityBarBuilder = new ViewBuilder(granularityBar)
				.setSizeMatchWrap()
				.setScaledMargin(50, 28, 50, 24);
		verticalBuilder.addView(granularityBar);
		//Add divider
		ViewBuilder dividerBuilder = ViewBuilder.create(context)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 0.25f);
		View divider = dividerBuilder.getView();
		divider.setBackgroundColor(-9408400); //FF707070
		verticalBuilder.addView(divider);
		//Add chart
		chartView = new ChartView(context);
		ViewBuilder chartBuilder = new ViewBuilder(chartView)
				.setSize(ViewBuilder.MATCH_PARENT, 0)
				.setScaledMargin(6, 6, 0, 0)
				.setWeight(1f);
		verticalBuilder.addView(chartView);
		TextViewBuilder chartTotalBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setSizeMatchWrap()
				.setScaledMargin(12, 16, 0, 6)
				.setFontResource(R.font.oswald_semibold)
				.setTextColorResource("chart_total");
		chartTotalView = (ScaledTextView)chartTotalBuilder.getView();
		chartTotalView.setScaledTextSize(21);
		verticalBuilder.addView(chartTotalView);
		//Add divider
		dividerBuilder = ViewBuilder.create(context)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 0.25f)
				.setScaledMargin(0, 0, 0, 20);
		divider = dividerBuilder.getView();
		divider.setBackgroundColor(-9408400); //FF707070
		verticalBuilder.addView(divider);
	}

	@Override
	protected ScaledTextView getCurrentDateTextView() {
		return currDateView;
	}

	@Override
	protected View getPreviousDateButton() {
		return prevDateBtn;
	}

	@Override
	protected View getNextDateButton() {
		return nextDateBtn;
	}

	@Override
	protected ChartView getChartView() {
		return chartView;
	}

	private void onGranularitySelect(ScaledSelectionBar bar, String id,
			boolean selected) {
		// Selection events are ignored unless the fragment is resumed, so nothing navigates while
		// it is not in the foreground.
		if (!isResumed()) return;
		// Choosing "daily" does nothing because this is already the day screen. "weekly" acts only
		// when it becomes selected, not when deselected.
		if (id.equals(GRANULARITY_DAY)) {
			//Do nothing (this is the day screen)
		} else if (id.equals(GRANULARITY_WEEK)) {
			if (!selected) return;
			LocalDate today = getCurrentDate();
			// Joda numbers days 1 = Monday to 7 = Sunday, so subtracting day-of-week minus 1 gives
			// the Monday of the shown date's week: a Thursday (4) goes back 3 days.
			LocalDate weekStartDate = today.minusDays(
					today.getDayOfWeek() - 1);
			openWeekChartFragment(weekStartDate);
		}
	}

	/**
	 * Protected so a subclass can open a different week screen; the new fragment reuses this
	 * fragment's container ID.
	 */
	protected void openWeekChartFragment(LocalDate weekStartDate) {
		SimplifiedPhysicalActivityWeekChartFragment fragment =
				new SimplifiedPhysicalActivityWeekChartFragment(
						getFragmentContainerId(), weekStartDate);
		openGranularityFragment(fragment);
	}

	private void openGranularityFragment(ActivityCoachFragment fragment) {
		// The cast expects this fragment to be hosted by MainActivity.
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		Class<?> mainFragmentClazz =
				ScreenManager.getMainFragmentForState(activity);
		//Remove all current child fragments (except the main fragment and
		// any home fragment)
		removeChildFragments(mainFragment, true, child -> (
				child.getClass() != mainFragmentClazz &&
						!(child instanceof BaseHomeFragment)));
		FragmentManager childFragmentManager =
				mainFragment.getChildFragmentManager();
		FragmentTransaction transaction =
				childFragmentManager.beginTransaction();
		// Removal comes first, then the new fragment is added to the same container in a
		// back-stack transaction named "home", so Back can pop it. commit only schedules the
		// transaction.
		transaction.addToBackStack("home");
		transaction.add(getFragmentContainerId(), fragment);
		transaction.commit();
	}

	@Override
	protected AbstractPhysicalActivityDayChartViewController
			createChartViewController(
			AbstractPhysicalActivityDayChartViewController.OnLoadDataListener
			listener) {
		// Reads the chartView field, so it must run after createFragmentView has assigned it;
		// otherwise the controller gets null.
		MainActivity activity = (MainActivity)getActivity();
		return new SimplifiedPhysicalActivityDayChartViewController(activity,
				this, chartView, listener);
	}

	@Override
	protected boolean showSamples(LocalDate date, int totalSteps,
			int[] stepsPerHour, int stepGoal, boolean animateChart) {
		//Check that the expected date still matches the loaded samples
		if (!date.isEqual(getCurrentDate())) return false;
		//Update top left steps
		goalPanel.setVisibility(View.VISIBLE);
		goalCurrentView.setText(PhysicalActivityUtils.formatSteps(totalSteps));
		goalCurrentView.invalidate();
		goalTotalView.setText(PhysicalActivityUtils.formatSteps(stepGoal));
		goalTotalView.invalidate();
		//Update chart top left label
		Context context = getContext();
		String stepsLabel = I18n.ts(context, "count_steps");
		String totalLabel = I18n.ts(context, "total").toUpperCase();
		String msg = totalLabel + ": " + stepsLabel;
		msg = String.format(msg, PhysicalActivityUtils
				.formatSteps(totalSteps));
		chartTotalView.setText(msg);
		chartTotalView.invalidate();
		//Return true because the expected date matches the loaded samples
		return true;
	}
}
