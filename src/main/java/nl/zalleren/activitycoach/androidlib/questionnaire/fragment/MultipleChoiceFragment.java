/*
 * Shows a multiple-choice question as a column of mutually exclusive buttons and saves the picked
 * answer with its follow-up question. onCreateView creates one button per answer, and
 * onActivityCreated later sets their texts by the same index, so the buttons list and the
 * question's answer list must stay in step. handleButtonClick keeps one button checked and stores
 * it in selectedButton. onSaveInstanceState records that button as an index, and
 * onViewStateRestored checks it again. OK goes through postClickHandler to performOkClick, which
 * maps the selected button back to its answer.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.woolplatform.utils.AppComponents;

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
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledMultipleChoiceButton;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.model.questionnaire.MultipleChoiceAnswer;
import nl.zalleren.r2d2.client.model.questionnaire.MultipleChoiceQuestion;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireData;

public class MultipleChoiceFragment extends AbstractQuestionFragment {
	private static final String STATE_KEY_SELECTED_BUTTON_INDEX =
			MultipleChoiceFragment.class.getName() + "_selectedButtonIndex";
	/**
	 * Bottom margin between choice buttons in scaled units, converted to pixels through
	 * ScaledViewUtils in onCreateView.
	 */
	private static final int BUTTON_MARGIN = 6;
	
	private MultipleChoiceQuestion question;
	private QuestionnaireData qnData;
	private List<ScaledMultipleChoiceButton> buttons = new ArrayList<>();
	private ScaledMultipleChoiceButton selectedButton = null;
	private Button okButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_question_multiple_choice,
				container, false);
		QuestionnaireManager qnManager =
				AppComponents.get(QuestionnaireManager.class);
		// If another question type is current, no buttons are built and question stays null, which
		// onViewStateRestored relies on to skip restoring.
		if (qnManager.getCurrentQuestionFragment() != getClass()) return result;
		question = (MultipleChoiceQuestion)qnManager.getCurrentQuestion();
		qnData = qnManager.getQuestionnaireData();
		Context context = getContext();
		Resources resources = getResources();
		ScaledViewUtils viewUtils = new ScaledViewUtils(context);
		
		int buttonMargin = Math.round(viewUtils.sizeScaledToPx(BUTTON_MARGIN));
		LinearLayout parentView = result.findViewById(R.id.button_container);
		
		for (int i = 0; i < question.getAnswers().size(); i++) {
			ScaledMultipleChoiceButton button =
					new ScaledMultipleChoiceButton(context);
			// The minimum height is the diameter, twice the multiple_choice_radius dimension,
			// before the sizeResPxToScreenPx conversion. A 20 px radius, for example, gives 40 px
			// before conversion.
			int size = Math.round(resources.getDimension(
					R.dimen.multiple_choice_radius)*2f);
			int size2 = Math.round(viewUtils.sizeResPxToScreenPx(size));
			button.setMinHeight(size2);
			button.setChecked(false);
			// Each lambda captures its own button, so a click reports which choice was tapped
			// without any lookup.
			button.setOnClickListener((v) -> handleButtonClick(button));
			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.bottomMargin = buttonMargin;
			button.setLayoutParams(layoutParams);
			parentView.addView(button);
			buttons.add(button);
		}
		
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		QuestionnaireManager qnManager =
				AppComponents.get(QuestionnaireManager.class);
		if (qnManager.getCurrentQuestionFragment() != getClass()) return;
		Context context = getContext();
		View view = getView();
		StringResourceResolver stringResolver = qnManager.getCurrentStrings(
				(MainActivity)getActivity());
		TextView titleView = view.findViewById(R.id.title);
		if (question.getTitle() != null) {
			titleView.setText(stringResolver.resolve(question.getTitle()));
		} else {
			titleView.setVisibility(View.GONE);
		}
		((TextView)view.findViewById(R.id.question)).setText(
				stringResolver.resolve(question.getQuestion()));
		// Texts are set by index: answer i goes on button i, because onCreateView created the
		// buttons in answer order.
		for (int i = 0; i < question.getAnswers().size(); i++) {
			MultipleChoiceAnswer answer = question.getAnswers().get(i);
			ScaledMultipleChoiceButton button = buttons.get(i);
			button.setText(stringResolver.resolve(answer.getText()));
		}
		// okButton is only bound here. The fragment lifecycle calls onViewStateRestored after
		// onActivityCreated, so the button exists by the time a restored selection enables it.
		okButton = view.findViewById(R.id.ok);
		okButton.setText(I18n.t(context, "ok"));
		okButton.setOnClickListener((v) -> onOkClick());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when no choice was made, so on restore the key is absent and every
		// button stays unchecked.
		if (selectedButton != null) {
			int index = buttons.indexOf(selectedButton);
			outState.putInt(STATE_KEY_SELECTED_BUTTON_INDEX, index);
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (question == null) {
			// This fragment is not where it's supposed to be
			return;
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(
					STATE_KEY_SELECTED_BUTTON_INDEX)) {
				int index = savedInstanceState.getInt(
						STATE_KEY_SELECTED_BUTTON_INDEX);
				// The index points into the buttons list rebuilt in onCreateView, which has one
				// button per answer of the current question.
				selectedButton = buttons.get(index);
				selectedButton.setChecked(true);
				okButton.setEnabled(true);
			}
		}
	}

	private void handleButtonClick(ScaledMultipleChoiceButton button) {
		// Unchecks every other button so only the clicked one stays checked, giving radio-button
		// behaviour over separate views.
		for (ScaledMultipleChoiceButton btn : buttons) {
			if (btn != button) btn.setChecked(false);
		}
		button.setChecked(true);
		selectedButton = button;
		okButton.setEnabled(true);
	}

	private void onOkClick() {
		postClickHandler(this::performOkClick);
	}

	private void performOkClick() {
		if (isAnswered()) return;
		
		// Log user interaction
		UserInteractionLogger interactionLogger = AppComponents.get(
				UserInteractionLogger.class);
		interactionLogger.logButtonClick(getClass(), "ok");
		
		// A button's list position equals its answer's index, so the third button maps to
		// question.getAnswers().get(2).
		int index = buttons.indexOf(selectedButton);
		MultipleChoiceAnswer answer = question.getAnswers().get(index);
		Map<String,Object> answerMap = new LinkedHashMap<>();
		answerMap.put("value", answer.getValue());
		answerMap.put("text", selectedButton.getText().toString());
		// Along with the value and the shown text, the chosen answer's own next question is handed
		// to postSaveAnswer; the other two fragments pass null here.
		postSaveAnswer(question, qnData, answerMap, answer.getNextQuestion());
	}
}
