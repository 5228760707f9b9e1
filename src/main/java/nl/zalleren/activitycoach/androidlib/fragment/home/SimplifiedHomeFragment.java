/*
 * Builds the simplified home screen layout for BaseHomeFragment. The layout is a vertical column
 * with the current date text, a six-tab day browser and a scrolling widget area that takes the
 * remaining height. createHomeFragmentView creates these three views and stores them in fields.
 * The three getters hand them back, so they return null until that method has run. Sizes are given
 * in scaled units and converted to pixels through ScaledViewUtils.
 */
package nl.zalleren.activitycoach.androidlib.fragment.home;

import android.content.Context;
import android.widget.ScrollView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.DayTabBrowserView;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

/**
 * Home fragment with a simplified layout: current date, day tab browser and
 * a scrollable widget area.
 */
public abstract class SimplifiedHomeFragment extends BaseHomeFragment {
	/**
	 * Tab sizes in scaled units, converted to pixels with sizeScaledToPx when the browser is set
	 * up.
	 */
	private static final int DAY_BROWSER_TAB_WIDTH = 38;
	private static final int DAY_BROWSER_TAB_HEIGHT = 74;
	private static final int DAY_BROWSER_TAB_TEXT_SIZE = 19;

	private ScaledTextView currDateView;
	private DayTabBrowserView dayBrowser;
	private ScaledLinearLayout widgetArea;

	public SimplifiedHomeFragment() {
	}

	public SimplifiedHomeFragment(int requestCode) {
		super(requestCode);
	}

	@Override
	protected void createHomeFragmentView(ScaledFrameLayout root) {
		Context context = getContext();
		FrameLayoutBuilder fb = new FrameLayoutBuilder(root);
		ScaledViewUtils utils = fb.getScaleUtils();
		// The root column fills the frame and carries the simplified background colour.
		LinearLayoutBuilder vb = LinearLayoutBuilder.createVertical(context).
				setSizeMatchMatch();
		ScaledLinearLayout linearLayout = vb.getView();
		linearLayout.setBackgroundResource(R.color.simplified_background);
		fb.addView(linearLayout);

		currDateView = (ScaledTextView) TextViewBuilder.create(context).
				applyStyle(TextViewBuilder.STYLE_BODY_TEXT).setSizeWrapWrap().
				setScaledMargin(12, 0, 0, 0).setFontResource(R.font.oswald_regular).
				setTextColorResource(R.color.text_default).getView();
		currDateView.setAllCaps(true);
		currDateView.setScaledTextSize(26);
		vb.addView(currDateView);

		dayBrowser = new DayTabBrowserView(context);
		ViewBuilder dayBrowserBuilder = new ViewBuilder(dayBrowser).setSizeMatchWrap();
		dayBrowserBuilder.setScaledMargin(10, 30, 10, 0);
		dayBrowser.setTabCount(6);
		dayBrowser.setTextColor(fb.getColor(R.color.text_default));
		dayBrowser.setTabColor(fb.getColor("default_blue"));
		// Tab width and height are rounded to whole pixels, while the text size and the
		// setWeekDayBase and setDateBase values stay as float pixel values.
		dayBrowser.setTabWidth(Math.round(utils.sizeScaledToPx(DAY_BROWSER_TAB_WIDTH)));
		dayBrowser.setTabHeight(Math.round(utils.sizeScaledToPx(DAY_BROWSER_TAB_HEIGHT)));
		dayBrowser.setTabTextSize(utils.sizeScaledToPx(DAY_BROWSER_TAB_TEXT_SIZE));
		dayBrowser.setWeekDayBase(utils.sizeScaledToPx(32));
		dayBrowser.setDateBase(utils.sizeScaledToPx(60));
		vb.addView(dayBrowser);

		ScrollView scrollView = new ScrollView(context);
		ViewBuilder scrollViewBuilder = new ViewBuilder(scrollView).
				setSize(ViewBuilder.MATCH_PARENT, 0);
		scrollViewBuilder.setWeight(1);
		vb.addView(scrollView);

		// vb is reused for a new wrap-height column inside the scroll view. Widgets added there
		// scroll when they are taller than the space left.
		vb = LinearLayoutBuilder.createVertical(context).setSizeMatchWrap();
		widgetArea = vb.getView();
		scrollView.addView(widgetArea);
	}

	@Override
	protected ScaledTextView getCurrentDateView() {
		return currDateView;
	}

	@Override
	protected DayTabBrowserView getDayBrowser() {
		return dayBrowser;
	}

	@Override
	protected ScaledLinearLayout getWidgetArea() {
		return widgetArea;
	}
}
