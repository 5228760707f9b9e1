package nl.zalleren.activitycoach.androidlib.schedule;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

import nl.zalleren.r2d2.client.exception.R2D2ClientException;

/**
 * <p>
 * A default implementation of {@link R2D2ClientJobListener} which doesn't do
 * anything.
 *
 * @param <T> the type returned by the R2D2 client job if successful
 */
public class R2D2ClientJobAdapter<T> implements R2D2ClientJobListener<T> {
	/**
	 * All six callbacks do nothing: one each for success and cancel, one per exception type the
	 * job stores. Subclasses override only the outcomes they need.
	 */
	@Override
	public void onSuccess(R2D2ClientJob<T> job, T result) {
		// Do nothing
	}

	@Override
	public void onCancelled(R2D2ClientJob<T> job) {
		// Do nothing
	}

	@Override
	public void onIOException(R2D2ClientJob<T> job, IOException e) {
		// Do nothing
	}

	@Override
	public void onHttpClientException(R2D2ClientJob<T> job,
												HttpClientException e) {
		// Do nothing
	}

	@Override
	public void onParseException(R2D2ClientJob<T> job, ParseException e) {
		// Do nothing
	}

	@Override
	public void onR2D2ClientException(R2D2ClientJob<T> job,
												R2D2ClientException e) {
		// Do nothing
	}
}
