/*
 * Holds a user's profile as a JSON-mapped object: identity fields, language, age, the names of
 * completed dialogues, two strategy dialogue names, free-form project variables and a list of
 * named user variables. Dialogue names and user-variable names are matched ignoring case, so the
 * add methods update or skip an entry instead of adding one that differs only in case. Project
 * variables, by contrast, use exact map keys. Unknown JSON properties are ignored.
 */
package nl.zalleren.r2d2.client.model.wool;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.client.model.wool.type.Gender;
import nl.zalleren.r2d2.client.model.wool.type.UserVariable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserData {
	private String firstName;
	private String lastName;
	private Gender gender;
	private String language;
	private int age;
	/**
	 * Unlike the other collections this starts as null; addCompletedDialogue creates the list on
	 * first use.
	 */
	private List<String> completedDialogues;
	private String strategyDialogue1;
	private String strategyDialogue2;
	private Map<String, Object> projectVariables = new LinkedHashMap<>();
	private List<UserVariable> userVariables = new ArrayList<>();

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public Gender getGender() {
		return gender;
	}

	public String getLanguage() {
		return language;
	}

	public int getAge() {
		return age;
	}

	public List<String> getCompletedDialogues() {
		return completedDialogues;
	}

	public String getStrategyDialogue1() {
		return strategyDialogue1;
	}

	public String getStrategyDialogue2() {
		return strategyDialogue2;
	}

	public List<UserVariable> getUserVariables() {
		return userVariables;
	}

	/**
	 * Does a linear search and returns the first variable whose name matches ignoring case, or
	 * null if none does.
	 */
	public UserVariable getUserVariable(String name) {
		for (UserVariable userVariable : userVariables) {
			if (userVariable.getUserVariableName().equalsIgnoreCase(name))
				return userVariable;
		}
		return null;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	/**
	 * Maps a few English language names, in any case, to two-letter codes: "Dutch" becomes "nl".
	 * Any other value, such as "nl" itself, is stored unchanged. A null argument throws from
	 * toLowerCase.
	 */
	public void setLanguage(String language) {
		switch (language.toLowerCase()) {
		case "english":
			language = "en";
			break;
		case "dutch":
			language = "nl";
			break;
		case "danish":
			language = "da";
			break;
		case "french":
			language = "fr";
			break;
		case "spanish":
			language = "es";
			break;
		}
		this.language = language;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setCompletedDialogues(ArrayList<String> completedDialogues) {
		this.completedDialogues = completedDialogues;
	}

	/**
	 * Skips names already present ignoring case: adding "Intro" after "intro" leaves a single
	 * entry, spelled "intro".
	 */
	public void addCompletedDialogue(String completedDialogue) {
		if (completedDialogues == null)
			completedDialogues = new ArrayList<>();
		boolean found = false;
		if (completedDialogues.size() > 0) {
			for (String s : completedDialogues) {
				if (s.equalsIgnoreCase(completedDialogue)) {
					found = true;
					break;
				}
			}
		}
		if (!found)
			completedDialogues.add(completedDialogue);
	}

	public void setStrategyDialogue1(String strategyDialogue1) {
		this.strategyDialogue1 = strategyDialogue1;
	}

	public void setStrategyDialogue2(String strategyDialogue2) {
		this.strategyDialogue2 = strategyDialogue2;
	}

	public Map<String, Object> getProjectVariables() {
		return projectVariables;
	}

	public void setProjectVariables(Map<String, Object> projectVariables) {
		this.projectVariables = projectVariables;
	}

	/**
	 * Lookup is by exact key, so "Score" and "score" are different project variables.
	 */
	public Object getProjectVariable(String projectVariableName) {
		return projectVariables.get(projectVariableName);
	}

	public void setProjectVariable(String projectVariableName, Object value) {
		projectVariables.put(projectVariableName, value);
	}

	public void setUserVariables(List<UserVariable> userVariables) {
		this.userVariables = userVariables;
	}

	/**
	 * Works as an upsert. If a variable of that name exists, only its value is copied into it, so
	 * the stored object and the casing of its name stay. The passed object is added only when no
	 * match exists.
	 */
	public void addUserVariable(UserVariable userVariable) {
		UserVariable existing =
				getUserVariable(userVariable.getUserVariableName());
		if (existing != null) {
			existing.setUserVariableValue(userVariable.getUserVariableValue());
		} else {
			userVariables.add(userVariable);
		}
	}

	public void addUserVariable(String userVariableName, Object value) {
		UserVariable existing = getUserVariable(userVariableName);
		if (existing != null) {
			existing.setUserVariableValue(value);
		} else {
			userVariables.add(new UserVariable(userVariableName, value));
		}
	}

	/**
	 * Removes only the first case-insensitive match, found through getUserVariable.
	 */
	public void removeUserVariable(String userVariableName) {
		UserVariable existing = getUserVariable(userVariableName);
		if (existing != null) {
			userVariables.remove(existing);
		}
	}

	public void clearUserVariables() {
		userVariables.clear();
	}

	/**
	 * The label says UserModel, and the output leaves out language, dialogues and variables.
	 */
	@Override
	public String toString() {
		return "UserModel {" + "gender=" + gender + ", age=" + age
				+ ", firstName=" + firstName + ", lastName=" + lastName + '}';
	}
}
