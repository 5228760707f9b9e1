package nl.zalleren.wool.agent.userservice.protocol;

/**
 * UI settings of a user of the WOOL agent: the language of the dialogues
 * (a language tag such as "en" or "nl-NL"). A null language means that it is
 * not set.
 */
public class SettingsMessage {
	private String language = null;

	public SettingsMessage() {
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
