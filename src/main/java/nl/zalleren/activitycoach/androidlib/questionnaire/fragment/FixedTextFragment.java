/*
 * Shows a question that has only a title, fixed text and an OK button, and records the OK tap as
 * an answer with no data. onCreateView fetches the current question from the shared
 * QuestionnaireManager, and onActivityCreated fills the texts and wires the button. performOkClick
 * logs the tap and saves through the base class, which ignores repeats.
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
import nl.zalleren.r2d2.client.model.questionnaire.FixedTextQuestion;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireData;

public class FixedTextFragment extends AbstractQuestionFragment {
	private FixedTextQuestion question;
	private QuestionnaireData qnData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_fixed_text,
				container, false);

		QuestionnaireManager manager = AppComponents.get(
				QuestionnaireManager.class);
		// If the manager's current question belongs to another fragment type, the fields stay null
		// and onActivityCreated stops at the same check.
		if (manager.getCurrentQuestionFragment() != getClass()) {
			// This fragment is not where it's supposed to be
			return view;
		}
		question = (FixedTextQuestion)manager.getCurrentQuestion();
		qnData = manager.getQuestionnaireData();
		return view;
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

		View view = getView();
		Context context = getContext();
		MainActivity mainActivity = (MainActivity)getActivity();
		// Texts are resolved here because the resolver needs the MainActivity.
		StringResourceResolver strings = manager.getCurrentStrings(
				mainActivity);

		TextView titleText = view.findViewById(R.id.title);
		// A question without a title hides the title view instead of leaving it blank.
		if (question.getTitle() != null) {
			titleText.setText(strings.resolve(question.getTitle()));
		}
		else {
			titleText.setVisibility(View.GONE);
		}
		TextView text = view.findViewById(R.id.text);
		text.setText(strings.resolve(question.getText()));

		Button okButton = view.findViewById(R.id.ok);
		okButton.setText(I18n.t(context, "ok"));
		okButton.setOnClickListener(v -> onOkClick());
	}

	private void onOkClick() {
		postClickHandler(this::performOkClick);
	}

	private void performOkClick() {
		// Once an answer has been posted, further taps neither log nor save.
		if (isAnswered()) {
			return;
		}
		UserInteractionLogger logger = AppComponents.get(
				UserInteractionLogger.class);
		logger.logButtonClick(getClass(), "ok");
		// The response is an empty map, so the saved answer holds only the time and id added by
		// postSaveAnswer.
		Map<String,Object> responseData = new LinkedHashMap<>();
		postSaveAnswer(question, qnData, responseData, null);
	}
}
