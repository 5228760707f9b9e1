/* Stand-in for Play services' com.google.android.gms.tasks.OnCompleteListener (not served by
 * Maven Central): listener called when a Task completes. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
	void onComplete(Task<TResult> task);
}
