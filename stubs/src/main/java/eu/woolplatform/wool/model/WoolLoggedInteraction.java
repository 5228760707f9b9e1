/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * one logged step of a dialogue. */
package eu.woolplatform.wool.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One logged statement of the agent (replyId -1) or reply of the user. previousIndex is the
 * index of the preceding interaction in the logged dialogue, or -1. Stored as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WoolLoggedInteraction {
	private long timestamp;
	private WoolMessageSource messageSource;
	private String sourceName;
	private String dialogueId;
	private String nodeId;
	private int previousIndex = -1;
	private String statement;
	private int replyId = -1;

	public WoolLoggedInteraction() {
	}

	public WoolLoggedInteraction(long timestamp, WoolMessageSource messageSource,
			String sourceName, String dialogueId, String nodeId,
			int previousIndex, String statement, int replyId) {
		this.timestamp = timestamp;
		this.messageSource = messageSource;
		this.sourceName = sourceName;
		this.dialogueId = dialogueId;
		this.nodeId = nodeId;
		this.previousIndex = previousIndex;
		this.statement = statement;
		this.replyId = replyId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public WoolMessageSource getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(WoolMessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getDialogueId() {
		return dialogueId;
	}

	public void setDialogueId(String dialogueId) {
		this.dialogueId = dialogueId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public int getPreviousIndex() {
		return previousIndex;
	}

	public void setPreviousIndex(int previousIndex) {
		this.previousIndex = previousIndex;
	}

	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	public int getReplyId() {
		return replyId;
	}

	public void setReplyId(int replyId) {
		this.replyId = replyId;
	}

	@Override
	public String toString() {
		return messageSource + " " + sourceName + " " + dialogueId + "." +
				nodeId + ": " + statement;
	}
}
