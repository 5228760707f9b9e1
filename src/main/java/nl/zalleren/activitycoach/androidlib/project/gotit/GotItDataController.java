/*
 * Reads step data for the dialogue engine, which asks for values of external variables. On an
 * initial load, a request for paUserCurrentSteps is answered with today's step total for the
 * stored user. That total comes from the sample database opened through the inherited connection
 * for the stored project. Other names, and any request that is not an initial load, add nothing to
 * the returned map.
 */
package nl.zalleren.activitycoach.androidlib.project.gotit;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolDataController;
import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class GotItDataController extends ACWoolDataController {
	/**
	 * Kept so that readPAUserCurrentSteps can open the project's sample database and filter rows
	 * by user after construction.
	 */
	private String project;
	private String user;

	public GotItDataController(String project, String user,
			DatabaseConnection conn) {
		super(project, user, conn);
		this.project = project;
		this.user = user;
	}

	@Override
	public Map<String, Object> readExternalVariables(KnowledgeBase kb,
			Collection<String> variables, boolean initialLoad)
			throws DatabaseException, IOException {
		// The LinkedHashMap keeps the requested order. Names that are not handled are left out of
		// the map instead of being mapped to null, so a call with initialLoad false returns an
		// empty map.
		Map<String, Object> result = new LinkedHashMap<>();
		for (String variable : variables) {
			if (initialLoad && variable.equals("paUserCurrentSteps")) {
				result.put(variable, readPAUserCurrentSteps());
			}
		}
		return result;
	}

	private int readPAUserCurrentSteps() throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(getDatabaseConnection(),
				project);
		// The window runs from local midnight today, inclusive, to local midnight tomorrow,
		// exclusive, in the device's default zone. For a day D the bounds are D 00:00:00.000 and
		// D+1 00:00:00.000.
		LocalDate today = new LocalDate();
		LocalDateTime startTime = today.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime endTime = today.plusDays(1).toLocalDateTime(
				new LocalTime(0, 0, 0));
		// The localTime bounds use the same fixed-width pattern, so comparing them as strings
		// orders them the same way as the times they stand for.
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						startTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						endTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		// When several day summaries match, this utcTime sort decides which one selectOne returns.
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("utcTime", true)
		};
		FloatSample summary = db.selectOne(
				new FitbitActivitySampleTable("steps_day"), criteria, sort);
		// No summary for today counts as 0 steps. Math.round on the float value gives an int, so
		// 1234.6 becomes 1235.
		if (summary == null) return 0;
		return Math.round(summary.getValue());
	}
}
