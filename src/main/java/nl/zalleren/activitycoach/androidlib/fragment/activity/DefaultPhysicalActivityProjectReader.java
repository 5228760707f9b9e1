/*
 * Goal reader that ignores all storage and gives every day a fixed goal of 10000 steps.
 * getGoalsSource always reports DIRECT, and the local and remote read methods delegate to
 * readGoalsDirect, so all three return the same array.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.Arrays;

import nl.zalleren.activitycoach.androidlib.DataSourceType;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Provide goal steps of an initial 10000 steps.
 */
public class DefaultPhysicalActivityProjectReader
		extends PhysicalActivityProjectReader {
	@Override
	public DataSourceType getGoalsSource(LocalDate start, LocalDate end,
										 LocalDate today) {
		return DataSourceType.DIRECT;
	}

	@Override
	public int[] readGoalsDirect(String userId, LocalDate start,
								 LocalDate end) {
		// Has one entry per day in [start, end), so a week from Monday to the next Monday gives 7
		// entries. If end equals start the array is empty, and if end is before start the negative
		// size makes array creation throw.
		int[] result = new int[Days.daysBetween(start, end).getDays()];
		Arrays.fill(result, 10000);
		return result;
	}

	@Override
	public int[] readGoalsLocal(DatabaseConnection connection, String user,
								LocalDate start, LocalDate end)
			throws DatabaseException {
		return readGoalsDirect(user, start, end);
	}

	@Override
	public int[] readGoalsRemote(R2D2Client client, String userId,
								 LocalDate start, LocalDate end)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		return readGoalsDirect(userId, start, end);
	}
}
