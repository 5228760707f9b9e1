/*
 * Shows the text details of one exercise and lets the user open its video or close the screen.
 * onCreateView binds the views, then reads the exercise ID and container ID from the arguments
 * bundle and calls initExercise, which fills the title, the introduction, numbered execution steps
 * and the repetitions, and starts the thumbnail download on a separate thread. The downloaded
 * thumbnail comes back through the Handler and is dropped once the destroyed flag is set. Back and
 * Done both post a SaveActionJob that stores a CLOSE or DONE action, and the screen is popped only
 * from the job listener's onSuccess.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.r2d2.client.project.smartwork.ExerciseDefinition;
import nl.zalleren.r2d2.client.project.smartwork.SmartWorkExerciseAction;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.DateTime;

public class SmartWorkExerciseTextFragment extends ActivityCoachFragment {
    /**
     * Keys into the arguments bundle, shared by the two-argument constructor that writes them and
     * onCreateView that reads them back.
     */
    private static final String ARG_FRAGMENT_CONTAINER_ID =
            "fragmentContainerId";
    private static final String ARG_EXERCISE_ID = "exerciseId";

    /**
     * Assigned in onActivityCreated and handed to SaveActionListener, so a listener created before
     * that point gets null.
     */
    private MainActivity activity;
    private String project, user;
    private ImageView thumbnailView;
    private TextView titleView;
    private TextView introHeaderView, introTextView;
    private LinearLayout executionContainer;
    private TextView repetitionsHeaderView, repetitionsTextView;
    private int fragmentContainerId;
    private String exerciseId;
    /**
     * Created on the thread that constructs the fragment and bound to that thread's Looper, so
     * runLoadImage uses it to return the drawable to that thread from the download thread.
     */
    private Handler handler = new Handler();
    /**
     * Set in onDestroy and checked by onLoadImage, so a thumbnail that finishes downloading after
     * destruction is not applied to the view.
     */
    private boolean destroyed = false;

    /**
     * Instantiate a new instance of SmartWorkExerciseTextFragment. Make sure to
     * use this constructor because a Fragment subclass must contain a
     * no-argument constructor.
     */
    public SmartWorkExerciseTextFragment() {
    }

    /**
     * Instantiate a new instance of SmartWorkExerciseTextFragment.
     *
     * @param exerciseId the ID of the exercise
     * @param fragmentContainerId the Android ID of the fragment container
     * (used to open the #SmartWorkExerciseVideoFragment fragment)
     */
    public SmartWorkExerciseTextFragment(String exerciseId,
            int fragmentContainerId) {
        // The values go into the arguments bundle rather than fields because Android recreates
        // fragments through the no-argument constructor and restores only the arguments.
        Bundle args = new Bundle();
        args.putString(ARG_EXERCISE_ID, exerciseId);
        args.putInt(ARG_FRAGMENT_CONTAINER_ID, fragmentContainerId);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View fragment = inflater
                .inflate(R.layout.fragment_smartwork_exercise_text, container,
                        false);
        Context context = getContext();

        // When the project main fragment is not visible, the bare layout is returned: no listeners
        // are set, the view fields stay null and initExercise does not run.
        if (!ScreenManager.isProjectMainFragmentVisible(context)) return fragment;

        AppState state = AppState.getInstance();
        // Project and user are captured here because SaveActionJob passes them to its superclass
        // and runSaveAction stores the user in the action.
        project = state.getProject().getCode();
        user = state.getUserid();
        fragment.findViewById(R.id.back).setOnClickListener(v -> onBackClick());
        thumbnailView = (ImageView)fragment.findViewById(R.id.thumbnail);
        thumbnailView.setOnClickListener(v -> onThumbnailClick());
        titleView = (TextView)fragment.findViewById(R.id.title);
        introHeaderView = (TextView)fragment.findViewById(R.id.intro_header);
        introHeaderView.setText(I18n.t(context, "introduction"));
        introTextView = (TextView)fragment.findViewById(R.id.intro_text);
        TextView executionHeaderView =
                (TextView)fragment.findViewById(R.id.execution_header);
        executionHeaderView.setText(I18n.t(context, "execution"));
        executionContainer = (LinearLayout)fragment
                .findViewById(R.id.execution_container);
        repetitionsHeaderView =
                (TextView)fragment.findViewById(R.id.repetitions_header);
        repetitionsHeaderView.setText(I18n.t(context, "repetitions"));
        repetitionsTextView =
                (TextView)fragment.findViewById(R.id.repetitions_text);
        Button doneButton = (Button)fragment.findViewById(R.id.done_button);
        doneButton.setText(I18n.t(context, "done"));
        doneButton.setOnClickListener(v -> onDoneClick());

        // The arguments are read only after all views are bound, because initExercise needs both
        // exerciseId and the bound views.
        Bundle args = getArguments();
        exerciseId = args.getString(ARG_EXERCISE_ID);
        fragmentContainerId = args.getInt(ARG_FRAGMENT_CONTAINER_ID);
        initExercise();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity)getActivity();
    }

    private void initExercise() {
        Context context = getContext();
        ExerciseDefinition exercise = getExercise();

        loadImage(exercise);
        titleView.setText(exercise.getTitle());

        // A null introduction hides both its header and its text. Otherwise the string is parsed
        // as HTML, so markup such as bold tags is rendered rather than shown literally.
        if (exercise.getIntroduction() == null) {
            introHeaderView.setVisibility(View.GONE);
            introTextView.setVisibility(View.GONE);
        } else {
            Spanned introText = Html.fromHtml(exercise.getIntroduction());
            introTextView.setText(introText);
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates one row per execution step and numbers it from 1; for example, the step at
        // index 0 is shown as "1.". Each row is inflated with attachToRoot false and then added
        // explicitly, so the rows appear in list order.
        for (int i=0; i<exercise.getExecution().size(); i++) {
            View item = inflater.inflate(
                    R.layout.view_smartwork_exercise_execution_step,
                    executionContainer, false);
            TextView numberView = (TextView)item.findViewById(R.id.number);
            numberView.setText((i+1) + ".");
            TextView textView = (TextView)item.findViewById(R.id.text);
            textView.setText(Html.fromHtml(exercise.getExecution().get(i)));
            executionContainer.addView(item);
        }

        if (exercise.getRepetitions() == null) {
            repetitionsHeaderView.setVisibility(View.GONE);
            repetitionsTextView.setVisibility(View.GONE);
        } else {
            Spanned repetitionsText =
                    Html.fromHtml(exercise.getRepetitions());
            repetitionsTextView.setText(repetitionsText);
        }
    }

    /**
     * A linear search over the runtime's exercise list that returns the first exercise whose ID
     * equals exerciseId, or null when none matches.
     */
    private ExerciseDefinition getExercise() {
        for (ExerciseDefinition exercise :
                SmartWorkRuntime.getInstance().getExercises()) {
            if (exercise.getId().equals(exerciseId)) return exercise;
        }
        return null;
    }

    /**
     * The thumbnail URL is the configured base URL, "/", the project code and the thumbnail path,
     * with the exercise ID URL-encoded as a query value; for example, an ID "a b" becomes
     * "id=a+b". A URL that cannot be built is rethrown unchecked. The download runs on a new
     * thread because Android forbids network access on the main thread.
     */
    private void loadImage(ExerciseDefinition exercise) {
        AppState state = AppState.getInstance();
        String projectCode = state.getProject().getCode();
        MobileAppConfig config = MobileAppConfig.getInstance();
        URL url;
        try {
            url = new URL(config.getR2D2ProjectBaseUrl() + "/" + projectCode +
                    "/v6.0.3/exercises/thumbnail?id=" +
                    URLEncoder.encode(exercise.getId(), "UTF-8"));
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            throw new RuntimeException("Failed to create thumbnail URL: " +
                    e.getMessage(), e);
        }

        new Thread(() -> runLoadImage(url)).start();
    }

    private void runLoadImage(URL url) {
        Drawable image = null;
        // try-with-resources closes the stream. Any IOException leaves image null, and a null
        // image is passed on like a failed decode.
        try (InputStream in = url.openStream()) {
            image = Drawable.createFromStream(in, null);
        } catch (IOException e) {
            // Ignore: show no thumbnail
        }
        Drawable imageFinal = image;
        // The result, even a null one, is always posted to the Handler, so onLoadImage, not this
        // worker thread, touches the view.
        handler.post(() -> onLoadImage(imageFinal));
    }

    private void onLoadImage(Drawable image) {
        if (destroyed || image == null) return;
        thumbnailView.setImageDrawable(image);
        thumbnailView.invalidate();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean handleBackKey() {
        onBackClick();
        return true;
    }

    private void onBackClick() {
        closeFragment(SmartWorkExerciseAction.Type.CLOSE);
    }

    /**
     * Closing does not pop the screen directly. It saves the action first, and the back stack is
     * popped only after SaveActionListener reports success.
     */
    private void closeFragment(SmartWorkExerciseAction.Type actionType) {
        postDatabaseJob(new SaveActionJob(actionType, exerciseId),
                new SaveActionListener());
    }

    private void runSaveAction(SaveActionJob job, DatabaseConnection conn)
            throws DatabaseException {
        // The action carries the current user and time plus the type and exercise ID held by the
        // job, and it is inserted into the "smartwork_exercise_actions" table of the database that
        // DatabaseLoader returns for the project.
        DateTime now = new DateTime();
        SmartWorkExerciseAction action = new SmartWorkExerciseAction(user, now);
        action.setType(job.type);
        action.setExerciseId(job.exerciseId);
        DatabaseLoader.initSampleDatabase(conn, project)
                .insert("smartwork_exercise_actions", action);
    }

    /**
     * Pops one entry from the main fragment's child fragment manager, returning to whatever was
     * shown beneath this screen.
     */
    private void onSaveAction() {
        MainActivity activity = (MainActivity)getActivity();
        FragmentManager fragmentManager =
                activity.getMainFragment().getChildFragmentManager();
        fragmentManager.popBackStack();
    }

    private void onDoneClick() {
        // Done is routed through postClickHandler, which then calls performDoneClick to record a
        // DONE action.
        postClickHandler(this::performDoneClick);
    }

    private void performDoneClick() {
        closeFragment(SmartWorkExerciseAction.Type.DONE);
    }

    /**
     * The video fragment is added on top of this one in the container passed at construction and
     * pushed onto the back stack. The video screen's back path pops just that entry and returns
     * here, while its Done path pops up to and including
     * SmartWorkExercisesFragment.FRAGMENT_BACK_NAME.
     */
    private void onThumbnailClick() {
        MainActivity activity = (MainActivity)getActivity();
        FragmentManager fragmentManager =
                activity.getMainFragment().getChildFragmentManager();
        SmartWorkExerciseVideoFragment fragment =
                new SmartWorkExerciseVideoFragment(exerciseId);
        FragmentTransaction transaction =
                fragmentManager.beginTransaction();
        transaction.add(fragmentContainerId, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * An inner job that reads the outer project and user and delegates the insert to the outer
     * runSaveAction. It returns null because only success or failure matters.
     */
    private class SaveActionJob extends DatabaseJob<Object> {
        private SmartWorkExerciseAction.Type type;
        private String exerciseId;

        public SaveActionJob(SmartWorkExerciseAction.Type type,
                String exerciseId) {
            super(project, user);
            this.type = type;
            this.exerciseId = exerciseId;
        }

        @Override
        protected Object runDatabaseJob(DatabaseConnection conn, String project,
                String user) throws DatabaseException {
            runSaveAction(this, conn);
            return null;
        }
    }

    /**
     * Passes the outer activity to the error adapter, and on success calls onSaveAction to close
     * this screen.
     */
    private class SaveActionListener
            extends DatabaseJobErrorAdapter<Object> {
        public SaveActionListener() {
            super(activity);
        }

        @Override
        public void onSuccess(DatabaseJob<Object> job, Object result) {
            onSaveAction();
        }
    }
}
