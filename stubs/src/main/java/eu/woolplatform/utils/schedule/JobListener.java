/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * listener for the end of a job. */
package eu.woolplatform.utils.schedule;

/**
 * Listener for the end of a job posted to a {@link SerialJobRunner}. For each job exactly one
 * of the two methods is called.
 */
public interface JobListener {
	void jobCompleted(Job job);

	void jobCancelled(Job job);
}
