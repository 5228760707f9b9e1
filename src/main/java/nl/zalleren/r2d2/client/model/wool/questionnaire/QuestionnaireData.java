/*
 * Keeps one user's questionnaire outcome as four in-memory lists (replies, scores, extra integer
 * and extra string variables), plus a free-text extra field and indexed user, dialogue and
 * questionnaire-name columns. Each list has a twin String column that holds it as JSON. The String
 * getter builds that JSON from the current list on every call, and the String setter parses JSON
 * into a new list that replaces the old one. Jackson skips the String twins and writes the lists
 * under the same four names instead. Name lookups ignore case and take the first match, and the
 * add methods update a matching entry in place or else append one.
 */
package nl.zalleren.r2d2.client.model.wool.questionnaire;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.dao.AbstractDatabaseObject;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

/**
 * Unknown properties in incoming JSON are ignored rather than failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class QuestionnaireData extends AbstractDatabaseObject {
	@DatabaseField(value = DatabaseType.STRING, index=true)
	private String dialogueId;
	/**
	 * Column that holds the extra integer list as JSON; it is hidden from Jackson so the list
	 * field can be serialized under this name.
	 */
	@JsonIgnore
	@DatabaseField(value = DatabaseType.TEXT_MB4)
	private String extraIntVariables;
	@JsonIgnore
	@DatabaseField(value = DatabaseType.TEXT_MB4)
	private String extraStringVariables;
	@DatabaseField(value = DatabaseType.STRING, index=true)
 	private String questionnaireName;
	@JsonIgnore
	@DatabaseField(value = DatabaseType.TEXT_MB4)
	private String replies;
	@JsonIgnore
	@DatabaseField(value = DatabaseType.TEXT_MB4)
 	private String scores;
	/**
	 * Serialized as "replies", the name of the ignored column field; it starts empty so lookups
	 * and adds work before any setter runs.
	 */
	@JsonProperty("replies")
	private List<QuestionnaireReply> replyList = new ArrayList<QuestionnaireReply>();
	@JsonProperty("scores")
	private List<QuestionnaireScore> scoreList = new ArrayList<QuestionnaireScore>();
	@JsonProperty("extraIntVariables")
	private List<QuestionnaireExtraInt> extraIntVariableList = new ArrayList<QuestionnaireExtraInt>();
	@JsonProperty("extraStringVariables")
	private List<QuestionnaireExtraString> extraStringVariableList = new ArrayList<QuestionnaireExtraString>();
	/**
	 * Stored unchanged with no JSON conversion; null until set.
	 */
	@DatabaseField(value = DatabaseType.TEXT_MB4)
	private String extra = null;
	@DatabaseField(value = DatabaseType.STRING, index=true)
	private String user;

	public QuestionnaireData(){}
	
	public QuestionnaireData(String user) {
		this.user = user;
	}

	public String getUser() {return user;}
	public void setUser(String user) {this.user = user;}
	public String getDialogueId() {return dialogueId;}
	public String getQuestionnaireName() {return questionnaireName;}
	/**
	 * Built fresh from replyList on each call, so it always reflects later additions to the list.
	 */
	public String getReplies(){return JsonMapper.generate(replyList);}
	public List<QuestionnaireReply> getReplyList(){return replyList;}
	public QuestionnaireReply getReply(String replyName) {
		for (QuestionnaireReply reply : replyList) {
			if (reply.getReplyName().equalsIgnoreCase(replyName)) {
				return reply;
			}
		}
		return null;
	}
	/**
	 * Returns -1 when no name matches, so a reply stored with id -1 looks the same as a missing
	 * one.
	 */
	public int getReplyId(String replyName) {
		for (QuestionnaireReply reply : replyList) {
			if (reply.getReplyName().equalsIgnoreCase(replyName)) {
				return reply.getReplyId();
			}
		}
		return -1;
	}	
	public String getScores(){return JsonMapper.generate(scoreList);}
	public List<QuestionnaireScore> getScoreList(){return scoreList;}
	public QuestionnaireScore getScore(String scoreName) {
		for (QuestionnaireScore score : scoreList) {
			if (score.getScoreName().equalsIgnoreCase(scoreName)) {
				return score;
			}
		}
		return null;
	}
	/**
	 * Uses the same -1 result as getReplyId, so a score of -1 cannot be told apart from an absent
	 * score.
	 */
	public int getScoreValue(String scoreName) {
		for (QuestionnaireScore score : scoreList) {
			if (score.getScoreName().equalsIgnoreCase(scoreName)) {
				return score.getScoreValue();
			}
		}
		return -1;
	}
	public String getExtraIntVariables(){return JsonMapper.generate(extraIntVariableList);}
	public List<QuestionnaireExtraInt> getExtraIntVariableList(){return extraIntVariableList;}
	public QuestionnaireExtraInt getExtraIntVariable(String extraIntName) {
		for (QuestionnaireExtraInt qei : extraIntVariableList) {
			if (qei.getExtraIntName().equalsIgnoreCase(extraIntName)) {
				return qei;
			}
		}
		return null;
	}
	public int getExtraIntVariableValue(String extraIntName) {
		for (QuestionnaireExtraInt qei : extraIntVariableList) {
			if (qei.getExtraIntName().equalsIgnoreCase(extraIntName)) {
				return qei.getExtraIntValue();
			}
		}
		return -1;
	}
	public String getExtraStringVariables(){return JsonMapper.generate(extraStringVariableList);}
	public List<QuestionnaireExtraString> getExtraStringVariableList(){return extraStringVariableList;}
	public QuestionnaireExtraString getExtraStringVariable(String extraStringName) {
		for (QuestionnaireExtraString qes : extraStringVariableList) {
			if (qes.getExtraStringName().equalsIgnoreCase(extraStringName)) {
				return qes;
			}
		}
		return null;
	}
	/**
	 * Null means either that no name matched or that the matching entry holds a null value.
	 */
	public String getExtraStringVariableValue(String extraStringName) {
		for (QuestionnaireExtraString qes : extraStringVariableList) {
			if (qes.getExtraStringName().equalsIgnoreCase(extraStringName)) {
				return qes.getExtraStringValue();
			}
		}
		return null;
	}

	public void setDialogueId(String dialogueId) {this.dialogueId = dialogueId;}
	public void setQuestionnaireName(String questionnaireName) {this.questionnaireName = questionnaireName;}
	/**
	 * The list is replaced only after parsing succeeds, so a ParseException leaves the old replies
	 * in place.
	 */
	public void setReplies(String string) throws ParseException {
		this.replyList = JsonMapper.parse(string, new TypeReference<List<QuestionnaireReply>>(){});
	}
	public void setReplyList(List<QuestionnaireReply> replyList) {this.replyList = replyList;}
	/**
	 * An existing reply with the same name, ignoring case, gets the new id but keeps its first
	 * timestamp; the timestamp argument is used only when a new entry is appended. For example,
	 * with "Mood" stored, addReply(t, "mood", 2) changes its id to 2 and adds nothing. The loop
	 * goes on after a match, and getReply always fetches the first match, so only that first entry
	 * is changed.
	 */
	public void addReply(long timestamp, String replyName, int replyId) {
		int size = replyList.size();
		boolean found = false;
		if (size > 0) {
			for (QuestionnaireReply reply : replyList) {
				if (reply.getReplyName().equalsIgnoreCase(replyName)) {
					this.getReply(replyName).setReplyId(replyId);					
					found = true;					
				}
			}
		}
		if (!found) {
			replyList.add(new QuestionnaireReply(timestamp, replyName, replyId));
		}
	}
	public void setScores(String string) throws ParseException {
		this.scoreList = JsonMapper.parse(string, new TypeReference<List<QuestionnaireScore>>(){});
	}
	public void setScoreList(List<QuestionnaireScore> scoreList) {
		this.scoreList = scoreList;
	}
	/**
	 * Works like addReply: with "Energy"=3 stored, addScore("ENERGY", 5) sets it to 5 instead of
	 * adding a second score.
	 */
	public void addScore(String scoreName, int scoreValue) {
		int size = scoreList.size();
		boolean found = false;
		if (size > 0) {
			for (QuestionnaireScore score : scoreList) {
				if (score.getScoreName().equalsIgnoreCase(scoreName)) {
					this.getScore(scoreName).setScoreValue(scoreValue);					
					found = true;					
				}
			}
		}
		if (!found) {
			scoreList.add(new QuestionnaireScore(scoreName, scoreValue));
		}
	}
	public void setExtraIntVariables(String string) throws ParseException {
		this.extraIntVariableList = JsonMapper.parse(string, new TypeReference<List<QuestionnaireExtraInt>>(){});
	}
	public void setExtraIntVariableList(List<QuestionnaireExtraInt> extraIntVariableList) {
		this.extraIntVariableList = extraIntVariableList;
	}
	/**
	 * Updates or appends by case-insensitive name, in the same way as addReply.
	 */
	public void addExtraIntVariable(String extraIntName, int extraIntValue) {
		int size = extraIntVariableList.size();
		boolean found = false;
		if (size > 0) {
			for (QuestionnaireExtraInt qei : extraIntVariableList) {
				if (qei.getExtraIntName().equalsIgnoreCase(extraIntName)) {
					this.getExtraIntVariable(extraIntName).setExtraIntValue(extraIntValue);					
					found = true;					
				}
			}
		}
		if (!found) {
			extraIntVariableList.add(new QuestionnaireExtraInt(extraIntName, extraIntValue));
		}
	}
	public void setExtraStringVariables(String string) throws ParseException {
		this.extraStringVariableList = JsonMapper.parse(string, new TypeReference<List<QuestionnaireExtraString>>(){});
	}
	public void setExtraStringVariableList(List<QuestionnaireExtraString> extraStringVariableList) {
		this.extraStringVariableList = extraStringVariableList;
	}
	/**
	 * Updates or appends in the same way; a null value is stored as given.
	 */
	public void addExtraStringVariable(String extraStringName, String extraStringValue) {
		int size = extraStringVariableList.size();
		boolean found = false;
		if (size > 0) {
			for (QuestionnaireExtraString qes : extraStringVariableList) {
				if (qes.getExtraStringName().equalsIgnoreCase(extraStringName)) {
					this.getExtraStringVariable(extraStringName).setExtraStringValue(extraStringValue);					
					found = true;					
				}
			}
		}
		if (!found) {
			extraStringVariableList.add(new QuestionnaireExtraString(extraStringName, extraStringValue));
		}
	}
	public String getExtra() {return extra;}
	public void setExtra(String extra) {this.extra = extra;}
}
