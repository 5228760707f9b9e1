/*
 * Holds one named text variable of a questionnaire. The no-argument constructor and setters let
 * JSON parsing fill it, and the value may be null because QuestionnaireData stores whatever it is
 * given.
 */
package nl.zalleren.r2d2.client.model.wool.questionnaire;

public class QuestionnaireExtraString {
	String extraStringName;
	String extraStringValue;
	
	public QuestionnaireExtraString() {}
	
	public QuestionnaireExtraString(String extraStringName, String extraStringValue) {
		this.extraStringName = extraStringName;
		this.extraStringValue = extraStringValue;
	}
	
	public String getExtraStringName() {return extraStringName;}
	public String getExtraStringValue() {return extraStringValue;}
	public void setExtraStringName(String extraStringName) {this.extraStringName = extraStringName;}
	public void setExtraStringValue(String extraStringValue) {this.extraStringValue = extraStringValue;}
	
}
