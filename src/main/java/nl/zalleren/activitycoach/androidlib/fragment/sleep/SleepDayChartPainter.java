package nl.zalleren.activitycoach.androidlib.fragment.sleep;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartCoordinates;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartLayerPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitSleepData;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitSleepDataEntry;

import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;

/**
 * A chart view painter that displays Fitbit sleep data in a chart.
 */
public class SleepDayChartPainter extends ChartLayerPainter {
	/**
	 * The maximum animation duration (in milliseconds).
	 */
	private static final int ANIM_GRAPH_MAX_DURATION = 500;

	private static final float STROKE_WIDTH = 2;

	private static final float Y_OFFSET = 7;

	private float strokeWidth;
	private float yOffset;

	private FitbitSleepData sleepData;
	private LocalDateTime startTime;
	private float yAxisMargin;

	private LinearGradient gradient = null;
	private Paint paint;

	/**
	 * The color values in the graph gradient.
	 */
	private int[] gradientColors;

	/**
	 * The color positions in the graph gradient.
	 */
	private float gradientPositions[];

	/**
	 * The time interpolator for the animation.
	 */
	private TimeInterpolator interpolator;

	private final Path path = new Path();
	private final PaintState paintState = new PaintState();
	private final float[] gradientRange = new float[2];

	/**
	 * Constructs a new Fitbit sleep data chart painter.
	 *
	 * @param context the context
	 * @param sleepData the sleep data
	 * @param startTime the start date/time of the chart
	 * @param yAxisMargin the Y-axis margin
	 */
	public SleepDayChartPainter(Context context, FitbitSleepData sleepData,
			LocalDateTime startTime, float yAxisMargin) {
		ScaledViewUtils viewUtils = new ScaledViewUtils(context);
		// The sizes are converted from scaled units to pixels once, here.
		strokeWidth = viewUtils.sizeScaledToPx(STROKE_WIDTH);
		yOffset = viewUtils.sizeScaledToPx(Y_OFFSET);
		this.sleepData = sleepData;
		this.startTime = startTime;
		this.yAxisMargin = yAxisMargin;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		gradientColors = new int[] { SleepUtils.AWAKE_COLOR, SleepUtils.LIGHT_COLOR,
				SleepUtils.DEEP_COLOR };
		gradientPositions = new float[] { 0, 0.5f, 1.0f };
		interpolator = new AccelerateDecelerateInterpolator();
	}

	@Override
	public boolean isAnimationFinished(ChartCoordinates coordinates,
			long animFrame) {
		return getCurrentAnimXPos(coordinates, animFrame) == null;
	}

	@Override
	public void paint(ChartView chartView, Canvas canvas,
			ChartCoordinates coordinates, long animFrame) {
		Float animXPos = getCurrentAnimXPos(coordinates, animFrame);
		if (animXPos != null) {
			canvas.save();
			// Clip half a stroke beyond the animation front so the leading edge of the line shows
			// in full. The canvas is only saved and restored while animating.
			canvas.clipRect(0, 0, animXPos + strokeWidth/2,
					chartView.getHeight());
		}
		path.reset();
		paintState.reset();
		updateGradient(coordinates);
		List<FitbitSleepDataEntry> levels = sleepData.getLevels().getData();
		FitbitSleepDataEntry previousStage = null;
		// An entry is drawn only when the next one is reached, because its end X is the next
		// entry's start. The last entry ends at its own start plus its seconds. A single entry
		// goes straight to addLastStage, and an empty list draws an empty path.
		for (int i=0; i<levels.size(); i++) {
			FitbitSleepDataEntry stage = levels.get(i);
			if (previousStage != null) {
				addStage(previousStage, stage, coordinates);
			}
			if (i == levels.size()-1) {
				addLastStage(stage, coordinates);
			}
			previousStage = stage;
		}
		canvas.drawPath(path, paint);
		if (animXPos != null) {
			canvas.restore();
		}
	}

	private void updateGradient(ChartCoordinates coordinates) {
		float y0 = getYPosForStage(SleepStage.AWAKE, coordinates);
		float y3 = getYPosForStage(SleepStage.DEEP, coordinates);
		// The shader is rebuilt only when the awake or deep pixel positions change, for example
		// after a resize.
		if (gradient != null && gradientRange[0] == y0 && gradientRange[1] ==
				y3) {
			return;
		}
		gradientRange[0] = y0;
		gradientRange[1] = y3;
		// The gradient runs from the awake line (position 0) to the deep line (position 1).
		gradient = new LinearGradient(0, y0, 0, y3, gradientColors,
				gradientPositions, Shader.TileMode.CLAMP);
		paint.setShader(gradient);
	}

	private void addStage(FitbitSleepDataEntry previousStage,
			FitbitSleepDataEntry stage, ChartCoordinates coordinates) {
		float x = getXPosForTime(stage.getDateTime(), coordinates);
		addStage(previousStage, x, coordinates);
	}

	private void addStage(FitbitSleepDataEntry stage, float x,
			ChartCoordinates coordinates) {
		float y = getYPosForStage(stage, coordinates);
		float y0 = getYPosForStage(SleepStage.AWAKE, coordinates);
		// On the first segment the path starts on the awake line at the stage's start, so the
		// curve always rises or drops from awake.
		if (paintState.currentStageX == null) {
			float startX = getXPosForTime(stage.getDateTime(), coordinates);
			path.moveTo(startX, y0);
			paintState.currentStageX = startX;
			paintState.currentStageY = y0;
			paintState.currentLineX = startX;
		} else if (paintState.currentLineX < paintState.currentStageX) {
			addTransitionStartArc(paintState.currentStageX,
					paintState.currentStageY, y);
		}

		// Corners are rounded only when the segment is at least one stroke wide. Shorter segments
		// get square corners and run the full length to x.
		if (x >= paintState.currentStageX + strokeWidth) {
			addTransitionEndArc(paintState.currentStageX, paintState.currentStageY, y);
			float lineX = x - strokeWidth/2;
			path.lineTo(lineX, y);
			paintState.currentLineX = lineX;
		} else {
			path.lineTo(paintState.currentStageX, y);
			path.lineTo(x, y);
			paintState.currentLineX = x;
		}

		paintState.currentStageX = x;
		paintState.currentStageY = y;
	}

	private void addTransitionStartArc(float x, float y, float newY) {
		//define a rect which is the start point object for the arc
		if (newY < y) {
			//up
			path.arcTo(x-strokeWidth/2, y-strokeWidth/2, x, y, 90, -90, false);
		} else if (newY > y) {
			//down
			path.arcTo(x-strokeWidth/2, y, x, y+strokeWidth/2, 270, 90, false);
		}
	}

	private void addTransitionEndArc(float x, float y, float newY) {
		//define a rect which is the end point for the arc
		if (newY < y) {
			//up
			path.lineTo(x, newY + strokeWidth/2);
			// A vertical line stops half a stroke from the new level, and a quarter arc then turns
			// it into the horizontal segment.
			path.arcTo(x, newY, x + strokeWidth/2, newY + strokeWidth/2, 180, 90, false);
		} else if (newY > y) {
			//down
			path.lineTo(x, newY - strokeWidth/2);
			path.arcTo(x, newY - strokeWidth/2, x + strokeWidth/2, newY, 180, -90, false);
		}
	}

	private void addLastStage(FitbitSleepDataEntry lastStage,
			ChartCoordinates coordinates) {
		float x = getXPosForTime(lastStage.getDateTime().plusSeconds(
				lastStage.getSeconds()), coordinates);
		addStage(lastStage, x, coordinates);
		float y = getYPosForStage(lastStage, coordinates);
		float y0 = getYPosForStage(SleepStage.AWAKE, coordinates);

		// Round the corner from the last level down or up to the awake line if the last segment
		// stopped short.
		if (paintState.currentLineX < paintState.currentStageX) {
			addTransitionStartArc(x, y, y0);
		}
		// The curve always ends back on the awake line.
		path.lineTo(x, y0);
	}

	/**
	 * Returns the X position on the chart for the specified date/time.
	 *
	 * @param time the date/time
	 * @param coordinates the chart coordinates
	 * @return the X position in pixels
	 */
	private float getXPosForTime(LocalDateTime time,
			ChartCoordinates coordinates) {
		// Whole minutes only; seconds are dropped.
		int minutesFromStart = Minutes.minutesBetween(startTime,
				time).getMinutes();
		return coordinates.chartXToPixel(minutesFromStart);
	}

	/**
	 * Returns the Y position on the chart for the specified sleep stage.
	 *
	 * @param stage the sleep stage
	 * @param coordinates the chart coordinates
	 * @return the Y position in pixels
	 */
	private float getYPosForStage(FitbitSleepDataEntry stage,
			ChartCoordinates coordinates) {
		return getYPosForStage(SleepStage.forFitbitStage(stage.getLevel()),
				coordinates);
	}

	private float getYPosForStage(SleepStage stage,
			ChartCoordinates coordinates) {
		float stagePos = switch (stage) {
			// The levels sit one chart unit apart above the margin. With a margin of 0.5 they are
			// deep 0.5, light 1.5 and awake 2.5.
			case AWAKE -> yAxisMargin + 2;
			case LIGHT -> yAxisMargin + 1;
			case DEEP -> yAxisMargin;
			default -> throw new IllegalArgumentException(
					"Invalid sleep stage: " + stage);
		};
		// Every level is moved up by the same scaled pixel offset.
		return coordinates.chartYToPixel(stagePos) - yOffset;
	}

	/**
	 * Returns the X position on the chart where the animation is at a certain
	 * time in a list of timestamps.
	 *
	 * @param coordinates the chart coordinates
	 * @param animFrame the animation frame
	 * @return the X position (or <code>null</code> if the animation has ended)
	 */
	private Float getCurrentAnimXPos(ChartCoordinates coordinates,
			long animFrame) {
		int startMins = Minutes.minutesBetween(startTime,
				sleepData.getStartTime()).getMinutes();
		int endMins = Minutes.minutesBetween(startTime,
				sleepData.getEndTime()).getMinutes();
		// A sleep whose end is not after its start has nothing to animate.
		if (startMins >= endMins) {
			return null;
		}

		float minutesTotal = endMins - startMins;
		// The duration scales with the share of the axis the sleep covers. For example, 480
		// minutes of sleep on a 720-minute axis gives round(500 * 480 / 720) = 333. If it rounds
		// to 0, the animation counts as finished at once.
		int animDuration = Math.round(ANIM_GRAPH_MAX_DURATION * minutesTotal /
				(coordinates.getChartXRight() - coordinates.getChartXLeft()));
		if (animFrame >= animDuration) {
			return null;
		}
		float animPosition = interpolator.getInterpolation(
				(float)animFrame / animDuration);
		// Sleep start and end are given in minutes from the axis start, so the front sweeps across
		// the sleep span only.
		return coordinates.chartXToPixel(startMins + minutesTotal *
				animPosition);
	}

	/**
	 * Null fields mean no point has been added yet. They are reset on every paint.
	 */
	private static class PaintState {
		public Float currentStageX = null;
		public Float currentStageY = null;
		public Float currentLineX = null;

		public void reset() {
			currentStageX = null;
			currentStageY = null;
			currentLineX = null;
		}
	}
}
