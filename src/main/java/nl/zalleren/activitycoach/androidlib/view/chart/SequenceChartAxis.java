package nl.zalleren.activitycoach.androidlib.view.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis with a sequence of data slots, one for each data point, optionally with a label for
 * each slot.
 */
public class SequenceChartAxis extends ChartAxis {
	private List<String> dataLabels = new ArrayList<>();

	public List<String> getDataLabels() {
		return dataLabels;
	}

	public void setDataLabels(List<String> dataLabels) {
		this.dataLabels = dataLabels;
	}

	public void addDataLabel(String label) {
		dataLabels.add(label);
	}
}
