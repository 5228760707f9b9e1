/*
 * Lets a view resume, pause or stop its animation in step with its activity's lifecycle.
 */
package nl.zalleren.activitycoach.androidlib.view;

public interface AnimatableView {
	void resumeAnimationOnActivityResume();
	void pauseAnimationOnActivityPause();
	void stopAnimationOnActivityDestroy();
}
