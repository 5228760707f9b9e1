/*
 * Loads one week of daily body weights and draws them as a line chart with labelled axes and a
 * two-level grid in a ChartView. updateData picks a data source from how far back the week lies:
 * the local sample database for recent weeks, the remote R2D2 service otherwise. It posts a job
 * through the fragment, and the job stores the latest known weight and seven daily values in its
 * own fields. The matching listener's onSuccess passes those fields to onLoadData. The
 * OnLoadDataListener then decides whether updateChartView rebuilds every chart layer from the
 * values.
 */
package nl.zalleren.activitycoach.androidlib.fragment.weight;

import android.graphics.Paint;
import android.graphics.PointF;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ActivityCoachChartUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartGridPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartValueFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartXAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartYAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.DefaultXAxisLabelPaint;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.DefaultYAxisLabelPaint;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.LineChartPainter;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.client.model.weight.ManualWeightTable;
import nl.zalleren.r2d2.client.sensor.nokia.api.NokiaMeasureAttribution;
import nl.zalleren.r2d2.client.sensor.nokiascale.WithingsWeightSample;
import nl.zalleren.r2d2.client.sensor.nokiascale.WithingsWeightSampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseCriteria.And;
import nl.zalleren.r2d2.dao.DatabaseCriteria.Equal;
import nl.zalleren.r2d2.dao.DatabaseCriteria.GreaterEqual;
import nl.zalleren.r2d2.dao.DatabaseCriteria.LessThan;
import nl.zalleren.r2d2.dao.DatabaseCriteria.Or;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class WeightWeekChartViewController {
	/**
	 * Horizontal offset added to each day index, so day i is plotted at i + 0.25 and the points
	 * sit inside the x range 0 to 6.5.
	 */
	private static final float XAXIS_MARGIN = 0.25f;

	/**
	 * Offset added to every y value, label and grid line, and subtracted again in
	 * formatYAxisValue, so shown labels are real kilograms.
	 */
	private static final float YAXIS_START = 2;

	/**
	 * Centre of the y axis in kilograms when the week has no weights, giving a 55 to 75 axis.
	 */
	private static final int DEFAULT_AVG_Y = 65;

	/**
	 * Half the default y range; the axis also always spans at least twice this (20 kg).
	 */
	private static final int DEFAULT_Y_MARGIN = 10;

	private static final float MARKER_WIDTH = 5;

	private static final float WEIGHT_LINE_WIDTH = 1;

	private MainActivity activity;

	private ActivityCoachFragment fragment;

	private ChartView chartView;

	private OnLoadDataListener onLoadDataListener;

	private String project;

	private String user;

	private String token;

	private String r2d2BaseUrl;

	private float weightLineWidth;

	private float markerWidth;

	private float majorGridWidth;

	private float minorGridWidth;

	public WeightWeekChartViewController(MainActivity activity,
			ActivityCoachFragment fragment, ChartView chartView,
			OnLoadDataListener onLoadDataListener) {
		this.activity = activity;
		this.fragment = fragment;
		this.chartView = chartView;
		this.onLoadDataListener = onLoadDataListener;

		// Checked before reading AppState, because state.getProject() is only dereferenced when a
		// project is loaded.
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			throw new RuntimeException("ChartViewController can only be " +
					"constructed if a project is loaded");
		}
		AppState state = AppState.getInstance();
		project = state.getProject().getCode();
		user = state.getUserid();
		token = state.getToken();
		r2d2BaseUrl = MobileAppConfig.getInstance().getR2D2BaseUrl();

		// Scaled sizes are converted to pixels once here and reused on every chart redraw.
		ScaledViewUtils viewUtils = new ScaledViewUtils(activity);
		weightLineWidth = viewUtils.sizeScaledToPx(WEIGHT_LINE_WIDTH);
		markerWidth = viewUtils.sizeScaledToPx(MARKER_WIDTH);
		majorGridWidth = viewUtils.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH);
		minorGridWidth = viewUtils.sizeScaledToPx(ActivityCoachChartUtils.MINOR_GRID_WIDTH);
	}

	/**
	 * Updates the data for the chart.
	 *
	 * @param week the first day (Monday) of the week
	 * @param today the current day
	 * @param animate whether to animate the chart
	 */
	public void updateData(LocalDate week, LocalDate today, boolean animate) {
		// The week start is compared with a point 30 days before today: if today is day 100 and
		// the week starts on day 69, then 69 is before 70 and remote data is used; a week starting
		// on day 70 uses the local database.
		boolean useRemote = week.isBefore(today.minusDays(30));
		if (useRemote) {
			// Use remote data
			fragment.postR2D2ClientJob(
					new UpdateRemoteDataJob(week, animate),
					new UpdateRemoteDataListener());
		} else {
			// Use local data
			fragment.postDatabaseJob(new UpdateLocalDataJob(week, animate),
					new UpdateLocalDataListener());
		}
	}

	private void runUpdateLocalData(UpdateLocalDataJob job,
			DatabaseConnection conn) throws DatabaseException {
		// Both queries below share one criteria object: this user's samples whose localTime lies
		// in [Monday 00:00, next Monday 00:00), sorted by utcTime ascending.
		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		job.currentWeight = getCurrentWeight(db);

		LocalDateTime weekStart = job.week.toLocalDateTime(
				new LocalTime(0, 0, 0));
		LocalDateTime weekEnd = weekStart.plusDays(7);
		ManualWeightTable manualTable = new ManualWeightTable();
		// Bounds are written with the same fixed-width pattern as the stored localTime strings, so
		// the string comparison follows chronological order.
		DatabaseCriteria criteria = new And(
				new Equal("user", user),
				new GreaterEqual("localTime",
						weekStart.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new LessThan("localTime",
						weekEnd.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("utcTime", true)
		};
		List<IntSample> manualSamples = db.select(manualTable, criteria, 0,
				sort);
		WithingsWeightSampleTable withingsTable =
				new WithingsWeightSampleTable();
		List<WithingsWeightSample> withingsSamples = db.select(withingsTable,
				criteria, 0, sort);
		// Samples are bucketed into seven days here; both tables feed WeightUtils.getDayWeight per
		// day.
		job.weekValues = getWeekValues(job.week, manualSamples,
				withingsSamples);
	}

	/**
	 * Finds the most recent day that has any weight, then reloads every manual and scale sample
	 * from that whole day and merges them with WeightUtils.getDayWeight. Returns 0 when neither
	 * table has a sample for this user.
	 */
	private int getCurrentWeight(Database db) throws DatabaseException {
		LocalDate weightDate = getLastWeightDate(getLastManualSample(db),
				getLastScaleSample(db));
		if (weightDate == null) return 0;

		ManualWeightTable manualTable = new ManualWeightTable();
		LocalDateTime start = weightDate.toLocalDateTime(
				new LocalTime(0, 0, 0));
		LocalDateTime end = start.plusDays(1);
		DatabaseCriteria criteria = new And(
				new Equal("user", user),
				new GreaterEqual("localTime",
						start.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new LessThan("localTime",
						end.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("utcTime", true)
		};
		List<IntSample> manualSamples = db.select(manualTable, criteria, 0,
				sort);
		WithingsWeightSampleTable withingsTable =
				new WithingsWeightSampleTable();
		List<WithingsWeightSample> withingsSamples = db.select(withingsTable,
				criteria, 0, sort);
		return WeightUtils.getDayWeight(manualSamples, withingsSamples);
	}

	private IntSample getLastManualSample(Database db)
			throws DatabaseException {
		ManualWeightTable manualTable = new ManualWeightTable();
		// Sorting utcTime descending makes selectOne yield the newest manual sample, or null when
		// none exists.
		return db.selectOne(manualTable,
				new Equal("user", user),
				new DatabaseSort[] {
						new DatabaseSort("utcTime", false)
				});
	}

	private WithingsWeightSample getLastScaleSample(Database db)
			throws DatabaseException {
		WithingsWeightSampleTable withingsTable =
				new WithingsWeightSampleTable();
		// Only scale samples whose weightAttrib is one of four attribution values are considered;
		// the descending utcTime sort makes the result the newest such sample.
		return db.selectOne(withingsTable,
				new And(
						new Equal("user", user),
						new Or(
								new Equal("weightAttrib",
										NokiaMeasureAttribution.CAPTURE_USER.
												toString()),
								new Equal("weightAttrib",
										NokiaMeasureAttribution.
												CAPTURE_USER_2.toString()),
								new Equal("weightAttrib",
										NokiaMeasureAttribution.
												CAPTURE_AMBIGUOUS.toString()),
								new Equal("weightAttrib",
										NokiaMeasureAttribution.MANUAL.
												toString()))),
				new DatabaseSort[] {
						new DatabaseSort("utcTime", false)
				});
	}

	private void onUpdateLocalData(UpdateLocalDataJob job) {
		onLoadData(job.week, job.currentWeight, job.weekValues, job.animate);
	}

	private void runUpdateRemoteData(UpdateRemoteDataJob job, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		// Same flow as runUpdateLocalData, but records are fetched per date range from the server;
		// the end date is week plus 7.
		job.currentWeight = getCurrentWeight(client);

		LocalDate weekStart = job.week;
		LocalDate weekEnd = job.week.plusDays(7);
		ManualWeightTable manualTable = new ManualWeightTable();
		List<IntSample> manualSamples = client.getRecords(project,
				manualTable.getName(), user, weekStart, weekEnd,
				manualTable.getDataClass(), false);
		WithingsWeightSampleTable withingsTable =
				new WithingsWeightSampleTable();
		List<WithingsWeightSample> withingsSamples = client.getRecords(
				project, withingsTable.getName(), user, weekStart, weekEnd,
				withingsTable.getDataClass(), false);
		job.weekValues = getWeekValues(job.week, manualSamples,
				withingsSamples);
	}

	private int getCurrentWeight(R2D2Client client) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		LocalDate weightDate = getLastWeightDate(getLastManualSample(client),
				getLastScaleSample(client));
		if (weightDate == null) return 0;

		// Requests the single day weightDate up to weightDate plus one, then merges both sources
		// like the local variant.
		ManualWeightTable manualTable = new ManualWeightTable();
		List<IntSample> manualSamples = client.getRecords(project,
				manualTable.getName(), user, weightDate,
				weightDate.plusDays(1), manualTable.getDataClass(), false);
		WithingsWeightSampleTable withingsTable =
				new WithingsWeightSampleTable();
		List<WithingsWeightSample> withingsSamples =
				client.getRecords(project, withingsTable.getName(), user,
						weightDate, weightDate.plusDays(1),
						withingsTable.getDataClass(), false);
		return WeightUtils.getDayWeight(manualSamples, withingsSamples);
	}

	private IntSample getLastManualSample(R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		ManualWeightTable manualTable = new ManualWeightTable();
		return client.getLastRecord(project, manualTable.getName(), user,
				manualTable.getDataClass(), false);
	}

	private WithingsWeightSample getLastScaleSample(R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		WithingsWeightSampleTable withingsTable =
				new WithingsWeightSampleTable();
		// Same four attribution values as the local getLastScaleSample, so both data sources
		// choose the latest scale weight by the same rule.
		Or criteria = new Or(
				new Equal("weightAttrib",
						NokiaMeasureAttribution.CAPTURE_USER.
								toString()),
				new Equal("weightAttrib",
						NokiaMeasureAttribution.CAPTURE_USER_2.
								toString()),
				new Equal("weightAttrib",
						NokiaMeasureAttribution.CAPTURE_AMBIGUOUS.
								toString()),
				new Equal("weightAttrib",
						NokiaMeasureAttribution.MANUAL.toString()));
		return client.getLastRecord(project, withingsTable.getName(), user,
				criteria, null, withingsTable.getDataClass(), false);
	}

	private void onUpdateRemoteData(UpdateRemoteDataJob job) {
		onLoadData(job.week, job.currentWeight, job.weekValues, job.animate);
	}

	/**
	 * Returns the last day for which there is an entered weight sample, or
	 * null if no weight has ever been entered.
	 *
	 * @param manualSample the most recent manual weight sample, or null if no
	 * manual sample exists
	 * @param withingsSample the most recent Withings weight sample, or null if
	 * no Withings sample exists
	 * @return the day that the most recent weight sample was entered, or null
	 * if no samples exist
	 */
	private LocalDate getLastWeightDate(IntSample manualSample,
			WithingsWeightSample withingsSample) {
		// Only the calendar dates are compared; when both samples fall on the same day the manual
		// date is returned, which is the same date.
		if (manualSample == null && withingsSample == null) {
			return null;
		}
		if (manualSample == null) {
			return withingsSample.toLocalDateTime().toLocalDate();
		} else if (withingsSample == null) {
			return manualSample.toLocalDateTime().toLocalDate();
		} else {
			LocalDate mwDate =
					manualSample.toLocalDateTime().toLocalDate();
			LocalDate wsDate =
					withingsSample.toLocalDateTime().toLocalDate();
			if (wsDate.isAfter(mwDate)) {
				return wsDate;
			} else {
				return mwDate;
			}
		}
	}

	/**
	 * Returns the weight for each day of the week. The returned array contains
	 * 7 values, containing the weight in grams for each day, starting with the
	 * specified week date. If for some day there is no weight entered, the
	 * array will contain the value 0 at that day.
	 *
	 * @param week the week
	 * @param manualValues the manual weight values for the week
	 * @param withingsValues the Withings scale weight values for the week
	 * @return the weight for each day of the week
	 */
	private int[] getWeekValues(LocalDate week, List<IntSample> manualValues,
			List<WithingsWeightSample> withingsValues) {
		// One bucket per day; index 0 is the week argument itself.
		List<List<IntSample>> manualDayValues = new ArrayList<>();
		List<List<WithingsWeightSample>> withingsDayValues = new ArrayList<>();
		for (int i=0; i<7; i++) {
			manualDayValues.add(new ArrayList<>());
			withingsDayValues.add(new ArrayList<>());
		}
		// The index is the day offset from week: a sample on the Wednesday of a Monday week gets
		// index 2. Each sample must fall within the seven days starting at week, since any other
		// offset makes get(index) throw.
		for (IntSample w : manualValues) {
			int index = Days.daysBetween(week,
					w.toLocalDateTime().toLocalDate()).getDays();
			manualDayValues.get(index).add(w);
		}
		for (WithingsWeightSample w : withingsValues) {
			int index = Days.daysBetween(week,
					w.toLocalDateTime().toLocalDate()).getDays();
			withingsDayValues.get(index).add(w);
		}
		// Each slot holds whatever getDayWeight returns for that day's two lists, which is 0 for a
		// day without samples as documented above.
		int[] result = new int[7];
		for (int i=0; i<7; i++) {
			result[i] = WeightUtils.getDayWeight(
					manualDayValues.get(i), withingsDayValues.get(i));
		}
		return result;
	}

	private void onLoadData(LocalDate week, int currentWeight,
			int[] weekValues, boolean animate) {
		// The listener can refuse a redraw, for example when the loaded week is no longer the one
		// shown; only on true is the chart rebuilt.
		if (onLoadDataListener.onLoadData(week, currentWeight, weekValues,
				animate)) {
			// Reload chart
			updateChartView(weekValues, animate);
		}
	}

	private void updateChartView(int[] values, boolean animate) {
		// All layers are dropped first, so repeated updates do not stack grids or lines on top of
		// each other.
		chartView.clearLayers();

		final int textColor = ProjectViewUtils.getProjectColor(activity,
						"widget_text");

		// Paint x axis
		ChartXAxisPainter xAxisPainter = new ChartXAxisPainter(activity);
		// The range 0 to 6.5 leaves room for the last point at 6.25 after the XAXIS_MARGIN shift.
		xAxisPainter.setValueLeft(0);
		xAxisPainter.setValueRight(6.5f);
		DefaultXAxisLabelPaint labelPaint =
				(DefaultXAxisLabelPaint)xAxisPainter.getLabelPaint();
		labelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				return formatXAxisValue((float)value);
			}
		});
		// Labels sit at 0.25, 1.25 … 6.25, exactly under the plotted points; formatXAxisValue maps
		// them back to weekday names.
		for (int i=0; i<7; i++) {
			xAxisPainter.addLabel(i + XAXIS_MARGIN);
		}
		Paint axisPaint = labelPaint.getPaint();
		axisPaint.setTypeface(ResourcesCompat.getFont(activity,
				R.font.oswald_semibold));
		axisPaint.setColor(textColor);
		chartView.setXAxisPainter(xAxisPainter);

		// Calculate min, max and center value (all in kg)
		float min = 0;
		// Values are grams and are converted to kilograms. A value of 0 means no weight for that
		// day and is skipped. min == 0 marks that no value has been seen yet, so the first value
		// sets both min and max.
		float max = 0;
		float sum = 0;
		int count = 0;
		for (int value : values) {
			if (value == 0) continue;
			float kg = value / 1000f;
			if (min == 0) {
				min = kg;
				max = min;
			} else if (kg < min) {
				min = kg;
			} else if (kg > max) {
				max = kg;
			}
			sum += kg;
			count++;
		}

		// Paint y axis
		int yAxisBottom;
		int yAxisTop;
		// min stays 0 only when all seven days are empty, which gives the default 55 to 75 kg
		// axis.
		if (min == 0) {
			int center = DEFAULT_AVG_Y;
			yAxisBottom = center - DEFAULT_Y_MARGIN;
			yAxisTop = center + DEFAULT_Y_MARGIN;
		} else {
			// The average is rounded to a multiple of 5 and widened by 10 each way, then extended
			// to cover the extremes. Example: 62 and 88 kg give average 75, so the axis starts at
			// 65 to 85; 62 lowers the bottom to floor(12.4)*5 = 60 and 88 raises the top to
			// ceil(17.6)*5 = 90.
			float avg = sum / count;
			int center = Math.round(avg / 5f) * 5;
			yAxisBottom = center - DEFAULT_Y_MARGIN;
			yAxisTop = center + DEFAULT_Y_MARGIN;
			if (min < yAxisBottom) {
				yAxisBottom = (int)Math.floor(min / 5f) * 5;
			}
			if (max > yAxisTop) {
				yAxisTop = (int)Math.ceil(max / 5f) * 5;
			}
			// The clamp happens before the minimum-span check, so a bottom clamped to 0 still gets
			// a top of at least 20.
			if (yAxisBottom < 0) {
				yAxisBottom = 0;
			}
			if (yAxisTop - yAxisBottom < DEFAULT_Y_MARGIN*2) {
				yAxisTop = yAxisBottom + DEFAULT_Y_MARGIN*2;
			}
		}
		ChartYAxisPainter yAxisPainter = new ChartYAxisPainter(activity);
		yAxisPainter.setValueBottom(yAxisBottom);
		// The top is shifted by YAXIS_START like all plotted values, so the highest label still
		// fits inside the axis.
		yAxisPainter.setValueTop(yAxisTop + YAXIS_START);
		yAxisPainter.setStrokeWidth(0);
		DefaultYAxisLabelPaint yLabelPaint =
				(DefaultYAxisLabelPaint)yAxisPainter.getLabelPaint();
		yLabelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				return formatYAxisValue((float)value);
			}
		});
		// Bottom and top are always multiples of 5, so labels land on every 5 kg step from bottom
		// to top inclusive.
		for (int i=yAxisBottom; i<=yAxisTop; i+=5) {
			yAxisPainter.addLabel(i + YAXIS_START);
		}
		yLabelPaint.getPaint().setColor(textColor);
		chartView.setYAxisPainter(yAxisPainter);

		// Paint major grid
		int firstMajorGrid = (yAxisBottom % 10 == 0) ? yAxisBottom :
				yAxisBottom+5;
		ChartGridPainter gridPainter = new ChartGridPainter(activity);
		gridPainter.setStartValue(firstMajorGrid + YAXIS_START);
		gridPainter.setInterval(10);
		gridPainter.setStrokeWidth(majorGridWidth);
		chartView.addLayer(gridPainter);

		// Paint minor grid
		int firstMinorGrid = (yAxisBottom % 10 == 0) ? yAxisBottom+5 :
				yAxisBottom;
		gridPainter = new ChartGridPainter(activity);
		gridPainter.setStartValue(firstMinorGrid + YAXIS_START);
		gridPainter.setInterval(10);
		gridPainter.setStrokeWidth(minorGridWidth);
		chartView.addLayer(gridPainter);

		// Paint chart
		List<PointF> weights = new ArrayList<>();
		// Empty days are left out rather than drawn as 0, so the line joins only the days that
		// have a weight.
		for (int i=0; i<7; i++) {
			int value = values[i];
			if (value == 0) continue;
			float kg = value / 1000f;
			weights.add(new PointF(i + XAXIS_MARGIN, kg + YAXIS_START));
		}
		// The line layer is added only when at least one day has a weight; an empty week shows
		// just the axes and grids.
		if (!weights.isEmpty()) {
			LineChartPainter lineChartPainter = new LineChartPainter(
					activity);
			lineChartPainter.setColor(ProjectViewUtils.getProjectColor(
					activity, "highlight_blue"));
			lineChartPainter.setLineWidth(weightLineWidth);
			lineChartPainter.setMarkerWidth(markerWidth);
			lineChartPainter.setValues(weights);
			chartView.addLayer(lineChartPainter);
		}

		// Animation is started or stopped explicitly on each redraw, so a previous animation does
		// not carry over when animate is false.
		if (animate) {
			chartView.startAnimation();
		} else {
			chartView.stopAnimation();
		}
	}

	private String formatXAxisValue(float value) {
		// Removing the 0.25 margin and rounding gives the day index 0 to 6, and adding 1 gives the
		// Joda day of week with Monday as 1. For example, 2.25 becomes 3, Wednesday. Only the
		// weekday name is formatted, so the date is built within the current week.
		int dayOfWeek = Math.round(value - XAXIS_MARGIN) + 1;
		LocalDate today = new LocalDate();
		LocalDate date = today.plusDays(dayOfWeek - today.getDayOfWeek());
		return new I18nDateFormatter(activity, "EEE").format(date).
				toUpperCase();
	}

	private String formatYAxisValue(float value) {
		// YAXIS_START is subtracted so the label shows the real kilogram value, inserted into the
		// localized weight_kg pattern.
		return String.format(I18n.ts(activity, "weight_kg"),
				Math.round(value - YAXIS_START));
	}

	/**
	 * Receives the finished local job and hands its filled fields to onUpdateLocalData; errors go
	 * to the DatabaseJobErrorAdapter handling.
	 */
	private class UpdateLocalDataListener
			extends DatabaseJobErrorAdapter<Object> {
		public UpdateLocalDataListener() {
			super(activity);
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			// The cast is valid because updateData only pairs this listener with an
			// UpdateLocalDataJob.
			onUpdateLocalData((UpdateLocalDataJob)job);
		}
	}

	/**
	 * Carries the request (week, animate) in and the results (currentWeight, weekValues) out,
	 * because runDatabaseJob itself returns null.
	 */
	private class UpdateLocalDataJob extends DatabaseJob<Object> {
		private LocalDate week;
		private int currentWeight;
		private int[] weekValues;
		private boolean animate;

		public UpdateLocalDataJob(LocalDate week, boolean animate) {
			// Uses the project and user captured in the controller's constructor.
			super(project, user);

			this.week = week;
			this.animate = animate;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project,
				String user) throws DatabaseException {
			runUpdateLocalData(this, conn);
			return null;
		}
	}

	/**
	 * Remote counterpart of UpdateLocalDataListener; it is only posted together with an
	 * UpdateRemoteDataJob, which makes its cast valid.
	 */
	private class UpdateRemoteDataListener
			extends R2D2ClientJobErrorAdapter<Object> {
		public UpdateRemoteDataListener() {
			super(activity);
		}

		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			onUpdateRemoteData((UpdateRemoteDataJob)job);
		}
	}

	/**
	 * Holds the same request and result fields as UpdateLocalDataJob and is authenticated with the
	 * base URL, user and token read at construction.
	 */
	private class UpdateRemoteDataJob extends R2D2ClientJob<Object> {
		private LocalDate week;
		private int currentWeight;
		private int[] weekValues;
		private boolean animate;

		public UpdateRemoteDataJob(LocalDate week, boolean animate) {
			super(r2d2BaseUrl, user, token);
			this.week = week;
			this.animate = animate;
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client client, String userid)
				throws R2D2ClientException, HttpClientException, ParseException,
				IOException {
			// Fills this job's result fields; the null return value is ignored by
			// UpdateRemoteDataListener.
			runUpdateRemoteData(this, client);
			return null;
		}
	}

	/**
	 * Implemented by the owner of the chart to receive loaded data and to gate the chart redraw.
	 */
	public interface OnLoadDataListener {
		/**
		 * Invoked when data has been loaded and the listener must indicate
		 * whether the data is still up to date. If it returns true, the caller
		 * will update the chart view. If it returns false, the caller won't
		 * update the chart view.
		 *
		 * @param week the week of the data
		 * @param currentWeight the current weight in grams
		 * @param weekValues the weight in grams for each day of the week,
		 * starting with Monday
		 * @param animate true if the chart must be animated
		 * @return true if the caller should update the chart view, or false
		 * otherwise
		 */
		boolean onLoadData(LocalDate week, int currentWeight, int[] weekValues,
				boolean animate);
	}
}
