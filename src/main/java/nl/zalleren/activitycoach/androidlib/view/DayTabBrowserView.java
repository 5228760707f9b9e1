package nl.zalleren.activitycoach.androidlib.view;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DayTabBrowserView extends View {
	/**
	 * ANIM_MOVE_DURATION is the amount of time used to animate the moving from
	 * one day to another.
	 */
	private final static int ANIM_MOVE_DURATION = 100;
	
	/**
	 * ANIM_SELECT_DURATION is the amount of time used to animate deselecting
	 * and selecting a tab.
	 */
	private final static int ANIM_SELECT_DURATION = 150;
	
	/**
	 * ANIMATE_INTERVAL is the number of milliseconds between animation timer
	 * intervals.
	 */
	private final static int ANIMATE_INTERVAL = 20;
	
	/**
	 * TAB_COUNT is the default number of visible tabs (i.e. days).
	 */
	private final static int TAB_COUNT = 8;
	
	/**
	 * TAB_WIDTH is the default width of a tab in scalable pixels, at scaling
	 * 1.0.
	 */
	private final static float TAB_WIDTH = 30.0f;
	
	/**
	 * TAB_HEIGHT is the default height of a tab in scalable pixels, at scaling
	 * 1.0.
	 */
	private final static float TAB_HEIGHT = 50.0f;
	
	/**
	 * TAB_RADIUS is the default corner radius of a tab in scalable pixels, at
	 * scaling 1.0.
	 */
	private final static int TAB_RADIUS = 10;

	/**
	 * TEXT_SIZE is the default text size of week day names and day numbers,
	 * in scalable pixels, at scaling 1.0.
	 */
	private final static float TEXT_SIZE = 14.0f;

	/**
	 * WEEK_DAY_BASE is the default base position for the week day name of a
	 * tab, at scaling 1.0 (i.e. the Y position of the text alignment, which is
	 * at the bottom of uppercase characters).
	 */
	private final static float WEEK_DAY_BASE = 22.0f;
	
	/**
	 * DATE_BASE is the default base position for the date number of a tab, at
	 * scaling 1.0 (i.e. the Y position of the text alignment, which is at the
	 * bottom of numbers).
	 */
	private final static float DATE_BASE = 40.0f;
	
	private static final String STATE_KEY_START_DATE =
			DayTabBrowserView.class.getName() + "_startDate";
	private static final String STATE_KEY_SELECTED_DATE =
			DayTabBrowserView.class.getName() + "_selectedDate";

	private static class SavedStateCreator
			implements Parcelable.Creator<SavedState> {
		@Override
		public SavedState createFromParcel(Parcel source) {
			return new SavedState(source);
		}

		@Override
		public SavedState[] newArray(int size) {
			return new SavedState[size];
		}
	}
	
	private static class SavedState extends BaseSavedState {
		public static final SavedStateCreator CREATOR =
				new SavedStateCreator();

		private Bundle bundle;

		public SavedState(Parcelable superState, Bundle bundle) {
			super(superState);
			this.bundle = bundle;
		}

		public SavedState(Parcel source) {
			super(source);
			// The bundle is read with the class loader of this class.
			this.bundle = source.readBundle(getClass().getClassLoader());
		}

		public Bundle getBundle() {
			return bundle;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeBundle(bundle);
		}
	}

	public interface OnDayClickListener {
		/**
		 * Indicates that a tab has been clicked.
		 *
		 * @param tabBrowserView the view with tabs
		 * @param date the date of the tab that was clicked
		 */
		void onDayClick(DayTabBrowserView tabBrowserView, LocalDate date);
	}
	
	private Paint tabPaint;
	private TextPaint textPaint;
	
	private TimeInterpolator deselectInterpolator;
	private TimeInterpolator moveInterpolator;
	private TimeInterpolator selectInterpolator;
	
	private int tabCount;
	private int tabWidth;
	private int tabHeight;
	private float tabSpace;
	private float tabRadius;
	/**
	 * weekDayBase holds the normal Y coordinate of the base text position
	 * of the week day names.
	 */
	private float weekDayBase;
	private float dateBase;

	private int textColor = Color.BLACK;
	private LocalDate selectedDate = null;
	/**
	 * startDate describes the first date in the list of visible dates.
	 */
	private LocalDate startDate;

	private I18nDateFormatter dateFormat;
	
	private OnDayClickListener onDayClickListener = null;
	
	/**
	 * touchedIndex holds the index of the tab that was first touched. If this
	 * index is -1, no tab was touched down. When a touch-up event occurs, if
	 * the touchedIndex is not -1 and it equals the touch-up index, then the
	 * touch was registered as a tab click.
	 */
	private int touchedIndex = -1;
	
	private float animXOffset = 0.0f;
	private int animDeselectIndex = -1;
	private float animDeselectYOffset = 0.0f;
	private float animSelectYOffset = 0.0f;
	private Handler handler = new Handler();
	private Timer timer = null;
	private List<TimerTask> animChain = new ArrayList<>();
	
	public DayTabBrowserView(Context context) {
		super(context);
		init(context, null);
	}
	
	public DayTabBrowserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public DayTabBrowserView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		ScaledViewUtils scaler = new ScaledViewUtils(context);
		setTabCount(TAB_COUNT);
		tabWidth = Math.round(scaler.sizeScaledToPx(TAB_WIDTH));
		tabHeight = Math.round(scaler.sizeScaledToPx(TAB_HEIGHT));
		tabRadius = scaler.sizeScaledToPx(TAB_RADIUS);
		weekDayBase = scaler.sizeScaledToPx(WEEK_DAY_BASE);
		dateBase = scaler.sizeScaledToPx(DATE_BASE);
		tabPaint = new Paint();
		tabPaint.setAntiAlias(true);
		// Until the tabColor attribute overrides it, the tab colour starts as the default text
		// colour.
		tabPaint.setColor(textColor);
		tabPaint.setStyle(Style.FILL);
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.FILL);
		Typeface typeface = ResourcesCompat.getFont(context,
				R.font.oswald_regular);
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(scaler.sizeScaledToPx(TEXT_SIZE));
		textPaint.setTextAlign(Align.CENTER);
		dateFormat = new I18nDateFormatter(context, "E");
		deselectInterpolator = new AccelerateInterpolator();
		moveInterpolator = new AccelerateDecelerateInterpolator();
		selectInterpolator = new DecelerateInterpolator();
		
		if (attrs == null)
			return;
		// Attributes are applied after the defaults, so XML values take precedence.
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.DayTabBrowserView, 0, 0);
		for (int i = 0; i < a.getIndexCount(); i++) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.DayTabBrowserView_android_textColor) {
				setTextColor(a.getColor(attr, textColor));
			} else if (attr == R.styleable.DayTabBrowserView_tabColor) {
				setTabColor(a.getColor(attr, tabPaint.getColor()));
			}
		}
		a.recycle();
	}
	
	public int getTabCount() {
		return tabCount;
	}

	public void setTabCount(int tabCount) {
		this.tabCount = tabCount;
		// Today lands on index tabCount-2, the last tab that can be selected, with one later day
		// after it. With 8 tabs the start is today minus 6, today is index 6 and tomorrow is index
		// 7.
		startDate = new LocalDate().minusDays(tabCount-2);
	}
	
	public int getTabWidth() {
		return tabWidth;
	}

	public void setTabWidth(int tabWidth) {
		this.tabWidth = tabWidth;
	}
	
	public int getTabHeight() {
		return tabHeight;
	}

	public void setTabHeight(int tabHeight) {
		this.tabHeight = tabHeight;
	}
	
	public float getTabTextSize() {
		return textPaint.getTextSize();
	}

	/**
	 * Sets the text size for both the week day name and the day number.
	 *
	 * @param textSize the text size
	 */
	public void setTabTextSize(float textSize) {
		textPaint.setTextSize(textSize);
	}

	/**
	 * Returns the Y position of the text base line for week day names.
	 *
	 * @return the base Y position of week day names
	 */
	public float getWeekDayBase() {
		return weekDayBase;
	}

	/**
	 * Sets the y-position for the text base of week day name letters.
	 *
	 * @param weekDayBase the y-position for the text base
	 */
	public void setWeekDayBase(float weekDayBase) {
		this.weekDayBase = weekDayBase;
	}

	/**
	 * Returns the base Y position of day numbers.
	 *
	 * @return the base Y position of day numbers
	 */
	public float getDateBase() {
		return dateBase;
	}

	/**
	 * Sets the base y-position of day numbers.
	 *
	 * @param dateBase the base y-position of day numbers
	 */
	public void setDateBase(float dateBase) {
		this.dateBase = dateBase;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();

		// Dates are stored as yyyy-MM-dd strings. The selected-date key is left out when there is
		// no selection.
		bundle.putString(STATE_KEY_START_DATE,
				startDate.toString("yyyy-MM-dd"));
		if (selectedDate != null) {
			bundle.putString(STATE_KEY_SELECTED_DATE,
					selectedDate.toString("yyyy-MM-dd"));
		}

		return new SavedState(superState, bundle);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable parcelable) {
		if (!(parcelable instanceof SavedState)) {
			super.onRestoreInstanceState(parcelable);
			return;
		}
		SavedState state = (SavedState) parcelable;
		super.onRestoreInstanceState(state.getSuperState());
		Bundle bundle = state.getBundle();

		DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");
		startDate = dateFormat.parseLocalDate(
				bundle.getString(STATE_KEY_START_DATE));
		// If the key is absent, selectedDate keeps its current value rather than being set to
		// null.
		if (bundle.containsKey(STATE_KEY_SELECTED_DATE)) {
			selectedDate = dateFormat.parseLocalDate(
					bundle.getString(STATE_KEY_SELECTED_DATE));
		}
	}

	/**
	 * Sets the color for text.
	 *
	 * @param color the color
	 * @see android.R.attr#textColor
	 */
	public void setTextColor(int color) {
		textColor = color;
	}
	
	public void setTabColor(int color) {
		tabPaint.setColor(color);
	}
	
	/**
	 * Returns the first date in the list of currently visible dates.
	 *
	 * @return the date of the first visible tab
	 */
	public LocalDate getStartDate() {
		return startDate;
	}

	/**
	 * Sets the first date in the list of visible dates.
	 *
	 * @param startDate the date of the first visible tab
	 */
	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}
	
	public LocalDate getSelectedDate() {
		return selectedDate;
	}

	public void setSelectedDate(LocalDate date) {
		selectedDate = date;
	}
	
	public void setOnDayClickListener(OnDayClickListener listener) {
		this.onDayClickListener = listener;
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// invalidate() redraws the tabs without the animation offsets that stopAnimations has just
		// reset.
		if (visibility != VISIBLE) {
			// Stop the animations so that they aren't running in the
			// background anymore.
			stopAnimations();
			invalidate();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Stop the animations so that they aren't running in the background
		// anymore.
		stopAnimations();
		
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = tabCount * tabWidth;
		int widthMode = MeasureSpec.getMode(widthSpec);
		int widthSize = MeasureSpec.getSize(widthSpec);
		// Without an exact size the natural width tabCount*tabWidth is used unless the parent
		// allows less. Height likewise falls back to tabHeight.
		if (widthMode == MeasureSpec.EXACTLY ||
				(widthMode == MeasureSpec.AT_MOST && width >= widthSize)) {
			width = widthSize;
		}
		int heightMode = MeasureSpec.getMode(heightSpec);
		int heightSize = MeasureSpec.getSize(heightSpec);
		int height = heightSize;
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			height = tabHeight;
		} else if (heightMode == MeasureSpec.AT_MOST && tabHeight < heightSize) {
			height = tabHeight;
		}
		// The width left over after the tabs is spread over the tabCount-1 gaps. A width of 300
		// with 8 tabs of 30 gives (300-240)/7, about 8.57 px per gap.
		tabSpace = ((float)width - (float)tabWidth * tabCount) / (tabCount - 1);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int selectedIndex = getSelectedDateIndex();
		float tabTop = getHeight() - tabHeight;
		// The bottom edge sits tabRadius below the view, so only the top corners show as rounded.
		float tabBottom = getHeight() + tabRadius;
		
		// Draw bottom tabs
		if (animDeselectIndex != -1) {
			// Tab lefts are rounded to whole pixels, the same as the text centres in drawTabText,
			// so text and tabs stay aligned.
			float left = Math.round(animDeselectIndex *
					(tabWidth + tabSpace)) + animXOffset;
			float top = tabTop + animDeselectYOffset;
			canvas.drawRoundRect(left, top, left+tabWidth,
					tabBottom + animDeselectYOffset, tabRadius, tabRadius,
					tabPaint);
		}
		if (selectedIndex != -1) {
			float left = Math.round(selectedIndex *
					(tabWidth + tabSpace)) + animXOffset;
			float top = (tabTop + animSelectYOffset);
			canvas.drawRoundRect(left, top, left+tabWidth,
					tabBottom + animSelectYOffset, tabRadius, tabRadius,
					tabPaint);
		}
		
		// Draw tab texts
		LocalDate date = startDate.minusDays(1);
		// One extra tab is drawn beyond each edge so that, while animXOffset is nonzero, the day
		// sliding in is already painted.
		for (int i = -1; i <= tabCount; i++) {
			if (i == animDeselectIndex) {
				drawAnimatingTabText(canvas, date, i, animDeselectYOffset);
			} else if (i == selectedIndex && animSelectYOffset > 0.0f) {
				drawAnimatingTabText(canvas, date, i, animSelectYOffset);
			} else {
				int color = ((i == selectedIndex) ? Color.WHITE : textColor);
				drawTabText(canvas, date, i, color);
			}
			date = date.plusDays(1);
		}
	}
	
	/**
	 * Draws texts in the text color when they are above yTabs, and in white
	 * when they are below. This method is used to draw texts where their color
	 * changes because the tab moves down.
	 *
	 * @param canvas the canvas to draw on
	 * @param date the date to draw the text for
	 * @param index the index of the tab to draw the text on
	 * @param yTabs the Y offset at which the tab becomes visible
	 */
	private void drawAnimatingTabText(Canvas canvas, LocalDate date, int index,
			float yTabs) {
		float tabTop = getHeight() - tabHeight;
		
		// Text above the tab is in the text color
		canvas.save();
		// The clip line is the current top of the moving tab. Text above it is drawn in textColor,
		// and text below it is drawn in white on the tab.
		canvas.clipRect(0.0f, 0.0f, getWidth(), tabTop + yTabs);
		drawTabText(canvas, date, index, textColor);
		canvas.restore();
		
		// Text inside the tab is in white
		canvas.save();
		canvas.clipRect(0.0f, tabTop + yTabs, getWidth(), getHeight());
		drawTabText(canvas, date, index, Color.WHITE);
		canvas.restore();
	}
	
	private void drawTabText(Canvas canvas, LocalDate date, int index,
			int color) {
		textPaint.setColor(color);
		float centerX = Math.round(index * (tabWidth + tabSpace)) +
				animXOffset + (tabWidth/2.0f);
		String txt = dateFormat.format(date).toUpperCase();
		canvas.drawText(txt, centerX, weekDayBase, textPaint);
		txt = Integer.toString(date.getDayOfMonth());
		canvas.drawText(txt, centerX, dateBase, textPaint);
	}
	
	private int getSelectedDateIndex() {
		if (selectedDate == null)
			return -1;
		int index = Days.daysBetween(startDate, selectedDate).getDays();
		// Only indices 1 to tabCount-2 can show as selected. The outer two tabs are scroll
		// targets, so a selected date on or past them yields -1 and no selected tab is drawn.
		if (index < 1 || index >= tabCount-1)
			return -1;
		return index;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchEventDown(event.getX());
			break;
		case MotionEvent.ACTION_UP:
			onTouchEventUp(event.getX());
			break;
		case MotionEvent.ACTION_CANCEL:
			onTouchEventCancel();
			break;
		}
		// The event is always consumed. If ACTION_DOWN were not consumed, the view would not
		// receive the ACTION_UP of that gesture.
		return true;
	}
	
	private void onTouchEventDown(float x) {
		touchedIndex = getTabIndexForPosition(x);
	}
	
	private void onTouchEventUp(float x) {
		// The down index is read and reset before comparing. An up event with no matching down
		// therefore never counts as a click.
		int touchedIndex = this.touchedIndex;
		this.touchedIndex = -1;
		int index = getTabIndexForPosition(x);
		if (index != -1 && index == touchedIndex) {
			performClick();
			onClickIndex(index);
		}
	}
	
	private void onTouchEventCancel() {
		touchedIndex = -1;
	}
	
	private int getTabIndexForPosition(float x) {
		// Each tab's hit area reaches half a gap past both sides. With tabWidth 30 and tabSpace
		// 10, x from 0 to just under 35 gives index 0 and x 35 gives index 1. The clamp maps
		// touches past either end to the edge tabs.
		float startX = -tabSpace/2.0f;
		float pos = x - startX;
		int index = (int)Math.floor(pos / (tabWidth+tabSpace));
		return Math.max(0, Math.min(tabCount-1, index));
	}
	
	private void onClickIndex(int index) {
		// Clears the chain and offsets of any animation still running, so a fast second click
		// starts from a rest state.
		stopAnimations();
		int oldIndex = getSelectedDateIndex();
		// Clicking an edge tab shifts startDate by one day so that the clicked date moves to index
		// 1 or tabCount-2, where it can be drawn as selected.
		selectedDate = startDate.plusDays(index);
		if (index == 0) {
			startDate = startDate.minusDays(1);
			startMoveAnimation(oldIndex, 1);
		} else if (index == tabCount-1) {
			startDate = startDate.plusDays(1);
			startMoveAnimation(oldIndex, -1);
		} else {
			startDeselectSelectAnimation(oldIndex);
		}
		if (onDayClickListener != null)
			onDayClickListener.onDayClick(this, selectedDate);
	}
	
	/**
	 * Starts a move animation.
	 *
	 * @param deselectIndex the index of the tab to be deselected, or -1
	 * @param direction the direction of the move (1 to move to an earlier day
	 * or -1 to move to a later day)
	 */
	private void startMoveAnimation(int deselectIndex, int direction) {
		// Create deselect and select animation
		animXOffset = -direction * (tabWidth + tabSpace);
		animSelectYOffset = tabHeight;
		if (deselectIndex != -1) {
			// startDate has already shifted by one day, so the old selection's index moves by the
			// same direction to stay on the same date.
			animDeselectIndex = deselectIndex + direction;
			animDeselectYOffset = 0.0f;
			animChain.add(new DeselectAnimationTask(animDeselectIndex,
					ANIM_MOVE_DURATION));
		}
		
		// Move all tabs
		animChain.add(new MoveAnimationTask(direction));
		
		// Select the selected day
		animChain.add(new SelectAnimationTask(ANIM_MOVE_DURATION));
		
		// Run the animations
		invalidate();
		runNextAnimation();
	}
	
	/**
	 * Starts a deselect/select animation. If deselectIndex is -1, only a
	 * select animation is started.
	 *
	 * @param deselectIndex the index of the tab to deselect, or -1 to start
	 * only the select animation
	 */
	private void startDeselectSelectAnimation(int deselectIndex) {
		animSelectYOffset = tabHeight;
		if (deselectIndex == -1) {
			animChain.add(new SelectAnimationTask(ANIM_SELECT_DURATION));
		} else {
			animDeselectIndex = deselectIndex;
			animDeselectYOffset = 0.0f;
			animChain.add(new DeselectSelectAnimationTask(deselectIndex));
		}
		invalidate();
		runNextAnimation();
	}
	
	/**
	 * Runs the next animation frame of a deselect animation. For every
	 * invocation, the total elapsed time for the animation is sent.
	 *
	 * @param task the animation task; nothing is done if it isn't the current
	 * animation in animChain
	 * @param elapsedTime the total elapsed time for the animation in
	 * milliseconds
	 */
	private void runDeselectAnimation(DeselectAnimationTask task,
			long elapsedTime) {
		// Each task checks that it is still first in animChain. A frame posted by a task that was
		// stopped or replaced then does nothing, even if it runs after the chain has changed.
		if (animChain.isEmpty() || animChain.get(0) != task)
			return;
		// Progress is clamped to 0..1. At 50 ms of a 100 ms duration it is 0.5, and late frames
		// past the duration stay at 1.
		float progress = Math.max(0, Math.min(1, elapsedTime/
				(float)task.duration));
		updateDeselectAnimation(task.index, progress);
		if (progress >= 1.0f) {
			animChain.remove(0);
			runNextAnimation();
		}
	}
	
	/**
	 * Updates the index and Y offset for the deselect animation.
	 *
	 * @param index the tab in the animation
	 * @param progress the progress of the animation, as a value between zero
	 * (beginning) and one (end)
	 */
	private void updateDeselectAnimation(int index, float progress) {
		float factor = deselectInterpolator.getInterpolation(progress);
		animDeselectIndex = index;
		// The offset grows from 0 to tabHeight, moving the old tab fully below the view.
		animDeselectYOffset = factor * tabHeight;
		invalidate();
	}
	
	/**
	 * Runs the next animation frame of a select animation.
	 *
	 * @param task the animation task; nothing is done if it isn't the current
	 * animation in animChain
	 * @param elapsedTime the total elapsed time for the animation in
	 * milliseconds
	 */
	private void runSelectAnimation(SelectAnimationTask task,
			long elapsedTime) {
		if (animChain.isEmpty() || animChain.get(0) != task)
			return;
		float progress = Math.max(0, Math.min(1, elapsedTime/
				(float)task.duration));
		updateSelectAnimation(progress);
		if (progress >= 1.0f) {
			animChain.remove(0);
			runNextAnimation();
		}
	}
	
	/**
	 * Updates the Y offset for the select animation.
	 *
	 * @param progress the progress of the animation, as a value between zero
	 * (beginning) and one (end)
	 */
	private void updateSelectAnimation(float progress) {
		float factor = selectInterpolator.getInterpolation(progress);
		// The offset falls from tabHeight, with the tab fully below the view, to 0 at its resting
		// place.
		animSelectYOffset = (1.0f - factor) * tabHeight;
		invalidate();
	}
	
	/**
	 * Runs the next animation frame of a move animation.
	 *
	 * @param task the animation task; nothing is done if it isn't the current
	 * animation in animChain
	 * @param elapsedTime the total elapsed time for the animation in
	 * milliseconds
	 */
	private void runMoveAnimation(MoveAnimationTask task, long elapsedTime) {
		if (animChain.isEmpty() || animChain.get(0) != task)
			return;
		// The move step always lasts ANIM_MOVE_DURATION, whatever duration the other steps in the
		// chain use.
		float progress = Math.max(0, Math.min(1, elapsedTime/
				(float)ANIM_MOVE_DURATION));
		float factor = moveInterpolator.getInterpolation(progress);
		// The offset runs from one full slot, (tabWidth + tabSpace), toward 0 as the interpolation
		// factor reaches 1.
		animXOffset = -task.direction * (tabWidth + tabSpace) * (1.0f - factor);
		invalidate();
		if (progress >= 1.0f) {
			animChain.remove(0);
			runNextAnimation();
		}
	}
	
	/**
	 * Runs the next animation frame of a deselect/select animation.
	 *
	 * @param task the animation task; nothing is done if it isn't the current
	 * animation in animChain
	 * @param elapsedTime the total elapsed time for the animation in
	 * milliseconds
	 */
	private void runDeselectSelectAnimation(DeselectSelectAnimationTask task,
			long elapsedTime) {
		if (animChain.isEmpty() || animChain.get(0) != task)
			return;
		float progress = Math.max(0, Math.min(1, elapsedTime/
				(float)ANIM_SELECT_DURATION));
		updateDeselectAnimation(task.deselectIndex, progress);
		updateSelectAnimation(progress);
		if (progress >= 1.0f) {
			animChain.remove(0);
			runNextAnimation();
		}
	}
	
	/**
	 * Starts the next animation in animChain. If animChain is empty, stops the
	 * animations.
	 */
	private void runNextAnimation() {
		// An empty chain means the last step has finished. stopAnimations then resets every offset
		// to its rest value.
		if (animChain.isEmpty()) {
			stopAnimations();
		} else {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			// A cancelled Timer cannot schedule again, so each animation gets a new Timer. Each
			// task is scheduled only once because it is removed from the chain when it finishes.
			timer = new Timer();
			timer.schedule(animChain.get(0), 0, ANIMATE_INTERVAL);
		}
	}
	
	/**
	 * Stops all animations.
	 */
	private void stopAnimations() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		animDeselectIndex = -1;
		animDeselectYOffset = 0.0f;
		animSelectYOffset = 0.0f;
		animXOffset = 0.0f;
		animChain.clear();
	}
	
	private class DeselectAnimationTask extends TimerTask {
		/**
		 * startTime holds the system time at which the animation first began.
		 */
		private long startTime = 0;
		private int index;
		private int duration;
		
		public DeselectAnimationTask(int index, int duration) {
			this.index = index;
			this.duration = duration;
		}
		
		@Override
		public void run() {
			long currentTime = System.currentTimeMillis();
			// 0 marks "not started". The first run records the clock, so elapsed time counts from
			// the first frame, not from construction.
			if (startTime == 0L) {
				startTime = currentTime;
			}
			// Timer callbacks run on the timer's own thread. The frame is posted to handler, which
			// belongs to the thread that created the view, so the view state and invalidate() are
			// only touched there.
			handler.post(() -> runDeselectAnimation(this, currentTime - startTime));
		}
	}
	
	private class SelectAnimationTask extends TimerTask {
		/**
		 * startTime holds the system time at which the animation first began.
		 */
		private long startTime = 0;
		private int duration;
		
		public SelectAnimationTask(int duration) {
			this.duration = duration;
		}
		
		@Override
		public void run() {
			long currentTime = System.currentTimeMillis();
			if (startTime == 0L) {
				startTime = currentTime;
			}
			handler.post(() -> runSelectAnimation(this, currentTime - startTime));
		}
	}
	
	private class MoveAnimationTask extends TimerTask {
		/**
		 * startTime holds the system time at which the animation first began.
		 */
		private long startTime = 0;
		private int direction;
		
		public MoveAnimationTask(int direction) {
			this.direction = direction;
		}
		
		@Override
		public void run() {
			long currentTime = System.currentTimeMillis();
			if (startTime == 0L) {
				startTime = currentTime;
			}
			handler.post(() -> runMoveAnimation(this, currentTime - startTime));
		}
	}
	
	private class DeselectSelectAnimationTask extends TimerTask {
		/**
		 * startTime holds the system time at which the animation first began.
		 */
		private long startTime = 0;
		private int deselectIndex;
		
		public DeselectSelectAnimationTask(int deselectIndex) {
			this.deselectIndex = deselectIndex;
		}
		
		@Override
		public void run() {
			long currentTime = System.currentTimeMillis();
			if (startTime == 0L) {
				startTime = currentTime;
			}
			handler.post(() -> runDeselectSelectAnimation(this, currentTime - startTime));
		}
	}
}
