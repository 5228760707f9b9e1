/*
 * Maps each question model class to the fragment class that displays it. It uses one shared static
 * table that is filled lazily on the first lookup and only read after that. Callers pass the
 * question's class object and get a fragment class back, not an instance.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.questionnaire.fragment.EmojiFragment;
import nl.zalleren.activitycoach.androidlib.questionnaire.fragment.FixedTextFragment;
import nl.zalleren.activitycoach.androidlib.questionnaire.fragment.FreeTextFragment;
import nl.zalleren.activitycoach.androidlib.questionnaire.fragment.LikertFragment;
import nl.zalleren.activitycoach.androidlib.questionnaire.fragment.MultipleChoiceFragment;
import nl.zalleren.activitycoach.androidlib.questionnaire.fragment.SetSelectionFragment;
import nl.zalleren.activitycoach.androidlib.questionnaire.fragment.VASFragment;
import nl.zalleren.r2d2.client.model.questionnaire.EmojiQuestion;
import nl.zalleren.r2d2.client.model.questionnaire.FixedTextQuestion;
import nl.zalleren.r2d2.client.model.questionnaire.FreeTextQuestion;
import nl.zalleren.r2d2.client.model.questionnaire.LikertQuestion;
import nl.zalleren.r2d2.client.model.questionnaire.MultipleChoiceQuestion;
import nl.zalleren.r2d2.client.model.questionnaire.Question;
import nl.zalleren.r2d2.client.model.questionnaire.SetSelectionQuestion;
import nl.zalleren.r2d2.client.model.questionnaire.VASQuestion;

/**
 * Provides the actual fragment class to use for a given question.
 */
public class QuestionFragmentRepository {
	/**
	 * Guards both the one-time filling of map and every read of it, so concurrent first calls can
	 * never see a half-filled table.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Stays null until the first lookup. After that it holds seven entries and nothing changes it
	 * again.
	 */
	private static Map<Class<? extends Question>,
			Class<? extends ActivityCoachFragment>> map = null;
	
	/**
	 * Returns the fragment class for the specified question.
	 * 
	 * @param question the question
	 * @return the corresponding fragment class
	 */
	public static Class<? extends ActivityCoachFragment>
			getFragmentForQuestion(Class<? extends Question> question) {
		synchronized (LOCK) {
			if (map == null) {
				map = new LinkedHashMap<>();
				map.put(EmojiQuestion.class, EmojiFragment.class);
				map.put(FixedTextQuestion.class, FixedTextFragment.class);
				map.put(FreeTextQuestion.class, FreeTextFragment.class);
				map.put(LikertQuestion.class, LikertFragment.class);
				map.put(MultipleChoiceQuestion.class,
						MultipleChoiceFragment.class);
				map.put(SetSelectionQuestion.class,
						SetSelectionFragment.class);
				map.put(VASQuestion.class, VASFragment.class);
			}
			// Keys are matched by exact class. An unlisted class, a subclass of a listed question
			// type, or null all fail here with an unchecked exception rather than a null result.
			if (!map.containsKey(question)) {
				throw new RuntimeException("Unknown question class: " +
						question);
			}
			return map.get(question);
		}
	}
}
