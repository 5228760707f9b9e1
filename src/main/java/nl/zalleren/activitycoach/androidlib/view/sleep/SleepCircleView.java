/*
 * Custom view that paints a filled disc with a ring split into coloured arcs by each sleep stage's
 * share of the minutes. It can also write the light-plus-deep total on two text lines, with an
 * icon placed below. Sizes come from scaled units in init, and XML attributes can then override
 * the colour, stroke and stage widths, the icon width and whether the total is shown.
 * setStageMinutes fills a map that both onDraw and startAnimation read. While an animator exists,
 * its 0 to 1 fraction limits how far round the coloured arcs reach, and the rest of the ring is
 * painted white. The animator is cancelled and cleared on stopAnimation, when the window is hidden
 * and on detachment.
 */
package nl.zalleren.activitycoach.androidlib.view.sleep;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.sleep.SleepStage;
import nl.zalleren.activitycoach.androidlib.fragment.sleep.SleepUtils;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class SleepCircleView extends View {
	/**
	 * Milliseconds per degree of sweep, so a full 360-degree circle takes round(360 * 1.5) = 540
	 * ms.
	 */
	private static final float ANIM_SPEED = 1.5f;

	/**
	 * The default sizes below are in scaled units and are turned into pixels in init through
	 * ScaledViewUtils.
	 */
	private static final int DEFAULT_SIZE = 122;
	private static final float DEFAULT_STROKE_WIDTH = 2f;
	private static final float DEFAULT_STAGES_WIDTH = 9f;
	private static final int ICON_WIDTH = 38;
	private static final int ICON_HEIGHT = 23;

	/**
	 * Vertical offsets measured from the top of the disc: the baselines of the two text lines, and
	 * the top of the icon when the total is shown.
	 */
	private static final int TEXT_BASE_LINE1 = 48;
	private static final int TEXT_BASE_LINE2 = 68;
	private static final int VALUE_TEXT_SIZE = 15;
	private static final int VALUE_NUMBER_SIZE = 18;
	private static final int VALUE_ICON_TOP = 77;

	private Paint circlePaint;
	private Paint stagePaint;
	private Paint totalValueTextPaint;
	private Paint totalValueNumberPaint;
	private int prefSize;
	private float strokeWidth;
	private float stagesWidth;
	private Drawable icon;
	private int iconWidth;
	private int iconHeight;
	private float textBaseLine1;
	private float textBaseLine2;
	private String textLine2;
	private float textLine2Width;
	private int valueIconTop;
	/**
	 * Order in which the stage arcs are laid clockwise from the top of the ring.
	 */
	private List<SleepStage> stageList;
	/**
	 * Minutes per stage; a stage absent from the map counts as zero.
	 */
	private Map<SleepStage,Integer> stageMinutes = new LinkedHashMap<>();
	private boolean showTotalSleep = true;

	private int color = 0xff000000;
	private ValueAnimator animator = null;

	/** Used in {@link #onDraw(Canvas)} method. */
	private final RectF stagesRect = new RectF();
	/**
	 * Holds up to four segments alternating number and unit, such as 2, hours, 15, minutes; a null
	 * marks the end, and the widths array holds each segment's measured width.
	 */
	private final String[] totalValueSegments = new String[4];
	private final float[] totalValueWidths = new float[4];

	public SleepCircleView(Context context) {
		super(context);
		init(context, null);
	}

	public SleepCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SleepCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		ScaledViewUtils utils = new ScaledViewUtils(context);

		prefSize = Math.round(utils.sizeScaledToPx(DEFAULT_SIZE));
		strokeWidth = utils.sizeScaledToPx(DEFAULT_STROKE_WIDTH);
		stagesWidth = utils.sizeScaledToPx(DEFAULT_STAGES_WIDTH);
		icon = ContextCompat.getDrawable(context, R.drawable.icon_sleep_circle);
		iconWidth = Math.round(utils.sizeScaledToPx(ICON_WIDTH));
		iconHeight = Math.round(utils.sizeScaledToPx(ICON_HEIGHT));
		prefSize = Math.round(utils.sizeScaledToPx(DEFAULT_SIZE));

		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);

		stagePaint = new Paint();
		stagePaint.setAntiAlias(true);
		stagePaint.setStyle(Paint.Style.STROKE);
		stagePaint.setStrokeWidth(stagesWidth);
		stagePaint.setStrokeCap(Paint.Cap.BUTT);
		stageList = Arrays.asList(SleepStage.AWAKE, SleepStage.LIGHT,
				SleepStage.DEEP);

		totalValueNumberPaint = new Paint();
		totalValueNumberPaint.setAntiAlias(true);
		totalValueNumberPaint.setStyle(Paint.Style.FILL);
		totalValueNumberPaint.setColor(0xffffffff);
		totalValueNumberPaint.setTextSize(
				utils.sizeScaledToPx(VALUE_NUMBER_SIZE));
		totalValueNumberPaint.setTypeface(
				ResourcesCompat.getFont(context, R.font.oswald_semibold));

		totalValueTextPaint = new Paint();
		totalValueTextPaint.setAntiAlias(true);
		totalValueTextPaint.setStyle(Paint.Style.FILL);
		totalValueTextPaint.setColor(0xffffffff);
		totalValueTextPaint.setTextSize(utils.sizeScaledToPx(VALUE_TEXT_SIZE));
		totalValueTextPaint.setTypeface(ResourcesCompat.getFont(context,
				R.font.oswald_semibold));

		textBaseLine1 = utils.sizeScaledToPx(TEXT_BASE_LINE1);
		textBaseLine2 = utils.sizeScaledToPx(TEXT_BASE_LINE2);
		textLine2 = I18n.ts(context, "of_sleep");
		textLine2Width = totalValueTextPaint.measureText(textLine2);
		valueIconTop = Math.round(utils.sizeScaledToPx(VALUE_ICON_TOP));

		if (attrs == null) return;

		Resources.Theme theme = context.getTheme();
		TypedArray ta = theme.obtainStyledAttributes(attrs,
				R.styleable.SleepCircleView, 0, 0);
		for (int i=0; i<ta.length(); i++) {
			int attr = ta.getIndex(i);
			if (attr == R.styleable.SleepCircleView_android_color) {
				setColor(ta.getColor(attr, color));
			} else if (attr == R.styleable.SleepCircleView_showTotalSleep) {
				setShowTotalSleep(ta.getBoolean(attr, showTotalSleep));
			} else if (attr == R.styleable.SleepCircleView_strokeDimension) {
				// Dimensions read from XML are converted from resource pixels to screen pixels;
				// the fallback is the current value converted the other way.
				setStrokeWidth(utils.sizeResPxToScreenPx(
						ta.getDimension(attr,
								utils.sizeScreenPxToResPx(strokeWidth))));
			} else if (attr == R.styleable.SleepCircleView_stagesDimension) {
				setStagesWidth(utils.sizeResPxToScreenPx(
						ta.getDimension(attr,
								utils.sizeScreenPxToResPx(stagesWidth))));
			} else if (attr == R.styleable.SleepCircleView_iconWidth) {
				// Goes through setIconWidth so the height is rescaled to keep the icon's aspect
				// ratio.
				setIconWidth(Math.round(utils.sizeResPxToScreenPx(
						ta.getDimension(attr, utils.sizeScreenPxToResPx(
								iconWidth)))));
			}
		}
		ta.recycle();
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isShowTotalSleep() {
		return showTotalSleep;
	}

	public void setShowTotalSleep(boolean showTotalSleep) {
		this.showTotalSleep = showTotalSleep;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public float getStagesWidth() {
		return stagesWidth;
	}

	public void setStagesWidth(float stagesWidth) {
		this.stagesWidth = stagesWidth;
		stagePaint.setStrokeWidth(stagesWidth);
	}

	public void setStageMinutes(SleepStage stage, int minutes) {
		stageMinutes.put(stage, minutes);
	}

	/**
	 * Keeps the 38:23 ratio of the default icon size, so a width of 76 gives round(76 * 23 / 38.0)
	 * = 46; the product is taken in int before the float division.
	 */
	private void setIconWidth(int iconWidth) {
		int iconHeight = Math.round(iconWidth * ICON_HEIGHT / (float)ICON_WIDTH);
		this.iconWidth = iconWidth;
		this.iconHeight = iconHeight;
	}

	/**
	 * Restarts from zero each time. When no stage has any minutes, nothing is animated and the
	 * plain white ring is drawn.
	 */
	public void startAnimation() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}

		int totalMinutes = 0;
		for (int minutes : stageMinutes.values()) totalMinutes += minutes;

		if (totalMinutes == 0) return;

		// duration of a full circle in milliseconds
		int animDuration = Math.round(360f * ANIM_SPEED);
		// The animated value is the fraction of the full circle read in drawStages; each update
		// only invalidates, so onDraw redraws the ring with the new fraction.
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(animDuration);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addUpdateListener(this::onAnimate);
		animator.start();
		invalidate();
	}

	private void onAnimate(ValueAnimator animator) {
		invalidate();
	}

	public void stopAnimation() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		// Redrawing without an animator paints the full ring, since drawStages then uses a
		// fraction of 1.
		invalidate();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Hiding the window stops the animation and leaves the ring drawn complete.
		if (animator != null && visibility != VISIBLE) {
			animator.cancel();
			animator = null;
			invalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize;
		{
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			widthSize = MeasureSpec.getSize(widthMeasureSpec);
			// UNSPECIFIED takes the preferred size, AT_MOST caps it at the limit, and EXACTLY
			// keeps the given size. Width and height are handled independently, so the measured
			// view need not be square.
			if (widthMode == MeasureSpec.UNSPECIFIED) {
				widthSize = prefSize;
			} else if (widthMode == MeasureSpec.AT_MOST) {
				if (prefSize < widthSize) widthSize = prefSize;
			}
		}

		int heightSize;
		{
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			heightSize = MeasureSpec.getSize(heightMeasureSpec);
			if (heightMode == MeasureSpec.UNSPECIFIED) {
				heightSize = prefSize;
			} else if (heightMode == MeasureSpec.AT_MOST) {
				if (prefSize < heightSize) heightSize = prefSize;
			}
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The disc is drawn in the largest square centred in the view; for example, 200 x 122
		// gives size 122, left 39 and top 0.
		int size = Math.min(getWidth(), getHeight());
		if (size == 0) return;

		float left = (getWidth() - size) / 2f;
		float top = (getHeight() - size) / 2f;
		float cx = left + (size / 2f);
		float cy = top + (size / 2f);
		float cr = size / 2f;

		circlePaint.setColor(color);
		canvas.drawCircle(cx, cy, cr, circlePaint);

		// The sum covers every stage in the map, awake included, so the arcs are shares of the
		// whole period.
		int totalMinutes = 0;
		for (int minutes : stageMinutes.values()) totalMinutes += minutes;

		// Radius of the ring's centre line. The stroke is centred on the path, so subtracting half
		// the stage width plus strokeWidth leaves a strokeWidth-wide band of disc colour outside
		// the ring.
		float sr = cr - strokeWidth - (stagesWidth / 2f);
		if (totalMinutes == 0) {
			stagePaint.setColor(0xffffffff);
			canvas.drawCircle(cx, cy, sr, stagePaint);
		} else {
			drawStages(canvas, cx, cy, sr, totalMinutes);
		}

		int iconLeft = Math.round(cx - (iconWidth / 2f));
		int iconTop;
		// With the total shown, the icon sits at a fixed offset from the disc top, under the text;
		// otherwise it is centred in the disc.
		if (showTotalSleep) {
			top = cy - cr;
			drawTotalValue(canvas, cx, top);
			iconTop = Math.round(top + valueIconTop);
		} else {
			iconTop = Math.round(cy - (iconHeight / 2f));
		}

		icon.setBounds(iconLeft, iconTop,
				iconLeft + iconWidth, iconTop + iconHeight);
		icon.draw(canvas);
	}

	private void drawStages(Canvas canvas, float cx, float cy, float sr,
			int totalMinutes) {
		stagesRect.set(cx - sr, cy - sr, cx + sr, cy + sr);

		float alpha;
		if (animator != null) {
			alpha = (float) animator.getAnimatedValue();
		} else {
			alpha = 1f;
		}

		// Walks the stages in stageList order, adding each stage's minutes to a running sum so
		// that each arc ends at its cumulative share, clipped to the animated fraction. With awake
		// 30, light 60, deep 30 and fraction 0.5, awake spans 0 to 0.25, light is clipped to 0.25
		// to 0.5 and the loop stops, leaving 0.5 to 1 for the white arc below. At fraction 1 the
		// three arcs end at 0.25, 0.75 and 1.
		float minutes = 0f;
		float startAlpha = 0f;
		for (SleepStage stage : stageList) {
			int stageMinutes = 0;
			if (this.stageMinutes.containsKey(stage)) {
				stageMinutes = this.stageMinutes.get(stage);
			}
			// A stage with zero minutes is skipped, so it draws nothing and does not move the
			// start of the next arc.
			if (stageMinutes == 0) continue;

			minutes += stageMinutes;
			float stageAlpha = minutes / totalMinutes;
			stageAlpha = Math.min(alpha, stageAlpha);

			if (stageAlpha > startAlpha) {
				drawStageArc(canvas, stage, startAlpha, stageAlpha);
			}

			if (stageAlpha == alpha) {
				startAlpha = stageAlpha;
				break;
			}
			startAlpha = stageAlpha;
		}

		// Whatever part of the ring the animation or the listed stages have not reached is painted
		// white.
		if (startAlpha < 1f) drawStageArc(canvas, null, startAlpha, 1f);
	}

	private void drawStageArc(Canvas canvas, SleepStage stage,
			float startAlpha, float endAlpha) {
		int color;
		if (stage != null) {
			switch (stage) {
			case AWAKE: color = SleepUtils.AWAKE_COLOR; break;
			case LIGHT: color = SleepUtils.LIGHT_COLOR; break;
			case DEEP: color = SleepUtils.DEEP_COLOR; break;
			default: color = 0xffffffff; break;
			}
		} else {
			color = 0xffffffff;
		}
		stagePaint.setColor(color);
		// Fractions map to degrees with 0 at the top: -90 degrees is twelve o'clock on a Canvas
		// and the sweep runs clockwise, so 0.25 to 0.5 spans three to six o'clock.
		canvas.drawArc(stagesRect,
				startAlpha * 360f - 90f,
				(endAlpha - startAlpha) * 360f,
				false,
				stagePaint);
	}

	private void drawTotalValue(Canvas canvas,
			float cx, float top) {
		float width;

		createTotalValueSegments();
		int i = 0;
		width = 0f;
		// The first pass measures each segment, numbers at even indexes with the number paint and
		// units at odd ones with the text paint, so the whole first line can be centred on cx.
		while (i < totalValueSegments.length) {
			String segment = totalValueSegments[i];
			if (segment == null) break;
			float segmentWidth;
			if (i % 2 == 0) {
				segmentWidth = totalValueNumberPaint.measureText(segment);
			} else {
				segmentWidth = totalValueTextPaint.measureText(segment);
			}
			totalValueWidths[i] = segmentWidth;
			width += segmentWidth;
			i++;
		}

		float left = cx - (width / 2f);
		float line1Top = top + textBaseLine1;
		i = 0;
		while (i < totalValueSegments.length) {
			String segment = totalValueSegments[i];
			if (segment == null) break;
			width = totalValueWidths[i];
			Paint paint;
			if (i % 2 == 0) {
				paint = totalValueNumberPaint;
			} else {
				paint = totalValueTextPaint;
			}
			canvas.drawText(segment, left, line1Top, paint);
			left += width;
			i++;
		}

		left = cx - (textLine2Width / 2f);
		top = top + textBaseLine2;
		canvas.drawText(textLine2, left, top, totalValueTextPaint);
	}

	/**
	 * Totals only light and deep minutes. Under an hour it writes the minutes and a minute unit,
	 * such as 45. Otherwise it writes hours and an hour unit, plus minutes and a minute unit when
	 * the hour is not whole, so 135 gives 2, hour unit, 15, minute unit. Zero takes the hour
	 * branch and shows 0 with the hour unit.
	 */
	private void createTotalValueSegments() {
		Context context = getContext();
		// Clearing first matters because the draw loops stop at the first null, and a shorter
		// result must not leave stale segments behind.
		Arrays.fill(totalValueSegments, null);
		Arrays.fill(totalValueWidths, 0);

		int totalMinutes = 0;
		if (stageMinutes.containsKey(SleepStage.LIGHT)) {
			totalMinutes += stageMinutes.get(SleepStage.LIGHT);
		}
		if (stageMinutes.containsKey(SleepStage.DEEP)) {
			totalMinutes += stageMinutes.get(SleepStage.DEEP);
		}

		if (totalMinutes == 0 || totalMinutes >= 60) {
			int hours = totalMinutes / 60;
			int minutes = totalMinutes % 60;
			totalValueSegments[0] = Integer.toString(hours);
			// The unit label is the translated period with its {hour} placeholder removed and
			// trimmed.
			String str = I18n.ts(context, "period_hour")
					.replaceAll("\\{hour\\}", "").trim();
			totalValueSegments[1] = I18n.ts(context, str);
			if (minutes == 0) return;
			totalValueSegments[2] = " " + minutes;
			str = I18n.ts(context, "period_minute")
					.replaceAll("\\{minute\\}", "").trim();
			totalValueSegments[3] = str;
			return;
		}
		totalValueSegments[0] = Integer.toString(totalMinutes);
		String str = I18n.ts(context, "period_minute")
				.replaceAll("\\{minute\\}", "").trim();
		totalValueSegments[1] = I18n.ts(context, str);
	}
}
