/*
 * Shows the office-friendly exercise list, filtered by body part, and opens an exercise's text
 * screen after recording that it was opened. onCreateView builds the filter and list, then
 * loadExerciseDefinitions finds a localized XML asset and either reuses the list SmartWorkRuntime
 * already holds for that resource or parses the file on a background thread and posts the result
 * back through the handler. allExercises holds one view model per definition, while adapter.models
 * holds the filtered subset that the list actually shows. A start click becomes a SaveActionJob;
 * when it succeeds, SaveActionListener calls onSaveAction, which pushes
 * SmartWorkExerciseTextFragment onto the back stack.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.i18n.I18nResourceFinder;
import eu.woolplatform.utils.xml.SimpleSAXParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.AssetResourceLocator;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.BaseHomeFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledCheckDropDownList;
import nl.zalleren.r2d2.client.project.smartwork.ExerciseDefinition;
import nl.zalleren.r2d2.client.project.smartwork.SmartWorkExerciseAction;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.DateTime;
import org.xml.sax.InputSource;

public class SmartWorkExercisesFragment extends ActivityCoachFragment {
	public static final String FRAGMENT_BACK_NAME =
			"SmartWorkExercisesFragment";
	/**
	 * Bundle key written by the one-argument constructor and read in onCreateView, so the
	 * container id is kept in the fragment arguments rather than only in a field.
	 */
	private static final String ARG_FRAGMENT_CONTAINER_ID =
			"fragmentContainerId";
	private String project;
	private String user;
	private View loadingFrame;
	private View contentFrame;
	private ScaledCheckDropDownList bodyPartFilterList;
	/**
	 * All exercises as view models, rebuilt from the runtime list on every showExerciseDefinitions
	 * call, so any expanded state is reset there.
	 */
	private List<SmartWorkExerciseViewModel> allExercises = new ArrayList<>();
	private ExerciseListAdapter adapter;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the fragment; the parse thread uses it to get back there before touching views.
	 */
	private Handler handler = new Handler();
	private int fragmentContainerId;
	/**
	 * Set in onActivityCreated and passed by SaveActionListener to its superclass, so listeners
	 * built before that point would receive null.
	 */
	private MainActivity activity;
	private boolean allowVideoOverMobile = false;

	public SmartWorkExercisesFragment() {
	}

	public SmartWorkExercisesFragment(int fragmentContainerId) {
		Bundle arguments = new Bundle();
		arguments.putInt(ARG_FRAGMENT_CONTAINER_ID, fragmentContainerId);
		setArguments(arguments);
	}

	public boolean isAllowVideoOverMobile() {
		return allowVideoOverMobile;
	}

	public void setAllowVideoOverMobile(boolean allowVideoOverMobile) {
		this.allowVideoOverMobile = allowVideoOverMobile;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_smartwork_exercises,
				container, false);
		Context context = getContext();
		// When the project main fragment is not visible, the bare layout is returned: no fields
		// are set, no listeners are attached and nothing is loaded.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return view;

		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();

		TextView header = view.findViewById(R.id.header);
		header.setText(I18n.t(context,
				"project_smartwork_office_friendly_exercises"));
		loadingFrame = view.findViewById(R.id.loading_frame);
		contentFrame = view.findViewById(R.id.content_frame);
		TextView filterLabel = view.findViewById(R.id.filter_label);
		filterLabel.setText(I18n.t(context, "filter") + ":");
		bodyPartFilterList = view.findViewById(R.id.filter_bodypart);
		bodyPartFilterList.setText(I18n.t(context, "body_part"));
		createBodyPartFilterItems(bodyPartFilterList);
		// Every check change reapplies the filter to the whole list.
		bodyPartFilterList.setOnItemCheckedChangeListener((items) -> {
			onBodyPartFiltersChanged();
		});
		RecyclerView exerciseList = view.findViewById(R.id.exercise_list);
		exerciseList.setItemAnimator(null);
		exerciseList.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new ExerciseListAdapter();
		exerciseList.setAdapter(adapter);

		// Used later by onSaveAction as the container for the exercise text fragment and passed on
		// to that fragment.
		fragmentContainerId = getArguments().getInt(ARG_FRAGMENT_CONTAINER_ID);
		loadExerciseDefinitions();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (MainActivity)getActivity();
	}

	private void createBodyPartFilterItems(ScaledCheckDropDownList list) {
		Context context = getContext();
		list.addItem(new ScaledCheckDropDownList.ListItem("shoulders",
				I18n.ts(context, "shoulders"), false));
		list.addItem(new ScaledCheckDropDownList.ListItem("neck",
				I18n.ts(context, "neck"), false));
		list.addItem(new ScaledCheckDropDownList.ListItem("back",
				I18n.ts(context, "back__bodypart"), false));
		list.addItem(new ScaledCheckDropDownList.ListItem("arms",
				I18n.ts(context, "arms"), false));
		list.addItem(new ScaledCheckDropDownList.ListItem("legs",
				I18n.ts(context, "legs"), false));
	}

	/**
	 * Exercises that the new filter hides are collapsed, so they reappear collapsed when a later
	 * filter shows them again.
	 */
	private void onBodyPartFiltersChanged() {
		List<SmartWorkExerciseViewModel> list = getFilteredList();
		for (SmartWorkExerciseViewModel exercise : allExercises) {
			if (!list.contains(exercise)) exercise.setExpanded(false);
		}
		adapter.models = list;
		adapter.notifyDataSetChanged();
	}

	private List<SmartWorkExerciseViewModel> getFilteredList() {
		List<SmartWorkExerciseViewModel> list = new ArrayList<>();
		for (SmartWorkExerciseViewModel exercise : allExercises) {
			if (matchesFilters(exercise)) list.add(exercise);
		}
		return list;
	}

	/**
	 * No checked body part means every exercise passes; otherwise the checked set is intersected
	 * with the exercise's body parts, and any overlap matches. Example: checked neck and back,
	 * exercise parts back and legs, intersection is back, so it is shown; parts arms alone give an
	 * empty intersection, so it is hidden. The checked items are copied into a new set on each
	 * call because retainAll changes the set it runs on.
	 */
	private boolean matchesFilters(SmartWorkExerciseViewModel exercise) {
		Set checkedItems = new HashSet<>(bodyPartFilterList.getCheckedItems());
		if (checkedItems.isEmpty()) return true;
		checkedItems.retainAll(new HashSet<>(
				exercise.getExercise().getBodyParts()));
		return !checkedItems.isEmpty();
	}

	@Override
	public boolean handleBackKey() {
		MainActivity activity = (MainActivity)getActivity();
		BaseHomeFragment fragment = (BaseHomeFragment)activity
				.getMainFragment().findFragmentForClass(
				BaseHomeFragment.class);
		fragment.onCloseWidget();
		return false;
	}

	/**
	 * The finder looks among the app assets for the "project/<code>/exercises" XML resource
	 * matching the default locale, and throws if none exists. The runtime remembers the resource
	 * name that produced its current list: a matching name skips parsing, while a locale that
	 * leads to another resource gives a different name and the file is parsed again.
	 */
	private void loadExerciseDefinitions() {
		SmartWorkRuntime runtime = SmartWorkRuntime.getInstance();
		final Context context = getContext();
		I18nResourceFinder finder = new I18nResourceFinder(
				"project/" + project + "/exercises");
		finder.setExtension("xml");
		finder.setUserLocale(Locale.getDefault());
		finder.setResourceLocator(new AssetResourceLocator(context));
		if (!finder.find()) {
			throw new RuntimeException("Resource file exercises.xml not found");
		}
		if (runtime.getExercisesResource() != null &&
				runtime.getExercisesResource().equals(finder.getName())) {
			showExerciseDefinitions();
			return;
		}
		showLoading();
		final String resourceName = finder.getName();
		// Parsing runs off the thread that owns the views; context and resourceName are captured
		// so the thread does not read fragment state.
		Thread thread = new Thread(() -> {
			runLoadExerciseDefinitions(context, resourceName);
		});
		thread.start();
	}

	/**
	 * Opens the asset with try-with-resources, so the stream closes on success and on failure, and
	 * turns it into ExerciseDefinition objects with the SAX handler. Parse and IO errors are
	 * rethrown unchecked on the loader thread, and then nothing is posted back.
	 */
	private void runLoadExerciseDefinitions(Context context,
			final String resourceName) {
		final List<ExerciseDefinition> exercises;
		try (InputStream in = context.getAssets().open(resourceName)) {
			SimpleSAXParser<List<ExerciseDefinition>> parser =
					new SimpleSAXParser<>(new ExerciseDefinition.XMLHandler());
			exercises = parser.parse(new InputSource(in));
		} catch (ParseException | IOException e) {
			throw new RuntimeException("Failed to read resource " +
					resourceName + ": " + e.getMessage(), e);
		}
		handler.post(() -> onLoadExerciseDefinitions(resourceName, exercises));
	}

	private void onLoadExerciseDefinitions(String resourceName,
			List<ExerciseDefinition> exercises) {
		SmartWorkRuntime runtime = SmartWorkRuntime.getInstance();
		// With no runtime instance, the loaded list is dropped and the loading frame stays
		// visible.
		if (runtime == null) return;
		// Storing the resource name together with the list lets the next loadExerciseDefinitions
		// call for the same resource skip the parse.
		runtime.setExercisesResource(resourceName);
		runtime.setExercises(exercises);
		showExerciseDefinitions();
	}

	/**
	 * Hides the loading frame, wraps each runtime definition in a fresh view model, and gives the
	 * adapter the subset that matches the current filter.
	 */
	private void showExerciseDefinitions() {
		loadingFrame.setVisibility(View.GONE);
		contentFrame.setVisibility(View.VISIBLE);
		SmartWorkRuntime runtime = SmartWorkRuntime.getInstance();
		allExercises = new ArrayList<>();
		for (ExerciseDefinition exercise : runtime.getExercises()) {
			allExercises.add(new SmartWorkExerciseViewModel(exercise));
		}
		adapter.models = getFilteredList();
		adapter.notifyDataSetChanged();
	}

	private void showLoading() {
		loadingFrame.setVisibility(View.VISIBLE);
		contentFrame.setVisibility(View.GONE);
	}

	/**
	 * Collapses every other expanded item in the visible list and notifies each changed position,
	 * leaving the selected item open.
	 */
	private void onExerciseExpand(SmartWorkExerciseListItemView view) {
		SmartWorkExerciseViewModel selectedItem = view.getModel();
		for (int i=0; i<adapter.models.size(); i++) {
			SmartWorkExerciseViewModel item = adapter.models.get(i);
			if (item != selectedItem && item.isExpanded()) {
				item.setExpanded(false);
				adapter.notifyItemChanged(i);
			}
		}
	}

	private void onExerciseStartClick(SmartWorkExerciseListItemView view) {
		postClickHandler(() -> {
			performExerciseStartClick(view);
		});
	}

	/**
	 * Records an OPEN action for the exercise as a database job; the text screen opens only from
	 * SaveActionListener.onSuccess, after the insert completes.
	 */
	private void performExerciseStartClick(
			SmartWorkExerciseListItemView view) {
		String exerciseId = view.getModel().getExercise().getId();
		SaveActionJob job = new SaveActionJob(SmartWorkExerciseAction.Type.OPEN,
				exerciseId);
		postDatabaseJob(job, new SaveActionListener());
	}

	/**
	 * Runs on the job's database connection: the record is stamped with the current user and time,
	 * given the job's type and exercise id, and inserted into the smartwork_exercise_actions table
	 * of the sample database initialised for the project.
	 */
	private void runSaveAction(SaveActionJob job, DatabaseConnection conn)
			throws DatabaseException {
		DateTime now = new DateTime();
		SmartWorkExerciseAction record = new SmartWorkExerciseAction(user,
				now);
		record.setType(job.type);
		record.setExerciseId(job.exerciseId);
		DatabaseLoader.initSampleDatabase(conn,
				project).insert("smartwork_exercise_actions", record);
	}

	/**
	 * Adds the text fragment on top of the list in the main fragment's child fragment manager, and
	 * records it on the back stack under FRAGMENT_BACK_NAME so back navigation removes it.
	 */
	private void onSaveAction(SaveActionJob job) {
		FragmentManager fragmentManager =
				((MainActivity)getActivity()).getMainFragment().
				getChildFragmentManager();
		SmartWorkExerciseTextFragment newFragment =
				new SmartWorkExerciseTextFragment(job.exerciseId,
				fragmentContainerId);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(fragmentContainerId, newFragment);
		transaction.addToBackStack(FRAGMENT_BACK_NAME);
		transaction.commit();
	}

	private static class ExerciseViewHolder extends RecyclerView.ViewHolder {
		private SmartWorkExerciseListItemView itemView;

		public ExerciseViewHolder(SmartWorkExerciseListItemView itemView) {
			super(itemView);
			this.itemView = itemView;
		}
	}

	/**
	 * The fragment replaces models as a whole list and then calls notifyDataSetChanged; the
	 * adapter never edits the list itself.
	 */
	private class ExerciseListAdapter extends
			RecyclerView.Adapter<ExerciseViewHolder> {
		private List<SmartWorkExerciseViewModel> models = new ArrayList<>();

		@Override
		public ExerciseViewHolder onCreateViewHolder(
				ViewGroup parent, int viewType) {
			Context context = parent.getContext();
			SmartWorkExerciseListItemView itemView =
					new SmartWorkExerciseListItemView(context);
			// Listeners are attached once per created view; each passes the view itself, and
			// getModel returns whatever model onBindViewHolder set last, so recycled views report
			// the right exercise.
			itemView.setOnExpandListener((v) -> {
				onExerciseExpand(v);
			});
			itemView.setOnStartClickListener((v) -> {
				onExerciseStartClick(v);
			});
			itemView.setLayoutParams(
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			return new ExerciseViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(ExerciseViewHolder holder,
				int position) {
			updateView(holder.itemView, position);
		}

		private void updateView(SmartWorkExerciseListItemView view,
				int position) {
			view.setModel(models.get(position));
		}

		@Override
		public int getItemCount() {
			return models.size();
		}
	}

	/**
	 * Carries the action type and exercise id from the click to runSaveAction; it produces no
	 * result, so runDatabaseJob returns null.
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
		protected Object runDatabaseJob(DatabaseConnection connection,
				String project, String user) throws DatabaseException {
			runSaveAction(this, connection);
			return null;
		}
	}

	/**
	 * On success, casts the source job back to SaveActionJob so onSaveAction can read the exercise
	 * id; the activity field is handed to the superclass.
	 */
	private class SaveActionListener extends
			DatabaseJobErrorAdapter<Object> {
		public SaveActionListener() {
			super(activity);
		}

		@Override
		public void onSuccess(DatabaseJob<Object> sourceJob, Object result) {
			onSaveAction((SaveActionJob)sourceJob);
		}
	}
}
