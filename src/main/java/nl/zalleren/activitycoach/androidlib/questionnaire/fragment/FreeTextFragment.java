/*
 * Asks an open question and saves the typed text. The layout holds a single-line icon field and a
 * multi-line field; onCreateView looks both up, and onActivityCreated shows and focuses just one
 * of them, depending on whether the question is long. On OK, performOkClick reads the visible
 * field and hides the soft keyboard. Unless an answer was already posted, it then logs the tap and
 * saves the text as the "value" entry through the base class.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledEditText;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.r2d2.client.model.questionnaire.FreeTextQuestion;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireData;

public class FreeTextFragment extends AbstractQuestionFragment {
	private FreeTextQuestion question;
	private QuestionnaireData qnData;

	/**
	 * Both fields exist in the layout; every place that touches them uses question.isLong() to
	 * decide which one is in use.
	 */
	private ScaledIconTextEdit editText;
	private ScaledEditText editLongText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_free_text,
				container, false);

		QuestionnaireManager manager = AppComponents.get(
				QuestionnaireManager.class);
		// When the check fails, question and both fields stay null and onActivityCreated skips
		// setup too.
		if (manager.getCurrentQuestionFragment() != getClass()) {
			// This fragment is not where it's supposed to be
			return view;
		}
		question = (FreeTextQuestion)manager.getCurrentQuestion();
		qnData = manager.getQuestionnaireData();

		editText = view.findViewById(R.id.edittext);
		editLongText = view.findViewById(R.id.editlongtext);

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

		Button okButton = view.findViewById(R.id.ok);
		okButton.setText(I18n.t(context, "ok"));
		okButton.setOnClickListener(v -> onOkClick());

		// The unused field is hidden and the other is made visible and focused, so typing goes
		// straight to it.
		if (question.isLong()) {
			editText.setVisibility(View.GONE);
			editLongText.setVisibility(View.VISIBLE);
			editLongText.requestFocus();
		}
		else {
			editLongText.setVisibility(View.GONE);
			editText.setVisibility(View.VISIBLE);
			editText.requestFocus();
		}
	}

	private void onOkClick() {
		postClickHandler(this::performOkClick);
	}

	private void performOkClick() {
		// Hide the soft keyboard of the visible text field
		IBinder windowToken;
		String value;
		// The window token and the text come from the same field that onActivityCreated made
		// visible.
		if (question.isLong()) {
			windowToken = editLongText.getWindowToken();
			value = editLongText.getText().toString();
		}
		else {
			// The short field is reached through getEditText, so both the token and the text are
			// taken from that inner field.
			windowToken = editText.getEditText().getWindowToken();
			value = editText.getEditText().getText().toString();
		}
		InputMethodManager mgr = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the answered check, so a repeat tap still closes it while
		// saving nothing.
		mgr.hideSoftInputFromWindow(windowToken, 0);
		if (isAnswered()) {
			return;
		}
		UserInteractionLogger logger = AppComponents.get(
				UserInteractionLogger.class);
		logger.logButtonClick(getClass(), "ok");
		Map<String,Object> responseData = new LinkedHashMap<>();
		// The text is saved exactly as typed, with no trimming; an empty field gives an empty
		// string.
		responseData.put("value", value);
		postSaveAnswer(question, qnData, responseData, null);
	}
}
