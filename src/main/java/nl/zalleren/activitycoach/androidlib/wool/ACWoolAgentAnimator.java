package nl.zalleren.activitycoach.androidlib.wool;

import android.animation.Animator;
import android.os.Handler;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Lottie agent animations from a queue of requests. When no request is playing and a default
 * animation is set, the default loops forever.
 */
public class ACWoolAgentAnimator {
    private LottieAnimationView animationView;
    private String animationPath = "";
    private String defaultAnimation = null;
    private List<Request> queue = new ArrayList<>();
    private Request currentAnimation = null;
    /**
     * Listener callbacks are reposted to this handler, so queue and state changes run after
     * Lottie's callback has returned. The no-argument Handler binds to the creating thread's
     * looper, so the animator must be built on a looper thread.
     */
    private Handler handler = new Handler();

    public ACWoolAgentAnimator(LottieAnimationView animationView) {
        this.animationView = animationView;
        animationView.addAnimatorListener(new AgentAnimatorListener());
    }

    public String getAnimationPath() {
        return animationPath;
    }

    public void setAnimationPath(String animationPath) {
        this.animationPath = animationPath;
    }

    /**
     * Returns the default animation to be repeated continuously when no other
     * animation is ongoing. Null means that there should be no default
     * animation (e.g. it might just be a black screen).
     *
     * @return the default animation (null if no default animation is used)
     */
    public String getDefaultAnimation() {
        return defaultAnimation;
    }

    /**
     * Sets the default animation to be repeated continuously when no other
     * animation is ongoing. Null means that there should be no default
     * animation (e.g. it might just be a black screen).
     *
     * @param defaultAnimation the default animation (null if no default
     * animation should be used)
     */
    public void setDefaultAnimation(String defaultAnimation) {
        this.defaultAnimation = defaultAnimation;
    }

    /**
     * Begins to play the agent animations.
     */
    public void start() {
        if (defaultAnimation != null) {
            playAnimation(defaultAnimation, LottieDrawable.INFINITE);
        }
    }

    /**
     * Stops playing the agent animations.
     */
    public void stop() {
        queue.clear();
        currentAnimation = null;
        animationView.cancelAnimation();
    }

    public void pause() {
        if (defaultAnimation == null && currentAnimation == null) return;
        animationView.pauseAnimation();
    }

    public void resume() {
        if (defaultAnimation == null && currentAnimation == null) return;
        animationView.resumeAnimation();
    }

    /**
     * Adds the specified animation request.
     *
     * @param animation the new animation (must exist at the base path plus
     * <code>"[animation].json"</code>)
     * @param repeatCount the number of animation repetitions (included the
     * base one). Set to -1 for infinite repetitions.
     * @param interrupt if true, the animation is played as soon as possible,
     * even if another animation is ongoing. The ongoing animation (if any) is
     * then cancelled. If false, the animation is added to the queue and played
     * after any ongoing animations have finished.
     */
    public void postRequest(String animation, int repeatCount, boolean interrupt) {
        Request request = new Request(animation, repeatCount);
        // If interrupt is false, but there is no default animation and no
        // animation currently playing then play this one directly
        if (!interrupt && (defaultAnimation != null || currentAnimation != null)) {
            queue.add(request);
            return;
        }

        // cancelRequests(true) may start the default animation; the next line cancels it again
        // before the request plays. If no request is current, cancelRequests only clears the
        // queue.
        cancelRequests(true);
        animationView.cancelAnimation();
        currentAnimation = request;
        playAnimation(animation, repeatCount);
    }

    public void cancelRequests(boolean force) {
        queue.clear();
        if (currentAnimation == null) return;
        if (force) {
            animationView.cancelAnimation();
            currentAnimation = null;
            if (defaultAnimation != null) {
                playAnimation(defaultAnimation, LottieDrawable.INFINITE);
            }
        } else {
            // The view keeps looping, but onAnimationRepeat treats repeat 1 as the last run, so
            // the request ends at the next repeat boundary.
            currentAnimation.repeat = 1;
        }
    }

    /**
     * Path example: animationPath "agents" and animation "wave" give "agents/wave.json". An empty
     * animationPath gives "wave.json".
     */
    private void playAnimation(String animation, int repeatCount) {
        String path = animationPath;
        if (path.length() > 0) path += "/";
        path += animation + ".json";
        animationView.setAnimation(path);
        animationView.setRepeatMode(LottieDrawable.RESTART);
        animationView.setRepeatCount(repeatCount);
        animationView.playAnimation();
    }

    private class AgentAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
            // Do nothing
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Posted rather than run inline, so playAnimation is never called from inside Lottie's
            // own end callback.
            handler.post(() -> ACWoolAgentAnimator.this.onAnimationEnd());
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Do nothing
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            handler.post(() -> ACWoolAgentAnimator.this.onAnimationRepeat());
        }
    }

    /**
     * A request with repeat 1 ends at its first repeat. An infinite request gives way at a loop
     * boundary only if something is queued. While only the default plays, the first queued request
     * starts at the default's next loop boundary.
     */
    private void onAnimationRepeat() {
        if (currentAnimation != null) {
            if (currentAnimation.repeat == 1) {
                onAnimationEnd();
            } else if (!queue.isEmpty() && currentAnimation.repeat == LottieDrawable.INFINITE) {
                onAnimationEnd();
            }
        } else {
            if (!queue.isEmpty()) {
                animationView.cancelAnimation();
                currentAnimation = queue.remove(0);
                playAnimation(currentAnimation.name, currentAnimation.repeat);
            }
        }
    }

    private void onAnimationEnd() {
        // End events with no current request are ignored, for example the default animation's.
        if (currentAnimation == null) return;
        currentAnimation = null;
        if (queue.isEmpty() && defaultAnimation != null) {
            playAnimation(defaultAnimation, LottieDrawable.INFINITE);
            return;
        }
        if (!queue.isEmpty()) {
            currentAnimation = queue.remove(0);
            playAnimation(currentAnimation.name, currentAnimation.repeat);
        }
    }

    /**
     * repeat is mutable so cancelRequests(false) can cut a running request short.
     */
    private static class Request {
        public String name;
        public int repeat;

        public Request(String name, int repeat) {
            this.name = name;
            this.repeat = repeat;
        }
    }
}
