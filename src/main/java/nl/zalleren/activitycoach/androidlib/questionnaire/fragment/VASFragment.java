/*
 * Shows a visual analogue scale question as a slider and saves the chosen position as the answer.
 * onCreateView wires the slider and OK button only when the QuestionnaireManager's current
 * question fragment is this class. onActivityCreated then fills in the resolved title, question
 * text and scale labels, and it relies on the question field that onCreateView set. Moving the
 * slider enables OK, and that enabled state survives recreation through the saved instance state.
 * A click posts a one-entry answer map to be saved.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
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
import nl.zalleren.activitycoach.androidlib.questionnaire.view.VASSliderView;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireData;
import nl.zalleren.r2d2.client.model.questionnaire.ScaleLabel;
import nl.zalleren.r2d2.client.model.questionnaire.VASQuestion;

public class VASFragment extends AbstractQuestionFragment {
	/**
	 * The class name prefix keeps this key apart from other keys written into the same Bundle.
	 */
	private final static String STATE_KEY_BUTTON_ENABLED =
			VASFragment.class.getName() + "_buttonEnabled";

	private VASSliderView slider;
	private Button okButton;

	private VASQuestion question;
	private QuestionnaireData qnData;

	/* Fragment life cycle */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_vas, container,
				false);
		Context context = getContext();
		QuestionnaireManager qnMgr =
				AppComponents.get(QuestionnaireManager.class);

		// When another question type is current, the bare layout is returned and every field stays
		// null, so onActivityCreated returns early and onSaveInstanceState checks okButton for
		// null.
		if (qnMgr.getCurrentQuestionFragment() != getClass()) {
			return view;
		}

		question = (VASQuestion)qnMgr.getCurrentQuestion();
		qnData = qnMgr.getQuestionnaireData();

		ScrollView scrollView = view.findViewById(R.id.scroller);
		slider = (VASSliderView)view.findViewById(R.id.slider);
		slider.setValues(question.getStartValue(), question.getEndValue(),
				question.getStep());
		slider.setSnap(question.isSnap());
		slider.setShowNumbers(question.isShowNumbers());
		// Both the dragging callback and the final callback enable OK, so any touch that moves the
		// slider makes the answer submittable.
		slider.setOnValueChangeListener(new VASSliderView.OnValueChangeListener() {
			@Override
			public void onValueChanging(VASSliderView view, float value) {
				okButton.setEnabled(true);
			}

			@Override
			public void onValueChanged(VASSliderView view, float value) {
				okButton.setEnabled(true);
			}
		});
		// Stops the enclosing ScrollView from taking over the gesture while the slider is dragged;
		// returning false still lets the slider handle the touch itself.
		slider.setOnTouchListener((view1, motionEvent) -> {
			scrollView.requestDisallowInterceptTouchEvent(true);
			return false;
		});
		okButton = view.findViewById(R.id.ok);
		okButton.setText(I18n.t(context, "ok"));
		okButton.setOnClickListener(v -> onOkClick());

		// Restores whether OK was enabled; without a saved value the button keeps the state given
		// by the layout.
		if (savedInstanceState != null &&
				savedInstanceState.containsKey(STATE_KEY_BUTTON_ENABLED)) {
			okButton.setEnabled(savedInstanceState.getBoolean(
					STATE_KEY_BUTTON_ENABLED));
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		QuestionnaireManager qnMgr =
				AppComponents.get(QuestionnaireManager.class);
		if (qnMgr.getCurrentQuestionFragment() != getClass()) {
			return;
		}

		View view = getView();
		StringResourceResolver resolver = qnMgr.getCurrentStrings(
				(MainActivity)getActivity());
		TextView textView = (TextView)view.findViewById(R.id.title);
		// A question without a title hides the title view instead of showing empty text.
		if (question.getTitle() != null) {
			textView.setText(resolver.resolve(question.getTitle()));
		} else {
			textView.setVisibility(View.GONE);
		}
		textView = (TextView)view.findViewById(R.id.question);
		textView.setText(resolver.resolve(question.getQuestion()));
		// Each scale label is attached at its numeric position on the slider, using the resolved
		// text.
		for (ScaleLabel label : question.getLabels()) {
			slider.setLabel(label.getValue(),
					resolver.resolve(label.getText()));
		}
	}

	/* Saving and restoring state */

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (okButton != null)
			outState.putBoolean(STATE_KEY_BUTTON_ENABLED, okButton.isEnabled());
	}

	/* Private methods */

	private void onOkClick() {
		postClickHandler(this::performOkClick);
	}

	private void performOkClick() {
		// Ignores further clicks once this question has an answer, so a second tap does not post
		// the answer again.
		if (isAnswered()) return;

		AppComponents.get(UserInteractionLogger.class).logButtonClick(
				getClass(), "ok");
		float value = slider.getCurrentValue();
		// The answer holds one entry; for example, a slider at 7.5 gives {"value": "7.5"}.
		Map<String, String> answer = new LinkedHashMap<>();
		answer.put("value", Float.toString(value));
		postSaveAnswer(question, qnData, answer, null);
	}
}
