/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * the user context that selects among translations. */
package eu.woolplatform.wool.i18n;

/**
 * Context for translating dialogues: the gender of the user, which selects a gender-specific
 * translation where a translation file gives one (see WoolTranslator).
 */
public class WoolTranslationContext {
	public enum Gender {
		MALE,
		FEMALE
	}

	private Gender userGender = null;

	public WoolTranslationContext() {
	}

	public Gender getUserGender() {
		return userGender;
	}

	public void setUserGender(Gender userGender) {
		this.userGender = userGender;
	}
}
