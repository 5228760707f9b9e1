/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * job that can be run by a SerialJobRunner. */
package eu.woolplatform.utils.schedule;

public interface Job {

	/**
	 * Runs the job. This is called on the worker thread of the job runner.
	 */
	void run();

	/**
	 * Cancels the job while it is running. This is called from the thread that cancels the job.
	 * The implementation should make {@link #run()} return as soon as possible.
	 */
	void cancel();
}
