/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * identifies one dialogue or translation file. */
package eu.woolplatform.wool.parser;

import java.util.Objects;

/**
 * A dialogue file (.wool) or translation file (.json): the language folder and the path below
 * it, e.g. ("en", "coaching/intro.wool").
 */
public class WoolFileDescription {
	private final String language;
	private final String filePath;

	public WoolFileDescription(String language, String filePath) {
		this.language = language;
		this.filePath = filePath;
	}

	public String getLanguage() {
		return language;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Returns the dialogue name: the file path without its extension.
	 */
	public String getDialogueName() {
		return filePath.replaceAll("\\.[^./]+$", "");
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WoolFileDescription))
			return false;
		WoolFileDescription other = (WoolFileDescription)obj;
		return Objects.equals(language, other.language) &&
				Objects.equals(filePath, other.filePath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(language, filePath);
	}

	@Override
	public String toString() {
		return language + "/" + filePath;
	}
}
