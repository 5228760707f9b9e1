/*
 * Holds one week's span in a month chart: its first and last dates and the x-axis chart positions
 * of its left and right edges, set once in the constructor and only read afterwards.
 */
package nl.zalleren.activitycoach.androidlib.fragment.general;

import org.joda.time.LocalDate;

public class ChartXAxisWeekLabel {
	private LocalDate startDate, endDate;
	private float startPos, endPos;

	public ChartXAxisWeekLabel(LocalDate startDate, LocalDate endDate,
			float startPos, float endPos) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.startPos = startPos;
		this.endPos = endPos;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public float getStartPos() {
		return startPos;
	}

	public float getEndPos() {
		return endPos;
	}
}
