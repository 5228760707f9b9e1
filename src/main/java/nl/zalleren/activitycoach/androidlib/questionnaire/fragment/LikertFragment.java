/*
 * Shows a Likert-scale question from the QuestionnaireManager and saves the value the user picks.
 * onCreateView binds the current LikertQuestion, the bar and the OK button. onActivityCreated then
 * fills in the title, question text, scale range and labels. Both skip setup when the manager's
 * current question fragment is another class, which leaves the fields null. Picking a value on the
 * bar enables OK, and its click goes through postClickHandler into performOkClick. The OK button's
 * enabled flag is the only state kept across recreation.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.woolplatform.utils.AppComponents;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.log.UserInteractionLogger;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireManager;
import nl.zalleren.activitycoach.androidlib.questionnaire.view.LikertBar;
import nl.zalleren.r2d2.client.model.questionnaire.LikertQuestion;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireData;
import nl.zalleren.r2d2.client.model.questionnaire.ScaleLabel;

public class LikertFragment extends AbstractQuestionFragment {
	/**
	 * Bundle key for the OK button's enabled flag, prefixed with the class name to keep it apart
	 * from keys that other classes put in the same bundle.
	 */
	private static final String STATE_KEY_BUTTON_ENABLED =
			LikertFragment.class.getName() + "_buttonEnabled";
	
	private LikertQuestion question;
	private QuestionnaireData qnData;
	private LikertBar likertBar;
	private Button okButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_likert,
				container, false);
		Context context = getContext();
		QuestionnaireManager qnManager =
				AppComponents.get(QuestionnaireManager.class);
		// A fragment recreated while another question type is current returns the bare layout.
		// question, likertBar and okButton then stay null, which onSaveInstanceState checks for.
		if (qnManager.getCurrentQuestionFragment() != getClass()) return view;
		question = (LikertQuestion)qnManager.getCurrentQuestion();
		qnData = qnManager.getQuestionnaireData();
		likertBar = view.findViewById(R.id.likert_bar);
		likertBar.setLikertClickListener((bar, value) -> onValueClick());
		okButton = view.findViewById(R.id.ok);
		okButton.setText(I18n.t(context, "ok"));
		okButton.setOnClickListener((v) -> onOkClick());
		// Restores the flag written by onSaveInstanceState, so OK stays usable after recreation if
		// a value had been picked; the bar's selection itself is not saved by this class.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_BUTTON_ENABLED))
				okButton.setEnabled(
						savedInstanceState.getBoolean(STATE_KEY_BUTTON_ENABLED));
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		QuestionnaireManager qnManager =
				AppComponents.get(QuestionnaireManager.class);
		if (qnManager.getCurrentQuestionFragment() != getClass()) return;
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
		likertBar.setValues(question.getStartValue(), question.getEndValue());
		for (ScaleLabel label : question.getLabels()) {
			// Label positions may be fractional, and Math.round maps them to the bar's integer
			// positions: 2.5 becomes 3 and 2.4 becomes 2.
			int val = Math.round(label.getValue());
			CharSequence text = stringResolver.resolve(label.getText());
			likertBar.setLabel(val, text);
		}
	}

	private void onValueClick() {
		okButton.setEnabled(true);
	}

	private void onOkClick() {
		postClickHandler(this::performOkClick);
	}

	private void performOkClick() {
		// Returns without logging or saving when isAnswered reports true, which keeps a repeated
		// OK click from producing a second answer.
		if (isAnswered()) return;
		
		// Log user interaction
		UserInteractionLogger interactionLogger = AppComponents.get(
				UserInteractionLogger.class);
		interactionLogger.logButtonClick(getClass(), "ok");
		
		int value = likertBar.getSelectedValue();
		Map<String,Object> answer = new LinkedHashMap<>();
		// The value is stored as a string, so a pick of 4 becomes {"value": "4"}. No next question
		// is passed, unlike the multiple-choice answer.
		answer.put("value", Integer.toString(value));
		postSaveAnswer(question, qnData, answer, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (okButton != null)
			outState.putBoolean(STATE_KEY_BUTTON_ENABLED, okButton.isEnabled());
	}
}
