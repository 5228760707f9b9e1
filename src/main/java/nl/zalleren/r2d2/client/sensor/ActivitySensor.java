package nl.zalleren.r2d2.client.sensor;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.List;

import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.sample.NumericSample;
import nl.zalleren.r2d2.dao.Database;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Interface for activity sensors.
 */
public interface ActivitySensor {

	/**
	 * Returns the activity unit used for minute samples.
	 *
	 * @return the activity unit
	 */
	ActivityUnit getMinuteUnit();

	/**
	 * Returns the activity unit used for day samples.
	 *
	 * @return the activity unit
	 */
	ActivityUnit getDayUnit();

	/**
	 * Returns <code>true</code> if this sensor can read steps.
	 *
	 * @return <code>true</code> if this sensor can read steps
	 */
	boolean canReadSteps();

	/**
	 * Reads the latest minute sample date of this sensor.
	 *
	 * @param db the database
	 * @param sourceName the source name for the samples
	 * @return the last minute sample date, or <code>null</code> if no sample
	 * is available
	 * @throws DatabaseException when an error occurs reading the samples
	 */
	DateTime readLastMinuteSampleTime(Database db, String sourceName)
			throws DatabaseException;

	/**
	 * Reads the latest minute sample date of this sensor.
	 *
	 * @param client the R2D2 client to read from
	 * @param samplesUsername the samples username
	 * @param samplesDomain the samples domain
	 * @return the last minute sample date, or <code>null</code> if no sample
	 * is available
	 * @throws HttpClientException when an error occurs connecting to the API
	 * @throws IOException when an error occurs reading the response
	 * @throws ParseException when an error occurs parsing the response
	 * @throws R2D2ClientException when an error occurs executing the request
	 */
	DateTime readLastMinuteSampleTime(R2D2Client client, String samplesUsername,
			String samplesDomain) throws R2D2ClientException,
			HttpClientException, ParseException, IOException;

	/**
	 * Reads the minute samples of this sensor that occurred within the
	 * specified day.
	 *
	 * @param db the database
	 * @param sourceName the source name for the samples
	 * @param day the day to read samples for
	 * @return the list of samples
	 * @throws DatabaseException when an error occurs reading the samples
	 */
	List<? extends NumericSample<?>> readMinuteSamples(Database db,
			String sourceName, LocalDate day) throws DatabaseException;

	/**
	 * Reads the minute samples of this sensor that occurred within the
	 * specified time range.
	 *
	 * @param db the database
	 * @param sourceName the source name for the samples
	 * @param firstMinute the start date and time of the first minute to read
	 * @param lastMinute the end date and time of the last minute to read
	 * @return the list of samples
	 * @throws DatabaseException when an error occurs reading the samples
	 */
	List<? extends NumericSample<?>> readMinuteSamples(Database db,
			String sourceName, DateTime firstMinute, DateTime lastMinute)
			throws DatabaseException;

	/**
	 * Reads the minute samples of this sensor that occurred within the
	 * specified day.
	 *
	 * @param client the R2D2 client to read from
	 * @param samplesUsername the samples username
	 * @param samplesDomain the samples domain
	 * @param day the day to read samples for
	 * @return the list of samples
	 * @throws HttpClientException when an error occurs connecting to the API
	 * @throws IOException when an error occurs reading the response
	 * @throws ParseException when an error occurs parsing the response
	 * @throws R2D2ClientException when an error occurs executing the request
	 */
	List<? extends NumericSample<?>> readMinuteSamples(R2D2Client client,
			String samplesUsername, String samplesDomain, LocalDate day)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException;

	/**
	 * Reads the minute samples of this sensor that occurred within the
	 * specified time range.
	 *
	 * @param client the R2D2 client to read from
	 * @param samplesUsername the samples username
	 * @param samplesDomain the samples domain
	 * @param firstMinute the start date and time of the first minute to read
	 * @param lastMinute the end date and time of the last minute to read
	 * @return the list of samples
	 * @throws HttpClientException when an error occurs connecting to the API
	 * @throws IOException when an error occurs reading the response
	 * @throws ParseException when an error occurs parsing the response
	 * @throws R2D2ClientException when an error occurs executing the request
	 */
	List<? extends NumericSample<?>> readMinuteSamples(R2D2Client client,
			String samplesUsername, String samplesDomain, DateTime firstMinute,
			DateTime lastMinute)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException;

	/**
	 * Reads the day samples of this sensor that occurred within the
	 * specified day range.
	 *
	 * @param db the database
	 * @param sourceName the source name for the samples
	 * @param firstDay the first day to read samples for
	 * @param lastDay the last day to read samples for
	 * @return the list of samples
	 * @throws DatabaseException when an error occurs reading the samples
	 */
	List<? extends NumericSample<?>> readDaySamples(Database db,
			String sourceName, LocalDate firstDay, LocalDate lastDay)
			throws DatabaseException;

	/**
	 * Reads the day samples of this sensor that occurred within the
	 * specified day range.
	 *
	 * @param client the R2D2 client to read from
	 * @param samplesUsername the samples username
	 * @param samplesDomain the samples domain
	 * @param firstDay the first day to read samples for
	 * @param lastDay the last day to read samples for
	 * @return the list of samples
	 * @throws HttpClientException when an error occurs connecting to the API
	 * @throws IOException when an error occurs reading the response
	 * @throws ParseException when an error occurs parsing the response
	 * @throws R2D2ClientException when an error occurs executing the request
	 */
	List<? extends NumericSample<?>> readDaySamples(R2D2Client client,
			String samplesUsername, String samplesDomain, LocalDate firstDay,
			LocalDate lastDay)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException;

	/**
	 * Reads the minute step samples of this sensor that occurred within the
	 * specified day.
	 *
	 * @param db the database
	 * @param sourceName the source name for the samples
	 * @param day the day to read samples for
	 * @return the list of samples
	 * @throws DatabaseException when an error occurs reading the samples
	 */
	List<? extends NumericSample<?>> readMinuteStepSamples(Database db,
			String sourceName, LocalDate day) throws DatabaseException;

	/**
	 * Reads the minute step samples of this sensor that occurred within the
	 * specified time range.
	 *
	 * @param db the database
	 * @param sourceName the source name for the samples
	 * @param firstMinute the start date and time of the first minute to read
	 * @param lastMinute the end date and time of the last minute to read
	 * @return the list of samples
	 * @throws DatabaseException when an error occurs reading the samples
	 */
	List<? extends NumericSample<?>> readMinuteStepSamples(Database db,
			String sourceName, DateTime firstMinute, DateTime lastMinute)
			throws DatabaseException;

	/**
	 * Reads the minute step samples of this sensor that occurred within the
	 * specified day.
	 *
	 * @param client the R2D2 client to read from
	 * @param samplesUsername the samples username
	 * @param samplesDomain the samples domain
	 * @param day the day to read samples for
	 * @return the list of samples
	 * @throws HttpClientException when an error occurs connecting to the API
	 * @throws IOException when an error occurs reading the response
	 * @throws ParseException when an error occurs parsing the response
	 * @throws R2D2ClientException when an error occurs executing the request
	 */
	List<? extends NumericSample<?>> readMinuteStepSamples(R2D2Client client,
			String samplesUsername, String samplesDomain, LocalDate day)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException;

	/**
	 * Reads the minute step samples of this sensor that occurred within the
	 * specified time range.
	 *
	 * @param client the R2D2 client to read from
	 * @param samplesUsername the samples username
	 * @param samplesDomain the samples domain
	 * @param firstMinute the start date and time of the first minute to read
	 * @param lastMinute the end date and time of the last minute to read
	 * @return the list of samples
	 * @throws HttpClientException when an error occurs connecting to the API
	 * @throws IOException when an error occurs reading the response
	 * @throws ParseException when an error occurs parsing the response
	 * @throws R2D2ClientException when an error occurs executing the request
	 */
	List<? extends NumericSample<?>> readMinuteStepSamples(R2D2Client client,
			String samplesUsername, String samplesDomain, DateTime firstMinute,
			DateTime lastMinute)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException;

	/**
	 * Reads the day step samples of this sensor that occurred within the
	 * specified day range.
	 *
	 * @param db the database
	 * @param sourceName the source name for the samples
	 * @param firstDay the first day to read samples for
	 * @param lastDay the last day to read samples for
	 * @return the list of samples
	 * @throws DatabaseException when an error occurs reading the samples
	 */
	List<? extends NumericSample<?>> readDayStepSamples(Database db,
			String sourceName, LocalDate firstDay, LocalDate lastDay)
			throws DatabaseException;

	/**
	 * Reads the day step samples of this sensor that occurred within the
	 * specified day range.
	 *
	 * @param client the R2D2 client to read from
	 * @param samplesUsername the samples username
	 * @param samplesDomain the samples domain
	 * @param firstDay the first day to read samples for
	 * @param lastDay the last day to read samples for
	 * @return the list of samples
	 * @throws HttpClientException when an error occurs connecting to the API
	 * @throws IOException when an error occurs reading the response
	 * @throws ParseException when an error occurs parsing the response
	 * @throws R2D2ClientException when an error occurs executing the request
	 */
	List<? extends NumericSample<?>> readDayStepSamples(R2D2Client client,
			String samplesUsername, String samplesDomain, LocalDate firstDay,
			LocalDate lastDay)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException;

}
