/*
 * Lists the table definitions this service needs: user model, logged dialogues, questionnaire data
 * and variable history. Each call builds new definition objects and returns them in that order in
 * a fresh mutable list.
 */
package nl.zalleren.r2d2.client.model.wool.service;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.wool.LoggedDialogueTable;
import nl.zalleren.r2d2.client.model.wool.UserModelTable;
import nl.zalleren.r2d2.client.model.wool.VariableHistoryTable;
import nl.zalleren.r2d2.client.model.wool.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class WoolServiceInfo {
	public List<DatabaseTableDef<?>> getTables() {
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		tables.add(new UserModelTable());
		tables.add(new LoggedDialogueTable());
		// Questionnaire tables
		tables.add(new QuestionnaireDataTable());
		tables.add(new VariableHistoryTable());
		return tables;
	}
}
