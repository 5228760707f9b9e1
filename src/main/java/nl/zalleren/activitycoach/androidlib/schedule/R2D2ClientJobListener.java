package nl.zalleren.activitycoach.androidlib.schedule;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

import nl.zalleren.r2d2.client.exception.R2D2ClientException;

/**
 * <p>
 * A R2D2 client job listener listens to the events of a R2D2 client job. When a
 * R2D2 client job is started, it will receive the event corresponding to the
 * result of the R2D2 client job:
 * <ul>
 * <li>Job finished successfully: {@link #onSuccess(R2D2ClientJob, Object)}</li>
 * <li>Job was cancelled: {@link #onCancelled(R2D2ClientJob)}</li>
 * <li>IOException occurred: {@link #onIOException(R2D2ClientJob, IOException)}
 * </li>
 * <li>HttpClientException occurred:
 * {@link #onHttpClientException(R2D2ClientJob, HttpClientException)}</li>
 * <li>ParseException occurred:
 * {@link #onParseException(R2D2ClientJob, ParseException)}</li>
 * <li>R2D2ClientException occurred:
 * {@link #onR2D2ClientException(R2D2ClientJob, R2D2ClientException)}</li>
 * </ul>
 *
 * @param <T> the type returned by the R2D2 client job if successful
 */
public interface R2D2ClientJobListener<T> {
	/**
	 * Is called when the R2D2 client job finished successfully and returned a
	 * result.
	 *
	 * @param job the R2D2 client job
	 * @param result the R2D2 client job result
	 */
	void onSuccess(R2D2ClientJob<T> job, T result);

	/**
	 * Is called when the job was cancelled during its execution.
	 *
	 * @param job the R2D2 client job
	 */
	void onCancelled(R2D2ClientJob<T> job);

	/**
	 * Is called when an {@link IOException} occurred during the R2D2 client
	 * job.
	 *
	 * @param job the R2D2 client job
	 * @param exception the exception
	 */
	void onIOException(R2D2ClientJob<T> job, IOException exception);

	/**
	 * Is called when a {@link HttpClientException} occurred during the R2D2
	 * client job.
	 *
	 * @param job the R2D2 client job
	 * @param exception the exception
	 */
	void onHttpClientException(R2D2ClientJob<T> job,
			HttpClientException exception);

	/**
	 * Is called when an {@link R2D2ClientException} occurred during the R2D2
	 * client job.
	 *
	 * @param job the R2D2 client job
	 * @param exception the exception
	 */
	void onR2D2ClientException(R2D2ClientJob<T> job,
			R2D2ClientException exception);

	/**
	 * Is called when a {@link ParseException} occurred during the R2D2
	 * client job.
	 *
	 * @param job the R2D2 client job
	 * @param exception the exception
	 */
	void onParseException(R2D2ClientJob<T> job,
			ParseException exception);
}
