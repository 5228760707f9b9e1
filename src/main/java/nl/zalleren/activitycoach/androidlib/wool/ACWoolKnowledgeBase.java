/*
 * Passes its constructor arguments unchanged to KnowledgeBase and overrides only the language
 * given to new user models.
 */
package nl.zalleren.activitycoach.androidlib.wool;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.wool.execution.WoolVariableStore;

import java.io.IOException;
import java.util.Locale;

import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

/**
 * A knowledge base that uses the device's default language for new user models.
 */
public class ACWoolKnowledgeBase extends KnowledgeBase {

	public ACWoolKnowledgeBase(String agentId, WoolVariableStore variables,
			DataController dataController) throws DatabaseException,
			IOException {
		super(agentId, variables, dataController);
	}

	/**
	 * Returns an ISO language code such as "nl". This is the same fallback runStartDialogue uses,
	 * so while the device locale is unchanged, starting a dialogue without a language does not
	 * rewrite a newly created user model.
	 */
	@Override
	protected String getNewUserLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
