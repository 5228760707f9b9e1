/*
 * Base for questionnaire question screens. A subclass builds its response map and calls
 * postSaveAnswer, which wraps the map in a timestamped QuestionData and hands it, with a listener,
 * to the shared QuestionnaireManager. A single answered flag blocks repeat saves once an answer
 * has been posted. The listener clears that flag on an I/O or database failure, so the user can
 * retry after the error toast.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire.fragment;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireManager;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.r2d2.client.model.questionnaire.NextQuestion;
import nl.zalleren.r2d2.client.model.questionnaire.Question;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionData;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireData;

import org.joda.time.DateTime;

public abstract class AbstractQuestionFragment
		extends ActivityCoachFragment {
	/**
	 * Set once an answer has been posted; subclasses read it through isAnswered to ignore extra OK
	 * taps.
	 */
	private boolean answered = false;

	public boolean isAnswered() {
		return answered;
	}

	public void postSaveAnswer(Question question, QuestionnaireData qnData,
			Map<String,?> responseData, NextQuestion nextQuestion) {
		// A second call after a post is dropped, so double taps save only one answer.
		if (answered) {
			return;
		}
		QuestionnaireManager manager = AppComponents.get(
				QuestionnaireManager.class);
		QuestionData qd = new QuestionData();
		qd.setTime(new DateTime());
		// The stored id is computed by the question from the answers collected so far, not read
		// from a fixed field.
		qd.setQuestionId(question.getCurrentDataId(qnData.getAnswerMap()));
		qd.setData(responseData);
		manager.postSaveAnswer(getContext(), qnData, qd, nextQuestion,
				new SaveAnswerListener());
		answered = true;
	}

	private void showUnexpectedError() {
		MainActivity mainActivity = (MainActivity)getActivity();
		// When the fragment has no activity, the toast is skipped and answered stays set, so no
		// retry is offered.
		if (mainActivity == null) {
			return;
		}
		// Clearing the flag lets the next OK tap post the answer again.
		answered = false;
		ToastManager.showToast(mainActivity, I18n.t(mainActivity,
				"unexpected_error"), ToastManager.LENGTH_SHORT);
	}

	/**
	 * Only the two failure callbacks react; success and cancellation leave the answered flag as it
	 * is.
	 */
	private class SaveAnswerListener
			implements DatabaseJobListener<QuestionnaireData> {
		@Override
		public void onSuccess(DatabaseJob<QuestionnaireData> job,
				QuestionnaireData result) {
		}

		@Override
		public void onIOException(DatabaseJob<QuestionnaireData> job,
				IOException e) {
			showUnexpectedError();
		}

		@Override
		public void onDatabaseException(DatabaseJob<QuestionnaireData> job,
				DatabaseException e) {
			showUnexpectedError();
		}

		@Override
		public void onCancelled(DatabaseJob<QuestionnaireData> job) {
		}
	}
}
