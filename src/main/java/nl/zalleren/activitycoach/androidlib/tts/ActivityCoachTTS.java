/*
 * Wraps Android TextToSpeech with a locale and a preferred voice, and queues speak requests until
 * the engine has initialized. The constructor starts the engine asynchronously, and onInitTts then
 * picks a voice and replays the queued requests. ttsInitSuccess is null while initialization is
 * pending. It is false after a failed init or when no voice matches, and true once a voice is set.
 * speak queues, speaks or drops text according to that state.
 */
package nl.zalleren.activitycoach.androidlib.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import eu.woolplatform.utils.AppComponents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public class ActivityCoachTTS {
	private TextToSpeech tts;
	private Locale locale;
	private String prefVoiceId;
	private List<TtsRequest> ttsQueue = new ArrayList<>();
	private Boolean ttsInitSuccess = null;

	public ActivityCoachTTS(Context context, Locale locale,
			String prefVoiceId) {
		this.locale = locale;
		this.prefVoiceId = prefVoiceId;
		// Requests the engine by package name. onInitTts is called later with the init status.
		tts = new TextToSpeech(context, this::onInitTts, "com.google.android.tts");
	}

	public void shutdown() {
		tts.shutdown();
	}

	private void onInitTts(int status) {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		// Set to false before any early return, so speak drops text after a failed init or when no
		// voice is found. The old queue is swapped out, so its requests are discarded in those
		// cases.
		ttsInitSuccess = false;
		List<TtsRequest> ttsQueueCopy = ttsQueue;
		ttsQueue = new ArrayList<>();
		
		boolean success = (status == TextToSpeech.SUCCESS);
		if (!success) {
			logger.error("TTS error: " + status);
			return;
		}
		logger.info("TTS initialized");

		String lang = locale.getLanguage().toLowerCase();
		String country = null;
		if (locale.getCountry() != null) {
			country = locale.getCountry().toLowerCase();
		}
		tts.setLanguage(locale);

		Map<String, Voice> langVoices = new HashMap<>();
		Map<String, Voice> countryVoices = new HashMap<>();
		// Voices matching the language go into langVoices, and those that also match the country
		// go into countryVoices, keyed by name. Example: for locale nl_NL, voices nl-NL and nl-BE
		// both match the language, but only nl-NL matches the country.
		for (Voice voice : tts.getVoices()) {
			if (voice.getLocale() == null ||
					voice.getLocale().getLanguage() == null) {
				continue;
			}
			String voiceLang = voice.getLocale().getLanguage().toLowerCase();
			String voiceCountry = null;
			if (voice.getLocale().getCountry() != null) {
				voiceCountry = voice.getLocale().getCountry().toLowerCase();
			}
			if (!voiceLang.equals(lang)) {
				continue;
			}
			langVoices.put(voice.getName(), voice);
			if (country != null && country.equals(voiceCountry)) {
				countryVoices.put(voice.getName(), voice);
			}
		}
		Map<String, Voice> voices;
		// Country matches win. Otherwise any voice of the language is used.
		if (!countryVoices.isEmpty()) {
			voices = countryVoices;
		} else {
			voices = langVoices;
		}
		
		if (voices.isEmpty()) {
			logger.warn("No TTS voice found for language " + lang);
			return;
		}
		
		List<String> sortedVoices = new ArrayList<>(voices.keySet());
		Collections.sort(sortedVoices);
		
		for (String voiceId : sortedVoices) {
			Voice voice = voices.get(voiceId);
			logger.info("TTS voice: " + voiceId + ": " + voice.getLocale() +
					": " + voice.getFeatures());
		}
		
		Voice voice;
		if (voices.containsKey(prefVoiceId)) {
			voice = voices.get(prefVoiceId);
			logger.info("Selected preferred TTS voice: " + prefVoiceId);
		} else {
			// The fallback is the alphabetically first voice name, so the same voice set always
			// yields the same choice.
			String selectedVoice = sortedVoices.get(0);
			voice = voices.get(selectedVoice);
			logger.info(String.format("Preferred TTS voice \"%s\" not found, " +
					"selected voice", prefVoiceId) + ": " + selectedVoice);
		}
		tts.setVoice(voice);
		
		ttsInitSuccess = true;
		// Replays queued requests in the order speak added them, and keeps each request's queue
		// mode.
		while (!ttsQueueCopy.isEmpty()) {
			TtsRequest req = ttsQueueCopy.remove(0);
			doSpeak(req.text, req.queueMode);
		}
	}
	
	public void speak(String text, boolean flush) {
		int queueMode = (!flush ? TextToSpeech.QUEUE_ADD :
				TextToSpeech.QUEUE_FLUSH);
		// null means initialization is still pending. When the value is false, the text is dropped
		// without a message.
		if (ttsInitSuccess == null) {
			ttsQueue.add(new TtsRequest(text, queueMode));
		} else if (ttsInitSuccess) {
			doSpeak(text, queueMode);
		}
	}
	
	private void doSpeak(CharSequence text, int queueMode) {
		AppComponents.getLogger(getClass().getSimpleName()).info(
				"TTS speak: " + text);
		tts.speak(text, queueMode, null, null);
	}

	/**
	 * Also clears pending requests, so text queued before initialization finishes is not spoken.
	 */
	public void stop() {
		ttsQueue.clear();
		if (ttsInitSuccess != null && ttsInitSuccess) {
			tts.stop();
		}
	}

	private static class TtsRequest {
		public CharSequence text;
		public int queueMode;
		
		public TtsRequest(CharSequence text, int queueMode) {
			this.text = text;
			this.queueMode = queueMode;
		}
	}
}
