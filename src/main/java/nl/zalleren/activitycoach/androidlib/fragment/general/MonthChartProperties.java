/*
 * Builds the x axis for a chart of one calendar month, where day n covers chart x from n-1 to n,
 * and splits the month into Monday-to-Sunday weeks clipped to the month. Each week becomes a
 * ChartXAxisWeekLabel whose centre is added as an axis label value, and a formatter maps such a
 * value back to the week's day range as text. The same label list is exposed through getLabels for
 * other painters.
 */
package nl.zalleren.activitycoach.androidlib.fragment.general;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartValueFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartXAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.DefaultXAxisLabelPaint;

import org.joda.time.LocalDate;

public class MonthChartProperties {
	/**
	 * Half a day of padding on each side, so a 30-day month spans chart x 0 to 30 and day 1 is
	 * centred at 0.5.
	 */
	private static final float XAXIS_OFFSET = 0.5f;

	private ChartXAxisPainter xAxis;
	private List<ChartXAxisWeekLabel> labels;

	public MonthChartProperties(Context context, LocalDate month) {
		int daysInMonth = month.dayOfMonth().getMaximumValue();
		xAxis = new ChartXAxisPainter(context);
		xAxis.setValueLeft(0);
		xAxis.setValueRight(daysInMonth - 1 + XAXIS_OFFSET*2);

		// Monday of the week containing month, since Joda numbers Monday as 1; month is expected
		// to be the first day, so a month starting on a Wednesday gives the Monday two days
		// earlier.
		LocalDate weekStart = month.minusDays(month.getDayOfWeek() - 1);
		LocalDate monthEnd = month.plusMonths(1);
		labels = new ArrayList<>();
		while (weekStart.isBefore(monthEnd)) {
			LocalDate weekEnd = weekStart.plusDays(6);
			LocalDate start, end;
			if (weekStart.isBefore(month)) {
				start = month;
			} else {
				start = weekStart;
			}
			// Clamps the last week to the month's final day, because monthEnd is the first day of
			// the next month.
			if (!weekEnd.isBefore(monthEnd)) {
				end = monthEnd.minusDays(1);
			} else {
				end = weekEnd;
			}
			// positions at the left edge of the first day and the right edge
			// of the last day
			float startPos = (start.getDayOfMonth()-1) + XAXIS_OFFSET - 0.5f;
			float endPos = (end.getDayOfMonth()-1) + XAXIS_OFFSET + 0.5f;
			labels.add(new ChartXAxisWeekLabel(start, end, startPos, endPos));
			weekStart = weekStart.plusDays(7);
		}
		for (ChartXAxisWeekLabel label : labels) {
			xAxis.addLabel((label.getStartPos() + label.getEndPos()) / 2f);
		}
		((DefaultXAxisLabelPaint)xAxis.getLabelPaint())
				.setLabelFormatter(new LabelFormatter(labels));
	}

	public ChartXAxisPainter getXAxis() {
		return xAxis;
	}

	public List<ChartXAxisWeekLabel> getLabels() {
		return labels;
	}

	private static class LabelFormatter extends ChartValueFormatter {
		private List<ChartXAxisWeekLabel> labels;

		public LabelFormatter(List<ChartXAxisWeekLabel> labels) {
			this.labels = labels;
		}

		@Override
		public String formatValue(Object value) {
			ChartXAxisWeekLabel label = findLabel((Float)value);
			if (label == null) return "";
			int firstDay = label.getStartDate().getDayOfMonth();
			int lastDay = label.getEndDate().getDayOfMonth();
			// A week with only one day in the month, such as the first week of a month that starts
			// on a Sunday, shows just that day instead of a range.
			if (firstDay == lastDay) {
				return Integer.toString(firstDay);
			}
			return firstDay + " - " + lastDay;
		}

		/**
		 * Bounds are inclusive, so a shared edge matches the earlier week; label centres always
		 * fall strictly inside one span, and a value outside every span yields null.
		 */
		private ChartXAxisWeekLabel findLabel(float value) {
			for (ChartXAxisWeekLabel label : labels) {
				if (value >= label.getStartPos() &&
						value <= label.getEndPos()) {
					return label;
				}
			}
			return null;
		}
	}
}
