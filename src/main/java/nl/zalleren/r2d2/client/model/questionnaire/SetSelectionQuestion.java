/*
 * Holds a multi-select question read from XML: its selectable options in insertion order and a
 * flag for whether custom entries are allowed.
 */
package nl.zalleren.r2d2.client.model.questionnaire;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select question. XML: &lt;setSelection id="..." allowAddCustom="true|false"&gt; with
 * &lt;option&gt; children (see {@link SetSelectionOption}).
 */
public class SetSelectionQuestion extends Question {
	private boolean allowAddCustom = false;
	private List<SetSelectionOption> options = new ArrayList<>();

	public boolean isAllowAddCustom() {
		return allowAddCustom;
	}

	public void setAllowAddCustom(boolean allowAddCustom) {
		this.allowAddCustom = allowAddCustom;
	}

	/**
	 * Returns the live list, so callers that modify it change this question.
	 */
	public List<SetSelectionOption> getOptions() {
		return options;
	}

	public void addOption(SetSelectionOption option) {
		options.add(option);
	}
}
