/*
 * Holds one named integer variable of a questionnaire. The no-argument constructor and setters let
 * JSON parsing build it, and QuestionnaireData matches names without regard to case.
 */
package nl.zalleren.r2d2.client.model.wool.questionnaire;

public class QuestionnaireExtraInt {
	String extraIntName;
	int extraIntValue;
	
	public QuestionnaireExtraInt() {}
	
	public QuestionnaireExtraInt(String extraIntName, int extraIntValue) {
		this.extraIntName = extraIntName;
		this.extraIntValue = extraIntValue;
	}
	
	public String getExtraIntName() {return extraIntName;}
	public int getExtraIntValue() {return extraIntValue;}
	public void setExtraIntName(String extraIntName) {this.extraIntName = extraIntName;}
	public void setExtraIntValue(int extraIntValue) {this.extraIntValue = extraIntValue;}
	
}
