/*
 * Builds the weekly activity screen in code and fills it with a week's step data.
 * createFragmentView lays out, top to bottom, a header with previous and next buttons around the
 * week label, a goal panel that stays hidden until data arrives, a daily/weekly switch, the chart
 * and a total line. The overridden getters and createChartViewController hand the built views and
 * a chart controller to the abstract base. showSamples fills the goal panel and total for the week
 * on screen. Choosing the daily item removes other child fragments and adds a day chart fragment
 * in the same container.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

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

/**
 * Fragment that shows the physical activity chart for one week.
 */
public class SimplifiedPhysicalActivityWeekChartFragment
		extends AbstractPhysicalActivityWeekChartFragment {
	/**
	 * Item ids of the granularity switch; onGranularitySelect compares the selected id against
	 * these same constants.
	 */
	private static final String GRANULARITY_DAY = "day";
	private static final String GRANULARITY_WEEK = "week";

	/**
	 * All view fields are assigned in createFragmentView and stay null until it has run.
	 */
	private ScaledTextView currWeekView;
	private View prevWeekBtn;
	private View nextWeekBtn;
	private ChartView chartView;
	private View goalPanel;
	private ScaledTextView goalCurrentView;
	private ScaledTextView goalTotalView;
	private ScaledTextView chartTotalView;

	/**
	 * Android re-creates fragments through a public no-argument constructor, so this one must
	 * stay.
	 */
	public SimplifiedPhysicalActivityWeekChartFragment() {
	}

	/**
	 * Passes the container id and the week of the previous fragment on to the base class.
	 */
	public SimplifiedPhysicalActivityWeekChartFragment(int fragmentContainerId,
			LocalDate previousFragmentWeek) {
		super(fragmentContainerId, previousFragmentWeek);
	}

	/**
	 * Child views stack in the order they are added to the vertical content layout, so moving an
	 * addView call moves that block on screen.
	 */
	@Override
	protected void createFragmentView(ScaledFrameLayout fragmentLayout) {
		Context context = getContext();

		FrameLayoutBuilder fragmentLayoutBuilder =
				new FrameLayoutBuilder(fragmentLayout);
		LinearLayoutBuilder homeContentBuilder =
				LinearLayoutBuilder.createVertical(context).setSizeMatchMatch();
		// The vertical content layout fills the whole fragment layout and holds every other view.
		fragmentLayoutBuilder.addView(homeContentBuilder.getView());

		/* Current week layout */
		LinearLayoutBuilder currWeekBuilder =
				LinearLayoutBuilder.createHorizontal(context, false)
						.setSizeMatchWrap();
		homeContentBuilder.addView(currWeekBuilder.getView());

		ImageViewBuilder prevWeekBuilder = ImageViewBuilder.create(context)
				.setScaledSize(32f, 32f)
				.setScaledMargin(4f, 7f, 0f, 0f)
				.setImageResource(R.drawable.icon_prev_date_simplified)
				.setImageTintResource(R.color.text_default);
		// The round button background is set on the view itself, after the builder has produced
		// it.
		prevWeekBtn = prevWeekBuilder.getView();
		prevWeekBtn.setBackgroundResource(R.drawable.round_icon_light_button);
		currWeekBuilder.addView(prevWeekBtn);

		TextViewBuilder currWeekTextBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setSizeWrapWrap()
				.setScaledMargin(0f, 0f, 0f, 0f)
				.setFontResource(R.font.oswald_regular)
				.setTextColorResource(R.color.text_default);
		currWeekView = (ScaledTextView)currWeekTextBuilder.getView();
		currWeekView.setAllCaps(true);
		currWeekView.setScaledTextSize(26f);
		currWeekBuilder.addView(currWeekView);

		ImageViewBuilder nextWeekBuilder = ImageViewBuilder.create(context)
				.setScaledSize(32f, 32f)
				.setScaledMargin(0f, 7f, 0f, 0f)
				.setImageResource(R.drawable.icon_next_date_simplified)
				.setImageTintResource(R.color.text_default);
		nextWeekBtn = nextWeekBuilder.getView();
		nextWeekBtn.setBackgroundResource(R.drawable.round_icon_light_button);
		currWeekBuilder.addView(nextWeekBtn);

		/* Goal panel */
		LinearLayoutBuilder goalPanelBuilder =
				LinearLayoutBuilder.createHorizontal(context, false)
						.setSizeMatchWrap()
						.setScaledMargin(36f, 14f, 0f, 0f);
		goalPanel = goalPanelBuilder.getView();
		// INVISIBLE keeps the panel's space in the layout, so nothing below it shifts when
		// showSamples makes it visible.
		goalPanel.setVisibility(View.INVISIBLE);
		homeContentBuilder.addView(goalPanel);

		ImageViewBuilder summaryIconBuilder = ImageViewBuilder.create(context)
				.setScaledSize(80f, 80f)
				.setScaledMargin(0f, 4f, 0f, 0f)
				.setImageResource(R.drawable.icon_steps_detail_simplified)
				.setImageTintResource(R.color.text_default);
		ImageView summaryIcon = summaryIconBuilder.getView();
		goalPanelBuilder.addView(summaryIcon);

		LinearLayoutBuilder textPanelBuilder =
				LinearLayoutBuilder.createVertical(context).setSizeWrapWrap()
						.setScaledMargin(28f, 0f, 0f, 0f);
		goalPanelBuilder.addView(textPanelBuilder.getView());

		TextViewBuilder summaryHeaderBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setSizeWrapWrap()
				.setFontResource(R.font.oswald_regular)
				.setTextColorResource("chart_summary_header");
		ScaledTextView summaryHeader =
				(ScaledTextView)summaryHeaderBuilder.getView();
		summaryHeader.setScaledTextSize(29f);
		// Upper-cases only the first letter of the translated label, so "steps" becomes "Steps".
		String headerText = I18n.ts(context, "steps");
		headerText = headerText.substring(0, 1).toUpperCase() +
				headerText.substring(1);
		summaryHeader.setText(headerText);
		textPanelBuilder.addView(summaryHeader);

		// The negative top margin pulls the goal numbers closer to the header above them.
		LinearLayoutBuilder measurePanelBuilder =
				LinearLayoutBuilder.createHorizontal(context, false)
						.setSizeWrapWrap()
						.setScaledMargin(0f, -5f, 0f, 0f);
		textPanelBuilder.addView(measurePanelBuilder.getView());

		TextViewBuilder goalCurrentViewBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setSizeWrapWrap()
				.setTextColorResource(R.color.text_default)
				.setFontResource(R.font.oswald_semibold);
		goalCurrentView = (ScaledTextView)goalCurrentViewBuilder.getView();
		goalCurrentView.setScaledTextSize(29f);
		measurePanelBuilder.addView(goalCurrentView);

		TextViewBuilder goalSlashBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setSizeWrapWrap()
				.setScaledMargin(6f, 10f, 4f, 0f)
				.setTextColorResource("default_blue")
				.setFontResource(R.font.oswald_regular);
		ScaledTextView goalSlash = (ScaledTextView)goalSlashBuilder.getView();
		goalSlash.setScaledTextSize(21f);
		goalSlash.setText("/");
		measurePanelBuilder.addView(goalSlash);

		TextViewBuilder goalTotalViewBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setSizeWrapWrap()
				.setScaledMargin(0f, 10f, 0f, 0f)
				.setTextColorResource("default_blue")
				.setFontResource(R.font.oswald_semibold);
		goalTotalView = (ScaledTextView)goalTotalViewBuilder.getView();
		goalTotalView.setScaledTextSize(21f);
		measurePanelBuilder.addView(goalTotalView);

		/* Granularity switch */
		SelectionBarBuilder switchBuilder =
				SelectionBarBuilder.create(context)
						.applyStyle(SelectionBarBuilder.STYLE_SIMPLIFIED);
		ScaledSelectionBar granularitySwitch = switchBuilder.getView();
		granularitySwitch.addItem(GRANULARITY_DAY, I18n.ts(context, "daily"));
		granularitySwitch.addItem(GRANULARITY_WEEK, I18n.ts(context, "weekly"));
		// The weekly item starts selected because this is the week screen; selecting it again
		// makes onGranularitySelect return early.
		granularitySwitch.setSelectedItem(GRANULARITY_WEEK);
		granularitySwitch.setOnSelectItemListener(this::onGranularitySelect);
		new ViewBuilder(granularitySwitch)
				.setSizeMatchWrap()
				.setScaledMargin(50f, 28f, 50f, 24f);
		homeContentBuilder.addView(granularitySwitch);

		ViewBuilder line1Builder = ViewBuilder.create(context)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 0.25f);
		View line1 = line1Builder.getView();
		// A thin 0.25 scaled-unit grey divider between the switch and the chart.
		line1.setBackgroundColor(0xFF707070);
		homeContentBuilder.addView(line1);

		/* Chart view */
		chartView = new ChartView(context);
		// Height 0 with weight 1 makes the chart take all vertical space left over by the other
		// rows.
		new ViewBuilder(chartView)
				.setSize(ViewBuilder.MATCH_PARENT, 0)
				.setScaledMargin(6f, 6f, 0f, 0f)
				.setWeight(1f);
		homeContentBuilder.addView(chartView);

		TextViewBuilder chartTotalViewBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setSizeMatchWrap()
				.setScaledMargin(12f, 16f, 0f, 6f)
				.setFontResource(R.font.oswald_semibold)
				.setTextColorResource("chart_total");
		chartTotalView = (ScaledTextView)chartTotalViewBuilder.getView();
		chartTotalView.setScaledTextSize(21f);
		homeContentBuilder.addView(chartTotalView);

		ViewBuilder line2Builder = ViewBuilder.create(context)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 0.25f)
				.setScaledMargin(0f, 0f, 0f, 20f);
		View line2 = line2Builder.getView();
		line2.setBackgroundColor(0xFF707070);
		homeContentBuilder.addView(line2);
	}

	/**
	 * These overrides expose the views built in createFragmentView to the base class.
	 */
	@Override
	protected ScaledTextView getCurrentWeekTextView() {
		return currWeekView;
	}

	@Override
	protected View getPreviousWeekButton() {
		return prevWeekBtn;
	}

	@Override
	protected View getNextWeekButton() {
		return nextWeekBtn;
	}

	@Override
	protected ChartView getChartView() {
		return chartView;
	}

	/**
	 * Acts only while the fragment is resumed, only for the daily item and only on a confirming
	 * call; anything else returns without effect.
	 */
	private void onGranularitySelect(ScaledSelectionBar v, String id,
			boolean confirmViaTouch) {
		if (!isResumed()) return;
		if (id.equals(GRANULARITY_WEEK)) return;
		// The day chart opens on the confirming call, once the selection has settled on the daily
		// item.
		if (!confirmViaTouch) return;

		// Get currently selected week
		LocalDate date = getCurrentWeek();

		// Check whether this is the current week. At first, we need to know
		// the current date.
		LocalDate currentDate = new LocalDate();
		// Joda numbers ISO days from Monday as 1 to Sunday as 7, so on a Wednesday this is 3 and
		// minusDays(2) gives that week's Monday.
		int currentDayOfWeek = currentDate.getDayOfWeek();

		// At this point, we calculate the date of the first day in the
		// current week
		LocalDate firstDayOfCurrentWeek =
				currentDate.minusDays(currentDayOfWeek - 1);

		// If the shown week starts on this week's Monday, the day chart opens on today; for any
		// other week it opens on the week's start date.
		if (id.equals(GRANULARITY_DAY)) {
			// Check whether this is the current week or not. If it is, we
			// open the current day. Otherwise open the first of this week.
			if (date.isEqual(firstDayOfCurrentWeek)) {
				openDayChartFragment(currentDate);
			} else {
				openDayChartFragment(date);
			}
		}
	}

	/**
	 * Protected so a subclass can open a different day chart fragment for the same date.
	 */
	protected void openDayChartFragment(LocalDate currentDate) {
		openGranularityFragment(new SimplifiedPhysicalActivityDayChartFragment(
				getFragmentContainerId(), currentDate));
	}

	/**
	 * Clears other child fragments of the main fragment first, then adds the new one in a
	 * transaction on the main fragment's child manager.
	 */
	private void openGranularityFragment(ActivityCoachFragment newFragment) {
		// The cast means this fragment only works inside MainActivity.
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		// The main screen fragment class depends on the activity's state and is kept, along with
		// home fragments, by the removal filter below.
		Class<?> mainScreenFragmentClass =
				ScreenManager.getMainFragmentForState(activity);
		// Remove all child fragments except the main screen and home fragments
		removeChildFragments(mainFragment, true,
				f -> f.getClass() != mainScreenFragmentClass &&
						!(f instanceof BaseHomeFragment));

		// Open fragment
		FragmentTransaction fragmentTransaction = mainFragment
				.getChildFragmentManager().beginTransaction();
		// Adding to the back stack lets the Back button undo this add and remove the new fragment.
		fragmentTransaction.addToBackStack("home");
		fragmentTransaction.add(getFragmentContainerId(), newFragment);
		fragmentTransaction.commit();
	}

	@Override
	protected AbstractPhysicalActivityWeekChartViewController
	createChartViewController(
			AbstractPhysicalActivityWeekChartViewController.OnLoadDataListener
					listener
	) {
		// The controller receives the activity, this fragment, the chart built in
		// createFragmentView and the base class's load listener.
		MainActivity activity = (MainActivity)getActivity();
		return new SimplifiedPhysicalActivityWeekChartViewController(
				activity, this, chartView, listener);
	}

	/**
	 * Returns false, leaving all views unchanged, when the samples are for a week other than the
	 * one shown; returns true after filling them.
	 */
	@Override
	protected boolean showSamples(LocalDate weekStart, int[] steps,
			int[] goalSteps, boolean animate) {
		// Ignore samples for a week other than the one being shown
		if (!weekStart.isEqual(getCurrentWeek())) return false;

		// Calculate number of goal reached days
		int goalReachedDays = 0;
		int totalSteps = 0;
		// Walks steps by index and reads goalSteps at the same index, so goalSteps needs at least
		// as many entries. A day counts as reached when steps equal or exceed the goal: steps
		// {8000, 5000} with goals {7000, 6000} gives 1 day and a total of 13000.
		for (int i = 0; i < steps.length; i++) {
			if (steps[i] >= goalSteps[i]) {
				goalReachedDays++;
			}
			totalSteps += steps[i];
		}

		Context context = getContext();

		// First data for the week reveals the panel that createFragmentView left invisible.
		goalPanel.setVisibility(View.VISIBLE);
		goalCurrentView.setText(Integer.toString(goalReachedDays));
		goalCurrentView.invalidate();
		goalTotalView.setText(I18n.ts(context, "week_total_day_goals"));
		goalTotalView.invalidate();

		// The translated count_steps text is used as the format pattern, after the upper-cased
		// "total" label and ": ", with the formatted total steps as its argument.
		String chartTotalText = String.format(
				I18n.ts(context, "total").toUpperCase() + ": " +
						I18n.ts(context, "count_steps"),
				PhysicalActivityUtils.formatSteps(totalSteps));
		chartTotalView.setText(chartTotalText);
		chartTotalView.invalidate();

		return true;
	}
}
