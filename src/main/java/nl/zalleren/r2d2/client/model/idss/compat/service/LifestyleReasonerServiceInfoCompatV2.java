/*
 * Lists three tables per measure parameter, in the order average, classified day and processed
 * (DataUpdated). So [STEPS] gives lr_averages_steps, lr_classified_steps and lr_processed_steps.
 */
package nl.zalleren.r2d2.client.model.idss.compat.service;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2.AverageParameterTableCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2.DayParameterTableCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2.MeasureParameterCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2.ParameterProcessedTableCompat;
import nl.zalleren.r2d2.client.model.sample.Sample;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class LifestyleReasonerServiceInfoCompatV2 {
	public List<DatabaseTableDef<? extends Sample>> getSampleTables(
			List<MeasureParameterCompat> parameters) {
		List<DatabaseTableDef<? extends Sample>> result = new ArrayList<>();
		// A null list throws here, and an empty one returns an empty list. Each parameter adds
		// exactly three definitions.
		for (MeasureParameterCompat parameter : parameters) {
			result.add(new AverageParameterTableCompat(parameter));
			result.add(new DayParameterTableCompat(parameter));
			result.add(new ParameterProcessedTableCompat(parameter));
		}
		return result;
	}
}
