/*
 * Shows a row of emoji faces on a scale, plus optional extra answer buttons, and saves the one
 * choice the user makes. Buttons are built in onCreateView from the current question of the shared
 * QuestionnaireManager, and their texts are filled in onActivityCreated. The selection is kept
 * across recreation as one index over both groups. Selecting in either group unchecks everything
 * else and enables OK. OK turns the selection into a single "value" entry, either the signed face
 * score or the extra answer's value, and passes it to postSaveAnswer.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.ReflectionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.log.UserInteractionLogger;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireManager;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.ToggleImageView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledMultipleChoiceButton;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.model.questionnaire.EmojiQuestion;
import nl.zalleren.r2d2.client.model.questionnaire.MultipleChoiceAnswer;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireData;

public class EmojiFragment extends AbstractQuestionFragment {
	/**
	 * Edge length of each emoji button in dp; it is multiplied by the screen density when laid
	 * out.
	 */
	private static final int EMOJI_ICON_SIZE = 54;
	/**
	 * Bottom margin below each extra answer, in the units taken by ScaledViewUtils.sizeScaledToPx.
	 */
	private static final int EXTRA_ANSWER_MARGIN = 6;

	/**
	 * Key for one combined index: emoji positions come first, then extra answers offset by the
	 * option count.
	 */
	private static final String STATE_KEY_SELECTED_BUTTON_INDEX =
			EmojiFragment.class.getName() + "_selectedButtonIndex";

	private EmojiQuestion question;
	private QuestionnaireData qnData;

	private ScaledViewUtils scaleUtils;
	/**
	 * Positions in these lists match emoji positions and extra answer indexes, which the save,
	 * restore and OK code all rely on.
	 */
	private List<ToggleImageView> emojiButtons = new ArrayList<>();
	private List<ScaledMultipleChoiceButton> extraButtons = new ArrayList<>();
	private ToggleImageView selectedEmojiButton = null;
	private ScaledMultipleChoiceButton selectedExtraButton = null;
	private Button okButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_emoji,
				container, false);

		QuestionnaireManager manager = AppComponents.get(
				QuestionnaireManager.class);
		// Both lifecycle methods repeat this check; when it fails, the fields stay null and the
		// view is left without buttons.
		if (manager.getCurrentQuestionFragment() != getClass()) {
			// This fragment is not where it's supposed to be
			return view;
		}
		Context context = getContext();
		scaleUtils = new ScaledViewUtils(context);
		question = (EmojiQuestion)manager.getCurrentQuestion();
		qnData = manager.getQuestionnaireData();

		List<MultipleChoiceAnswer> extraAnswers = question.getExtraAnswers();

		LinearLayout emojiButtonContainer = view.findViewById(
				R.id.emoji_button_container);
		int optionCount = question.getOptionCount();
		// Buttons are added left to right, so button i carries the score getEmojiValue(i,
		// optionCount).
		for (int i = 0; i < optionCount; i++) {
			int value = getEmojiValue(i, optionCount);
			addEmojiButton(emojiButtonContainer, value);
		}

		LinearLayout extraButtonContainer = view.findViewById(
				R.id.extra_button_container);
		// Only empty buttons are made here; their texts are set in onActivityCreated once the
		// string resolver is available.
		for (int i = 0; i < extraAnswers.size(); i++) {
			addExtraButton(extraButtonContainer);
		}
		if (extraAnswers.isEmpty()) {
			extraButtonContainer.setVisibility(View.GONE);
		}

		okButton = view.findViewById(R.id.ok);
		okButton.setText(I18n.t(context, "ok"));
		okButton.setOnClickListener(v -> onOkClick());

		return view;
	}

	/**
	 * Maps a position to a signed score centred on zero. Unary minus binds first and division
	 * truncates. With 5 options, -5/2 is -2, giving -2..2. With 4 options, -4/2 is -2, giving -2,
	 * -1, 0, 1, and the non-negative ones are shifted up to make -2, -1, 1, 2.
	 */
	private int getEmojiValue(int i, int optionCount) {
		// In the case of five options: -2, -1, 0, +1, +2
		// In the case of four options, skip zero: -2, -1, +1, +2
		int result = -optionCount / 2 + i;
		if (optionCount % 2 == 0) {
			if (result >= 0) {
				result += 1;
			}
		}
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		QuestionnaireManager manager = AppComponents.get(
				QuestionnaireManager.class);
		if (manager.getCurrentQuestionFragment() != getClass()) {
			// This fragment is not where it's supposed to be
			return;
		}
		MainActivity mainActivity = (MainActivity)getActivity();
		View view = getView();

		// The resolver for question texts needs the MainActivity, which is why texts are set here
		// rather than in onCreateView.
		StringResourceResolver strings = manager.getCurrentStrings(
				mainActivity);
		TextView titleText = view.findViewById(R.id.title);
		if (question.getTitle() != null) {
			titleText.setText(strings.resolve(question.getTitle()));
		}
		else {
			titleText.setVisibility(View.GONE);
		}
		TextView questionText = view.findViewById(R.id.question);
		questionText.setText(strings.resolve(question.getQuestion()));

		List<MultipleChoiceAnswer> extraAnswers = question.getExtraAnswers();
		// Extra buttons were created in the same order as extraAnswers, so index i labels the
		// matching button.
		for (int i = 0; i < extraAnswers.size(); i++) {
			MultipleChoiceAnswer answer = extraAnswers.get(i);
			ScaledMultipleChoiceButton button = extraButtons.get(i);
			button.setText(strings.resolve(answer.getText()));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is stored when no choice was made, so restoring leaves OK untouched.
		if (selectedEmojiButton != null) {
			int index = emojiButtons.indexOf(selectedEmojiButton);
			outState.putInt(STATE_KEY_SELECTED_BUTTON_INDEX, index);
		}
		else if (selectedExtraButton != null) {
			int index = extraButtons.indexOf(selectedExtraButton);
			// Example: with 5 options, the second extra answer is saved as 1 + 5 = 6.
			index += question.getOptionCount();
			outState.putInt(STATE_KEY_SELECTED_BUTTON_INDEX, index);
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// A null question means the guard in onCreateView returned early and there are no buttons
		// to restore.
		if (question == null) {
			// This fragment is not where it's supposed to be
			return;
		}
		List<MultipleChoiceAnswer> extraAnswers = question.getExtraAnswers();
		// Extra buttons are unchecked before the saved choice is applied.
		for (int i = 0; i < extraAnswers.size(); i++) {
			ScaledMultipleChoiceButton button = extraButtons.get(i);
			button.setChecked(false);
		}
		if (savedInstanceState != null &&
				savedInstanceState.containsKey(
						STATE_KEY_SELECTED_BUTTON_INDEX)) {
			int index = savedInstanceState.getInt(
					STATE_KEY_SELECTED_BUTTON_INDEX);
			// Indexes below the option count are emoji; others are reduced by the option count to
			// find the extra button, reversing onSaveInstanceState.
			if (index < question.getOptionCount()) {
				selectedEmojiButton = emojiButtons.get(index);
				selectedEmojiButton.setChecked(true);
			}
			else {
				selectedExtraButton = extraButtons.get(
						index - question.getOptionCount());
				selectedExtraButton.setChecked(true);
			}
			okButton.setEnabled(true);
		}
	}

	private void addEmojiButton(LinearLayout container, int value) {
		Context context = getContext();
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		ToggleImageView button = new ToggleImageView(context);
		String name;
		// Scores -2 through 1 each get their own face; any other score falls through to grinning.
		if (value == -2) {
			name = "crying";
		}
		else if (value == -1) {
			name = "worried";
		}
		else if (value == 0) {
			name = "neutral";
		}
		else if (value == 1) {
			name = "smiling";
		}
		else {
			name = "grinning";
		}
		button.setDrawableOn(getEmojiDrawable(name, true));
		button.setDrawableOff(getEmojiDrawable(name, false));
		button.setOnClickListener(v -> onEmojiButtonClick(button));

		// A weight-1 spacer goes before every button but the first, so the fixed-size buttons
		// spread evenly with equal flexible gaps.
		if (!emojiButtons.isEmpty()) {
			LinearLayout.LayoutParams spaceParams =
					new LinearLayout.LayoutParams(
							0, ViewGroup.LayoutParams.MATCH_PARENT);
			spaceParams.weight = 1;
			container.addView(new View(context), spaceParams);
		}

		// Example: at density 2.0, the 54 dp icon becomes 108 px square.
		int buttonSizePx = Math.round(EMOJI_ICON_SIZE *
				displayMetrics.density);
		container.addView(button, new LinearLayout.LayoutParams(
				buttonSizePx, buttonSizePx));
		emojiButtons.add(button);
	}

	private Drawable getEmojiDrawable(String faceName, boolean on) {
		// The resource name is built as emoji_<face>_face_checked or emoji_<face>_face_unchecked
		// and looked up as a static field of R.drawable.
		String fieldName = String.format("emoji_%s_face_%s", faceName,
				(on ? "checked" : "unchecked"));
		int fieldId;
		try {
			fieldId = ReflectionUtils.getStaticField(R.drawable.class,
					Integer.class, fieldName);
		}
		catch (NoSuchFieldException e) {
			throw new RuntimeException("Emoji drawable not found: " +
					fieldName);
		}
		Drawable drawable = getResources().getDrawable(fieldId);
		// Only the checked image is tinted, using the project highlight colour.
		if (on) {
			drawable.setTint(ProjectViewUtils.getProjectColor(getContext(),
					"highlight_blue"));
		}
		return drawable;
	}

	private void addExtraButton(LinearLayout container) {
		Context context = getContext();
		Resources resources = getResources();
		ScaledMultipleChoiceButton button =
				new ScaledMultipleChoiceButton(context);
		// Minimum height is the multiple-choice radius doubled, converted from resource pixels to
		// screen pixels by ScaledViewUtils.
		int buttonPx = Math.round(scaleUtils.sizeResPxToScreenPx(
				Math.round(resources.getDimension(
						R.dimen.multiple_choice_radius) * 2)));
		button.setMinHeight(buttonPx);
		button.setOnClickListener(v -> onExtraButtonClick(button));
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		int marginPx = Math.round(scaleUtils.sizeScaledToPx(
				EXTRA_ANSWER_MARGIN));
		layoutParams.bottomMargin = marginPx;
		container.addView(button, layoutParams);
		extraButtons.add(button);
	}

	private void onEmojiButtonClick(ToggleImageView button) {
		// Unchecks every other option in both groups, so only one answer is checked at a time;
		// invalidate forces the toggles to redraw.
		for (ToggleImageView b : emojiButtons) {
			if (b != button) {
				b.setChecked(false);
				b.invalidate();
			}
		}
		for (ScaledMultipleChoiceButton b : extraButtons) {
			b.setChecked(false);
			b.invalidate();
		}
		button.setChecked(true);
		selectedEmojiButton = button;
		selectedExtraButton = null;
		okButton.setEnabled(true);
	}

	private void onExtraButtonClick(ScaledMultipleChoiceButton button) {
		// Mirror of onEmojiButtonClick: all emoji and the other extra buttons are cleared, and
		// this button becomes the only selection.
		for (ToggleImageView b : emojiButtons) {
			b.setChecked(false);
			b.invalidate();
		}
		for (ScaledMultipleChoiceButton b : extraButtons) {
			if (b != button) {
				b.setChecked(false);
				b.invalidate();
			}
		}
		button.setChecked(true);
		selectedEmojiButton = null;
		selectedExtraButton = button;
		okButton.setEnabled(true);
	}

	private void onOkClick() {
		// The save runs through the inherited postClickHandler instead of directly in the click
		// listener.
		postClickHandler(this::performOkClick);
	}

	private void performOkClick() {
		// Skips repeat taps after an answer was posted; the flag is cleared again only when saving
		// fails.
		if (isAnswered()) {
			return;
		}
		UserInteractionLogger logger = AppComponents.get(
				UserInteractionLogger.class);
		logger.logButtonClick(getClass(), "ok");

		String value;
		if (selectedEmojiButton != null) {
			int index = emojiButtons.indexOf(selectedEmojiButton);
			// Recomputes the score from the button's position; for example, the first of 4 options
			// gives -2 and is stored as "-2".
			int emojiValue = getEmojiValue(index, question.getOptionCount());
			value = Integer.toString(emojiValue);
		}
		else {
			// Reached when no emoji is selected; it uses the value of the matching extra answer
			// rather than its shown text.
			int index = extraButtons.indexOf(selectedExtraButton);
			MultipleChoiceAnswer answer =
					question.getExtraAnswers().get(index);
			value = answer.getValue();
		}

		Map<String,Object> responseData = new LinkedHashMap<>();
		responseData.put("value", value);

		postSaveAnswer(question, qnData, responseData, null);
	}
}
