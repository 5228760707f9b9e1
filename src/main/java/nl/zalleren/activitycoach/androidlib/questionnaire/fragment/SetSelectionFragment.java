/*
 * Shows a set-selection question as checkboxes, one per fixed option plus free-text custom
 * entries, and saves every ticked choice. onCreateView builds the fixed checkboxes and either one
 * empty custom entry or as many entries as were saved. onStart fills in the title, question and
 * option texts, and onViewStateRestored puts back the ticks and custom texts. Typing into the last
 * empty custom entry ticks it and appends a new blank one, so users can add options one after
 * another. performOkClick hides the keyboard, then gathers fixed options by value and custom ones
 * under generated ids into one selection list for postSaveAnswer.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.woolplatform.utils.AppComponents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.log.UserInteractionLogger;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireManager;
import nl.zalleren.activitycoach.androidlib.questionnaire.view.CheckBoxInputView;
import nl.zalleren.activitycoach.androidlib.questionnaire.view.CheckBoxOptionView;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireData;
import nl.zalleren.r2d2.client.model.questionnaire.SetSelectionOption;
import nl.zalleren.r2d2.client.model.questionnaire.SetSelectionQuestion;

public class SetSelectionFragment extends AbstractQuestionFragment {
	/**
	 * Saved ticks share one index space: fixed options take 0 to n-1, and custom entry i takes
	 * n+i.
	 */
	private static final String STATE_KEY_SELECTED_OPTION_INDEXES =
			SetSelectionFragment.class.getName() + "_selectedOptionIndexes";
	/**
	 * Saved custom texts, one per custom entry including blank ones, so their count also tells
	 * onCreateView how many entries to rebuild.
	 */
	private static final String STATE_KEY_CUSTOM_OPTION_TEXTS =
			SetSelectionFragment.class.getName() + "_customOptionTexts";
	
	private SetSelectionQuestion question;
	private QuestionnaireData qnData;
	private List<CheckBoxOptionView> checkboxes = new ArrayList<>();
	private List<CheckBoxInputView> customCheckboxes = new ArrayList<>();
	/**
	 * Parallel to customCheckboxes: the id of entry i is customIds.get(i), created in
	 * addCustomOption.
	 */
	private List<String> customIds = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_set_selection,
				container, false);
		QuestionnaireManager qnManager =
				AppComponents.get(QuestionnaireManager.class);
		if (qnManager.getCurrentQuestionFragment() != getClass()) return view;
		question =
				(SetSelectionQuestion)qnManager.getCurrentQuestion();
		qnData = qnManager.getQuestionnaireData();
		Context context = getContext();
		LinearLayout optionContainer =
				view.findViewById(R.id.option_container);
		for (int i = 0; i < question.getOptions().size(); i++) {
			CheckBoxOptionView checkbox = new CheckBoxOptionView(context);
			checkbox.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			optionContainer.addView(checkbox);
			checkboxes.add(checkbox);
		}
		// With saved texts, that many custom entries are recreated without text listeners,
		// whatever isAllowAddCustom says. Listeners are attached in onViewStateRestored after the
		// text is put back.
		List<CharSequence> customTexts = getCustomOptionTexts(savedInstanceState);
		if (customTexts == null) {
			if (question.isAllowAddCustom())
				addCustomOption(context, view);
		} else {
			for (int i = 0; i < customTexts.size(); i++) {
				addCustomOption(context, view, false);
			}
		}
		return view;
	}

	/**
	 * Returns null when there is no saved state or no saved custom texts, which callers treat as a
	 * fresh start.
	 */
	private List<CharSequence> getCustomOptionTexts(Bundle savedInstanceState) {
		if (savedInstanceState == null) return null;
		if (!savedInstanceState.containsKey(STATE_KEY_CUSTOM_OPTION_TEXTS))
			return null;
		return savedInstanceState.getCharSequenceArrayList(
				STATE_KEY_CUSTOM_OPTION_TEXTS);
	}

	@Override
	public void onStart() {
		super.onStart();
		QuestionnaireManager qnManager =
				AppComponents.get(QuestionnaireManager.class);
		// Runs on every start, so the texts and the OK listener are set again each time. It is
		// skipped when another question class is current and question is null.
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
		for (int i = 0; i < question.getOptions().size(); i++) {
			SetSelectionOption option = question.getOptions().get(i);
			CheckBoxOptionView checkbox = checkboxes.get(i);
			checkbox.setText(stringResolver.resolve(option.getText()));
		}
		Button okButton = view.findViewById(R.id.ok);
		okButton.setText(I18n.t(context, "ok"));
		okButton.setOnClickListener((v) -> onOkClick());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < checkboxes.size(); i++) {
			if (checkboxes.get(i).isChecked()) {
				indexes.add(i);
			}
		}
		List<CharSequence> customTexts = new ArrayList<>();
		for (int i = 0; i < customCheckboxes.size(); i++) {
			CheckBoxInputView checkbox = customCheckboxes.get(i);
			// With 3 fixed options, a ticked second custom entry is saved as index 3 + 1 = 4.
			if (checkbox.isChecked())
				indexes.add(checkboxes.size() + i);
			Editable text = checkbox.getText();
			// Every custom entry's text is saved, blank or not, so the saved positions line up
			// with customCheckboxes.
			customTexts.add(text.subSequence(0, text.length()));
		}
		outState.putIntegerArrayList(STATE_KEY_SELECTED_OPTION_INDEXES,
				(ArrayList<Integer>)indexes);
		outState.putCharSequenceArrayList(STATE_KEY_CUSTOM_OPTION_TEXTS,
				(ArrayList<CharSequence>)customTexts);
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
					STATE_KEY_SELECTED_OPTION_INDEXES)) {
				List<Integer> indexes = savedInstanceState.getIntegerArrayList(
						STATE_KEY_SELECTED_OPTION_INDEXES);
				// Every box is set from the saved list, so any box whose index is absent from it
				// ends up unchecked.
				for (int i = 0; i < checkboxes.size(); i++) {
					checkboxes.get(i).setChecked(indexes.contains(i));
				}
				for (int i = 0; i < customCheckboxes.size(); i++) {
					customCheckboxes.get(i)
							.setChecked(indexes.contains(checkboxes.size() + i));
				}
			}
		}
		List<CharSequence> customTexts = getCustomOptionTexts(savedInstanceState);
		if (customTexts != null) {
			// Text is put back before the listener is attached. Otherwise setText would look like
			// typing into an empty field, tick the box and append yet another custom entry.
			for (int i = 0; i < customTexts.size(); i++) {
				CheckBoxInputView checkbox = customCheckboxes.get(i);
				checkbox.setText(customTexts.get(i));
				addCustomTextListener(checkbox);
			}
		}
	}

	private void addCustomOption(Context ctx, View view) {
		addCustomOption(ctx, view, true);
	}

	private void addCustomOption(Context ctx, View view,
			boolean addTextListener) {
		LinearLayout optionContainer =
				view.findViewById(R.id.option_container);
		CheckBoxInputView checkbox = new CheckBoxInputView(ctx);
		checkbox.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		if (addTextListener)
			addCustomTextListener(checkbox);
		optionContainer.addView(checkbox);
		customCheckboxes.add(checkbox);
		// Builds an id of the form custom_ followed by the 32 lowercase hex digits of a random
		// UUID with its dashes removed.
		String id = "custom_" + UUID.randomUUID().toString().toLowerCase()
				.replaceAll("-", "");
		customIds.add(id);
	}

	private void addCustomTextListener(CheckBoxInputView checkbox) {
		checkbox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				SetSelectionFragment.this
						.onCustomTextChanged(checkbox, s, before, count);
			}

			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
		});
	}

	private void onCustomTextChanged(CheckBoxInputView checkbox,
			CharSequence text, int before, int count) {
		// If text is entered into an empty field, enable the checkbox
		if (before <= 0 && count == text.length() && count != 0) {
			checkbox.setChecked(true);
			int index = customCheckboxes.indexOf(checkbox);
			// Only the last entry spawns a new one, which keeps a blank entry at the end; filling
			// an earlier entry adds nothing.
			if (index == customCheckboxes.size() - 1) {
				addCustomOption(getContext(), getView());
			}
		}
	}

	private void onOkClick() {
		postClickHandler(this::performOkClick);
	}

	private void performOkClick() {
		// Hide keyboard
		InputMethodManager imm = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getView();
		// The keyboard is hidden before the isAnswered check, so it closes even on a repeated
		// click.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		
		if (isAnswered()) return;
		
		// Log user interaction
		UserInteractionLogger interactionLogger = AppComponents.get(
				UserInteractionLogger.class);
		interactionLogger.logButtonClick(getClass(), "ok");
		
		List<Map<String,String>> selection = new ArrayList<>();
		for (int i = 0; i < checkboxes.size(); i++) {
			CheckBoxOptionView checkbox = checkboxes.get(i);
			if (checkbox.isChecked()) {
				SetSelectionOption option = question.getOptions().get(i);
				Map<String,String> option2 = new LinkedHashMap<>();
				option2.put("value", option.getValue());
				option2.put("text", checkbox.getText().toString());
				selection.add(option2);
			}
		}
		for (int i = 0; i < customCheckboxes.size(); i++) {
			CheckBoxInputView checkbox = customCheckboxes.get(i);
			if (checkbox.isChecked()) {
				String customText = checkbox.getText().toString().trim();
				// A ticked custom entry holding only whitespace is left out of the answer.
				if (customText.length() == 0) continue;
				Map<String,String> option = new LinkedHashMap<>();
				option.put("value", customIds.get(i));
				option.put("text", customText);
				selection.add(option);
			}
		}
		Map<String,Object> answer = new LinkedHashMap<>();
		// Answer shape: {"selection": [{"value": ..., "text": ...}, ...]}, with fixed options
		// first in list order and custom entries after them. The list is empty if nothing is
		// ticked.
		answer.put("selection", selection);
		postSaveAnswer(question, qnData, answer, null);
	}
}
