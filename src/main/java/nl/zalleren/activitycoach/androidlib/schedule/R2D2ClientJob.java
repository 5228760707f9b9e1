package nl.zalleren.activitycoach.androidlib.schedule;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.schedule.Job;

import java.io.IOException;

import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;

import org.slf4j.Logger;

/**
 * A R2D2 client job contains an R2D2 client operation as part of a scheduled
 * app job. It will set up a R2D2 client and pass it to your job's
 * {@link #runR2D2ClientJob(R2D2Client, String)} implementation.
 * When the job is finished, the R2D2 client will be closed again. In
 * case of any exceptions, the exception will be captured and stored in
 * {@link #getException()}.
 *
 * @param <T> the type that the job will return when it finishes successfully
 */
public abstract class R2D2ClientJob<T> implements Job {
	private String user;
	private String r2d2BaseUrl;
	private String token;
	private Logger logger;

	/**
	 * cancelled, r2d2Client, result, exception and success are written only while holding lock;
	 * cancelled is only ever set to true, never back.
	 */
	private boolean cancelled = false;
	private R2D2Client r2d2Client = null;
	private final Object lock = new Object();

	private T result = null;
	private Exception exception = null;
	private boolean success = false;

	/**
	 * Constructs a new R2D2 client job.
	 *
	 * @param r2d2BaseUrl the base URL of the R2D2 server
	 * @param user the user ID
	 * @param token the authentication token for the R2D2 server
	 */
	public R2D2ClientJob(String r2d2BaseUrl, String user, String token) {
		this.r2d2BaseUrl = r2d2BaseUrl;
		this.user = user;
		this.token = token;
		this.logger = AppComponents.getLogger(getClass().getSimpleName());
	}

	/**
	 * Returns the user ID.
	 *
	 * @return the user ID
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Returns the result of the R2D2 client job. The result is only set if the
	 * job was successful.
	 * 
	 * @return the result
	 */
	public final T getResult() {
		return result;
	}

	/**
	 * Returns the exception that occurred during the job. The exception is only
	 * set if the job was not successful.
	 * 
	 * @return the exception
	 */
	public final Exception getException() {
		return exception;
	}

	public final boolean isCancelled() {
		synchronized (lock) {
			return cancelled;
		}
	}

	public final boolean isSuccess() {
		return success;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation creates a R2D2 client and passes it to
	 * {@link #runR2D2ClientJob(R2D2Client, String)}. The returned
	 * value will then be stored as {@link #getResult()}. If an exception
	 * occurs, it will be stored as {@link #getException()}. The value returned
	 * by {@link #runR2D2ClientJob(R2D2Client, String)} will then be
	 * made available by {@link #getResult()} and the job will be marked a
	 * success.
	 * <p>
	 * The only exception to this is that if the job was cancelled while it was
	 * running, no result or exception will be saved. If you need to do any
	 * cleanup after the job has been cancelled, you should override
	 * {@link #cancel()}.
	 */
	@Override
	public void run() {
		logger.info("Run " + getClass().getSimpleName());
		
		// The client is built and given its token outside the lock, and is published for cancel()
		// only if no cancel has happened yet.
		R2D2Client r2d2Client = new R2D2Client(r2d2BaseUrl);
		r2d2Client.setAuthToken("X-Auth-Token", token);
		boolean published = false;
		synchronized (lock) {
			// Make the client available to cancel()
			if (!cancelled) {
				this.r2d2Client = r2d2Client;
				published = true;
			}
		}
		T result;
		try {
			// Only the four declared exception types are stored; runtime exceptions propagate out
			// of run() after the finally block.
			result = runR2D2ClientJob(r2d2Client, user);
		} catch (R2D2ClientException | HttpClientException |
				ParseException | IOException e) {
			synchronized (lock) {
				// Check if cancelled
				if (!cancelled) {
					exception = e;
					logger.error("R2D2 error: " + e.getMessage(), e);
				}
			}
			return;
		} finally {
			// After cancel() of a published client, closing is left to cancel(), which has already
			// cleared the field and closes the client on its own thread.
			synchronized (lock) {
				// Check if cancelled
				if (!cancelled || !published) {
					r2d2Client.close();
					this.r2d2Client = null;
				}
			}
		}
		synchronized (lock) {
			// Check if cancelled
			if (cancelled) return;
			this.result = result;
			success = true;
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation ensures that the running R2D2 client is
	 * closed if the running job was cancelled. What happens afterwards depends
	 * on your implementation of {@link #runR2D2ClientJob(R2D2Client,
	 * String)}.
	 */
	@Override
	public void cancel() {
		synchronized (lock) {
			// The flag makes cancel() idempotent, so only the first call closes the client.
			if (cancelled) return;
			cancelled = true;
			
			// Close r2d2 client of running job
			if (r2d2Client != null) {
				// The field is cleared first, and close runs on a new thread, so cancel() returns
				// without waiting for it while it holds the lock.
				final R2D2Client client = r2d2Client;
				r2d2Client = null;
				new Thread(client::close).start();
			}
		}
	}

	/**
	 * Implements the R2D2 client job. This method provides an R2D2 client to
	 * read information from the R2D2 server or store new information to it.
	 *
	 * @param r2d2Client the R2D2 client
	 * @param user the user ID
	 * @return the result of the R2D2 client job
	 * @throws R2D2ClientException if an error occurs with R2D2
	 * @throws HttpClientException if an unexpected HTTP error occurs
	 * @throws ParseException if parsing the server response fails
	 * @throws IOException if an I/O error occurs
	 */
	protected abstract T runR2D2ClientJob(R2D2Client r2d2Client, String user)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException;
}
