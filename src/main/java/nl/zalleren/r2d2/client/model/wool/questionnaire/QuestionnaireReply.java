/*
 * Records one questionnaire answer as a name, an answer id and a timestamp. When the same name is
 * added again, QuestionnaireData.addReply changes only the id and leaves the timestamp set at
 * creation.
 */
package nl.zalleren.r2d2.client.model.wool.questionnaire;

public class QuestionnaireReply {
	private long timestamp;
	private String replyName;
	private int replyId;
	
	public QuestionnaireReply() {};
	
	public QuestionnaireReply(long timestamp, String replyName, int replyId) {
		this.timestamp = timestamp;
		this.replyName = replyName;
		this.replyId = replyId;
	}
	
	public long getTimestamp() {return timestamp;}
	public String getReplyName() {return replyName;}
	public int getReplyId() {return replyId;}
	public void setTimestamp(long timestamp) {this.timestamp = timestamp;}
	public void setReplyName(String replyName) {this.replyName = replyName;}
	public void setReplyId(int replyId) {this.replyId = replyId;}
		
}
