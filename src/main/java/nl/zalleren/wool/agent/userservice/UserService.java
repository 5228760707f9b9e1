package nl.zalleren.wool.agent.userservice;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.i18n.I18nLanguageFinder;
import eu.woolplatform.utils.i18n.I18nUtils;
import eu.woolplatform.wool.exception.WoolException;
import eu.woolplatform.wool.execution.ActiveWoolDialogue;
import eu.woolplatform.wool.execution.ExecuteNodeResult;
import eu.woolplatform.wool.execution.WoolVariableStore;
import eu.woolplatform.wool.i18n.WoolTranslationContext;
import eu.woolplatform.wool.model.DialogueState;
import eu.woolplatform.wool.model.DialogueStatus;
import eu.woolplatform.wool.model.WoolDialogue;
import eu.woolplatform.wool.model.WoolDialogueDescription;
import eu.woolplatform.wool.model.WoolLoggedInteraction;
import eu.woolplatform.wool.model.WoolNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.zalleren.r2d2.client.model.wool.LoggedDialogue;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueExtra;
import nl.zalleren.wool.agent.userservice.conversationalagent.ConversationalAgent;
import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;
import nl.zalleren.wool.agent.userservice.protocol.SettingsMessage;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Base for one user's dialogue session: it holds the user's variable store and knowledge base,
 * indexes the available dialogues by name and language, and forwards dialogue actions to the
 * conversational agent chosen for each dialogue. Subclasses register agents with addAgent and
 * decide which agent handles which dialogue.
 */
public abstract class UserService {

    public static final Logger logger = ServiceManager.getLogger(UserService.class);

    // maps a dialogue Name to a map of languageTag -> DialogueDescription
    protected Map<String, Map<String, WoolDialogueDescription>> dialogueLanguageMap = new LinkedHashMap<>();

    private WoolTranslationContext translationContext = null;

    private Map<String, ConversationalAgent> conversationalAgents;

    public String userId;

    public ServiceManager serviceManager;

    public WoolVariableStore variableStore;

    public KnowledgeBase knowledgeBase;

    public UserService(String userId, ServiceManager serviceManager,
                       DataController dataController)
            throws DatabaseException, IOException {
        this.userId = userId;
        this.serviceManager = serviceManager;
        this.variableStore = new WoolVariableStore();
        // The knowledge base is created around this same variable store and is then registered as
        // its change listener. Every variable set during dialogue execution therefore reaches the
        // knowledge base.
        knowledgeBase = ServiceManagerConfig.getInstance().createKnowledgeBase(
                userId, variableStore, dataController);
        variableStore.addOnChangeListener(knowledgeBase);

        // Initialize conversational agents
        this.conversationalAgents = new HashMap<>();

        List<WoolDialogueDescription> allDialogues =
                serviceManager.getDialogueDescriptions();
        // Groups the descriptions by dialogue name, then by language tag. If the same name and
        // language appear twice, the later description replaces the earlier one. Both maps keep
        // insertion order, so "first language" in getAvailableDialogues means the first one
        // registered for that dialogue.
        for (WoolDialogueDescription dialogue : allDialogues) {
            String dialogueId = dialogue.getDialogueName();
            Map<String, WoolDialogueDescription> languageDialogues =
                    dialogueLanguageMap.get(dialogueId);
            if (languageDialogues == null) {
                languageDialogues = new LinkedHashMap<>();
                dialogueLanguageMap.put(dialogueId, languageDialogues);
            }
            languageDialogues.put(dialogue.getLanguage(), dialogue);
        }
    }

    /**
     * Initializes a conversational agent
     */
    protected void addAgent(String agentName, ConversationalAgent agent) {
        // Registering a second agent under the same name replaces the first.
        conversationalAgents.put(agentName, agent);
    }

    /**
     * Gives all initialized conversational agents
     */
    protected List<ConversationalAgent> getAgents() {
        // Returns a copy, so callers cannot add or remove registered agents through the returned
        // list.
        return new ArrayList<>(conversationalAgents.values());
    }

    /**
     * Returns the conversational agent with the specified name.
     *
     * @throws WoolException if there is no agent with this name
     */
    protected ConversationalAgent getAgentForName(String agentName)
            throws WoolException
    {
        if (!conversationalAgents.containsKey(agentName)) {
            throw new WoolException(WoolException.Type.AGENT_NOT_FOUND,
                    "Agent not found: " + agentName);
        }
        return conversationalAgents.get(agentName);
    }

    public WoolTranslationContext getTranslationContext() {
        return translationContext;
    }

    /**
     * Applies to every dialogue definition loaded after this call, because getDialogueDefinition
     * passes the context along each time.
     */
    public void setTranslationContext(
            WoolTranslationContext translationContext) {
        this.translationContext = translationContext;
    }

    public String getUserId() {
        return userId;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public KnowledgeBase getKnowledgeBase() {
        return knowledgeBase;
    }

    /**
     * Returns at most one description per dialogue name, chosen as the best match for the
     * language. With a null language the user's stored language is used. An unparseable tag falls
     * back to the JVM default locale instead of failing. For example, a dialogue available only in
     * "nl" is still returned for a user who prefers "en", because the first registered language is
     * used when nothing matches.
     */
    public List<WoolDialogueDescription> getAvailableDialogues(
            String preferredLanguage) {
        List<WoolDialogueDescription> availableDialogues = new ArrayList<>();
        if (preferredLanguage == null) {
            preferredLanguage =
                    knowledgeBase.getUserModel().getDataObject().getLanguage();
        }
        Locale locale;
        try {
            locale = I18nUtils.languageTagToLocale(preferredLanguage);
        } catch (ParseException e) {
            Logger logger = AppComponents.getLogger(getClass()
                    .getSimpleName());
            logger.error(String.format("Invalid language tag \"%s\", falling " +
                    "back to system locale", preferredLanguage) + ": " +
                    e.getMessage());
            locale = Locale.getDefault();
        }
        // A dialogue name whose language map is empty is left out of the result.
        for (Map<String, WoolDialogueDescription> loc :
                dialogueLanguageMap.values()) {
            List<String> allLanguages = new ArrayList<>(loc.keySet());

            // Find preferred language
            I18nLanguageFinder finder =
                    new I18nLanguageFinder(allLanguages);
            finder.setUserLocale(locale);
            String language = finder.find();
            if (language != null) {
                availableDialogues.add(loc.get(language));
            } else if (!allLanguages.isEmpty()) {
                // Just pick any language
                availableDialogues.add(loc.get(allLanguages.get(0)));
            }
        }
        return availableDialogues;
    }

    /**
     * The language only picks among a dialogue's translations and does not filter them out. The
     * result may therefore be in another language than requested. Returns null only when no
     * dialogue has this name. The full list is rebuilt on every call.
     */
    public WoolDialogueDescription getDialogueDescriptionFromId(
            String dialogueId, String language) {
        List<WoolDialogueDescription> descriptions =
                getAvailableDialogues(language);
        for (WoolDialogueDescription d : descriptions) {
            if (d.getDialogueName().equals(dialogueId)) {
                return d;
            }
        }
        return null;
    }

    public WoolVariableStore getVariableStore() {
        return variableStore;
    }

    /**
     * Get the next dialogue for a user from an agent
     */
    public WoolDialogueDescription getNextDialogueFromAgent(
            String agentName)
            throws WoolException, DatabaseException, IOException {
        ConversationalAgent agent = getAgentForName(agentName);
        return agent.getNextDialogue();
    }

    /**
     * Starts a dialogue with the default conversational agent
     */
    public ExecuteNodeResult startDialogue(String dialogueId,
            String dialogueSessionId, String language,
            LoggedDialogueExtra loggedDialogueExtra, DateTime now)
            throws DatabaseException, IOException, WoolException {
        logger.info("User '" + getUserId() + "' is starting dialogue of " +
                "type '" + dialogueId + "' with default conversational agent " +
                "using a userService, generating response...");
        // The default agent is checked before the dialogue lookup, so a missing agent is reported
        // even when the dialogue name is also unknown.
        ConversationalAgent agent = getDefaultAgent();
        if (agent == null) {
            throw new WoolException(WoolException.Type.AGENT_NOT_FOUND,
                    "Default conversational agent not defined");
        }
        WoolDialogueDescription dialogueDescription =
                getDialogueDescriptionFromId(dialogueId, language);

        if (dialogueDescription == null)
            throw new WoolException(WoolException.Type.DIALOGUE_NOT_FOUND,
                    "Dialogue not found: " + dialogueId);
        WoolDialogue dialogueDefinition =
                getDialogueDefinition(dialogueDescription);
        return agent.startDialogue(dialogueDescription, dialogueDefinition,
                dialogueSessionId, loggedDialogueExtra, now);
    }

    /**
     * Starts a dialogue with the given conversational agent
     */
    public ExecuteNodeResult startDialogueWithAgent(String agentName,
            String dialogueName, String sessionId,
            LoggedDialogueExtra loggedDialogueExtra, DateTime now)
            throws DatabaseException, IOException, WoolException {
        // A null language means the user's stored language is used to pick the translation.
        return startDialogueWithAgent(agentName, dialogueName, sessionId, null,
                loggedDialogueExtra, now);
    }

    /**
     * Starts a dialogue with the given conversational agent
     */
    public ExecuteNodeResult startDialogueWithAgent(String agentName,
            String dialogueName, String sessionId, String language,
            LoggedDialogueExtra loggedDialogueExtra, DateTime now)
            throws DatabaseException, IOException, WoolException {
        logger.info("User '" + getUserId() + "' is starting dialogue of " +
                "type '" + dialogueName + "' with conversational agent '" +
                agentName + "' using a userService, generating response...");
        ConversationalAgent agent = getAgentForName(agentName);
        WoolDialogueDescription dialogueDescription =
                getDialogueDescriptionFromId(dialogueName, language);

        if (dialogueDescription == null)
            throw new WoolException(WoolException.Type.DIALOGUE_NOT_FOUND,
                    "Dialogue not found: " + dialogueName);
        WoolDialogue dialogueDefinition =
                getDialogueDefinition(dialogueDescription);
        return agent.startDialogue(dialogueDescription, dialogueDefinition,
                sessionId, loggedDialogueExtra, now);
    }

    /**
     * Progresses a dialogue with the agent that handles the dialogue of the
     * given state
     */
    public ExecuteNodeResult progressDialogue(DialogueState state, int replyIndex, DateTime now)
            throws DatabaseException, IOException, WoolException {
        ConversationalAgent agent = tryGetAgentForState(state);
        ActiveWoolDialogue activeDialogue = state.getActiveDialogue();
        String dialogueName = activeDialogue.getDialogueName();
        String nodeTitle = activeDialogue.getCurrentNode().getTitle();
        // The reply is logged as dialogueName.nodeTitle.replyIndex, for example "intro.Start.2".
        logger.info(String.format("User %s progresses dialogue with reply %s" +
                        ".%s.%s to agent %s", this.userId, dialogueName, nodeTitle,
                replyIndex, agent.getAgentName()));
        return agent.progressDialogue(state, replyIndex, now);
    }

    public ExecuteNodeResult backDialogue(DialogueState state, DateTime now)
            throws DatabaseException, IOException, WoolException
    {
        ConversationalAgent agent = tryGetAgentForState(state);
        ActiveWoolDialogue activeDialogue = state.getActiveDialogue();
        String dialogueName = activeDialogue.getDialogueName();
        String nodeTitle = activeDialogue.getCurrentNode().getTitle();
        logger.info(String.format("User %s goes back in dialogue from node " +
                        "%s.%s with agent %s", userId, dialogueName,
                nodeTitle, agent.getAgentName()));
        return agent.backDialogue(state, now);
    }

    /**
     * Executes the current node in the active dialogue. This method can be
     * used so the dialogue engine can be started from a dialogue state with
     * a current node.
     *
     * @param dialogueState the state of the dialogue to execute the node for
     * @param now the current date and time
     * @return the result of executing the node
     * @throws WoolException if there is an error executing the node
     */
    public ExecuteNodeResult executeCurrentNode(DialogueState dialogueState,
                                                DateTime now)
            throws WoolException
    {
        // The agent is chosen by the name of the state's dialogue definition. If no agent handles
        // that dialogue, a WoolException is thrown before anything is executed.
        ConversationalAgent agent = tryGetAgentForState(dialogueState);
        return agent.executeCurrentNode(dialogueState, now);
    }

    /**
     * Initializes a stateless (i.e. no log) active dialogue, with the given
     * dialogue, for a user.
     *
     * @param dialogueId the dialogue id to start this dialogue with
     * @param language the language tag of the dialogue
     */
    public void initStatelessActiveDialogue(
            String dialogueId, String language) throws DatabaseException,
            IOException, WoolException
    {
        // The agent is looked up first, so a missing agent is reported before a missing dialogue.
        ConversationalAgent agent = tryGetAgentForDialogueId(dialogueId);
        WoolDialogueDescription dialogueDescription =
                getDialogueDescriptionFromId(dialogueId, language);
        if (dialogueDescription == null) {
            throw new WoolException(WoolException.Type.DIALOGUE_NOT_FOUND,
                    "Dialogue not found: " + dialogueId);
        }
        WoolDialogue dialogueDefinition =
                getDialogueDefinition(dialogueDescription);
        agent.initStatelessActiveDialogue(dialogueDescription,
                dialogueDefinition);
    }

    /**
     * Executes a WOOL node in a stateless (i.e. no log) dialogue, for a user
     * and returns the next node.
     *
     * @param dialogueId the dialogue id to start this dialogue with
     * @param language the language tag of the dialogue
     * @param node the node to execute
     */
    public WoolNode executeWoolNodeStateless(String dialogueId,
                                             String language, WoolNode node)
            throws WoolException
    {
        ConversationalAgent agent = tryGetAgentForDialogueId(dialogueId);
        WoolDialogueDescription dialogueDescription =
                getDialogueDescriptionFromId(dialogueId, language);
        if (dialogueDescription == null) {
            throw new WoolException(WoolException.Type.DIALOGUE_NOT_FOUND,
                    "Dialogue not found: " + dialogueId);
        }
        WoolDialogue dialogueDefinition =
                getDialogueDefinition(dialogueDescription);
        return agent.executeWoolNodeStateless(dialogueDescription,
                dialogueDefinition, node);
    }

    /**
     * Cancels the dialogue with the specified logged dialogue ID by setting
     * its state to cancelled.
     */
    public void cancelDialogue(String loggedDialogueId)
            throws DatabaseException, IOException {
        logger.info("User '" + getUserId() + "' cancels dialogue");
        LoggedDialogue loggedDialogue = knowledgeBase.getDataController()
                .findLoggedDialogue(loggedDialogueId);
        knowledgeBase.setDialogueCancelled(loggedDialogue);
    }

    public WoolDialogue getDialogueDefinition(WoolDialogueDescription desc)
            throws WoolException {
        // The same description can give a different definition if the translation context has
        // changed in between.
        return serviceManager.getDialogueDefinition(desc, translationContext);
    }

    /**
     * Stores a reply input in the active dialogue. It is used for changing the
     * way the reply should be displayed.
     *
     * @param state the dialogue state to store the reply input in
     * @param replyInput a map containing extra data corresponding to the
     *                   selected reply
     * @param now the current date and time
     */
    public void storeReplyInput(DialogueState state, Map<String, ?> replyInput,
                                DateTime now)
            throws WoolException
    {
        ActiveWoolDialogue activeDialogue = state.getActiveDialogue();
        activeDialogue.storeReplyInput(replyInput, now);
    }

    /**
     * Returns the user's UI settings.
     */
    public SettingsMessage getUISettings() throws DatabaseException,
            IOException {
        // Loads the user model before reading it. If the stored language is null, the message's
        // language is simply left unset.
        SettingsMessage message = new SettingsMessage();
        knowledgeBase.loadUserModel();
        if (knowledgeBase.getUserModel().getDataObject().getLanguage() !=
                null) {
            message.setLanguage(knowledgeBase.getUserModel().getDataObject()
                    .getLanguage());
        }
        return message;
    }

    /**
     * Sets the user's UI settings.
     */
    public void setUISettings(SettingsMessage message)
            throws DatabaseException, IOException {
        // Loads the user model first so that only the language changes; the other stored fields
        // are written back as loaded. A null language in the message keeps the stored language,
        // but the model is still stored.
        knowledgeBase.loadUserModel();
        if (message.getLanguage() != null) {
            knowledgeBase.getUserModel().getDataObject().setLanguage(
                    message.getLanguage());
        }
        knowledgeBase.storeUserModel();
    }

    /**
     * Returns the agent for the specified dialogue state. Throws an exception
     * if there is no agent for this dialogue.
     *
     * @throws WoolException if no agent is configured for this dialogue ID
     */
    public ConversationalAgent tryGetAgentForState(DialogueState state)
            throws WoolException
    {
        String dialogueId =
                state.getDialogueDefinition().getDialogueName();
        return tryGetAgentForDialogueId(dialogueId);
    }

    /**
     * Returns the agent for the specified dialogue ID. Throws an exception if
     * there is no agent for this dialogue.
     *
     * @throws WoolException if no agent is configured for this dialogue ID
     */
    public ConversationalAgent tryGetAgentForDialogueId(String dialogueId)
            throws WoolException
    {
        // Turns the null from the abstract lookup into an AGENT_NOT_FOUND exception, so callers of
        // the try methods never receive null.
        ConversationalAgent agent = getAgentForDialogueId(dialogueId);
        if (agent == null) {
            throw new WoolException(WoolException.Type.AGENT_NOT_FOUND,
                    String.format("Conversational agent for dialogue \"%s\" " +
                            "not defined", dialogueId));
        }
        return agent;
    }

    /**
     * Given a logged dialogue ID and an interaction ID, retrieve and
     * re-instantiate the dialogue state, so that the execution can see the
     * variable state of that point in execution.
     *
     * @param loggedDialogueId the ID of the logged dialogue
     * @param interactionIdx the index of the interaction
     */
    public DialogueState getDialogueState(String loggedDialogueId,
                                          int interactionIdx)
            throws WoolException, DatabaseException, IOException
    {
        LoggedDialogue loggedDialogue = knowledgeBase.getDataController()
                .findLoggedDialogue(loggedDialogueId);
        if (loggedDialogue == null) {
            throw new WoolException(WoolException.Type.DIALOGUE_NOT_FOUND,
                    "Logged dialogue not found");
        }
        return getDialogueState(loggedDialogue, interactionIdx);
    }

    /**
     * Given a logged dialogue and an interaction ID, retrieve and
     * re-instantiate the dialogue state, so that the execution can see the
     * variable state of that point in execution.
     *
     * @param loggedDialogue the logged dialogue
     * @param interactionIdx the index of the interaction
     * @throws WoolException if the dialogue, interaction or node is not found
     */
    public DialogueState getDialogueState(LoggedDialogue loggedDialogue,
                                          int interactionIdx)
            throws WoolException
    {
        String dialogueId = loggedDialogue.getDialogueName();
        // Uses the language saved with the logged dialogue, so the state is rebuilt in that
        // translation as long as it is still available.
        WoolDialogueDescription dialogueDescription =
                getDialogueDescriptionFromId(dialogueId,
                        loggedDialogue.getExtraObject().getLanguage());
        if (dialogueDescription == null) {
            throw new WoolException(WoolException.Type.DIALOGUE_NOT_FOUND,
                    "Dialogue not found: " + dialogueId);
        }
        WoolDialogue dialogue = getDialogueDefinition(dialogueDescription);

        // Check if the interaction exists
        List<WoolLoggedInteraction> interactions =
                loggedDialogue.getInteractionList();
        // Valid indices run from 0 to size - 1. With 3 logged interactions, 0 to 2 are accepted
        // and 3 or -1 are rejected.
        if (interactionIdx < 0 || interactionIdx >= interactions.size()) {
            throw new WoolException(WoolException.Type.INTERACTION_NOT_FOUND,
                    String.format("Interaction \"%s\" not found in logged " +
                    "dialogue \"%s\"", interactionIdx, loggedDialogue.getId()));
        }

        // Check if the WOOL node for the logged interaction exists
        WoolLoggedInteraction interaction =
                loggedDialogue.getInteractionList().get(interactionIdx);
        String nodeId = interaction.getNodeId();
        // The logged node ID must still exist in the current dialogue definition. A node that has
        // been removed or renamed since logging gives NODE_NOT_FOUND.
        WoolNode node = dialogue.getNodeById(nodeId);
        if (node == null) {
            throw new WoolException(WoolException.Type.NODE_NOT_FOUND,
                    String.format("Node \"%s\" not found in dialogue \"%s\"",
                            nodeId, dialogueId));
        }

        // Create a new dialogue engine and go to current WOOL node of the
        // interaction
        ActiveWoolDialogue activeDialogue =
                new ActiveWoolDialogue(dialogueDescription, dialogue);
        // Attaches this user's shared variable store, so variables set from the rebuilt dialogue
        // also reach the knowledge base through its change listener.
        activeDialogue.setWoolVariableStore(variableStore);
        // The current node is set directly, without running the earlier nodes. Their actions are
        // not executed again.
        activeDialogue.setCurrentNode(node);
        return new DialogueState(dialogueDescription, dialogue, loggedDialogue,
                interactionIdx, activeDialogue);
    }

    /**
     * Returns the status of a user's dialogue. This method checks if the dialogue
     * is completed or started and returns the corresponding dialogue status.
     *
     * @param dialogueName the name of the dialogue to check
     * @return the status of the dialogue (COMPLETED, STARTED, or NOT_STARTED)
     * @throws DatabaseException if a database error occurs
     * @throws IOException if an I/O error occurs
     */
    public DialogueStatus getDialogueStatus(String dialogueName)
            throws DatabaseException, IOException {
        // check if completed
        List<String> completedDialogues = (knowledgeBase.getUserModel()
                .getDataObject().getCompletedDialogues());
        // A null list of completed dialogues counts as none completed. COMPLETED takes precedence,
        // so a completed dialogue with log entries is never reported as STARTED.
        if (completedDialogues != null) {
            if (completedDialogues.contains(dialogueName))
                return DialogueStatus.COMPLETED;
        }
        // check if started
        LoggedDialogue loggedDialogue = knowledgeBase.getDataController()
                .findLastLoggedDialogueWithName(dialogueName);
        // Any logged run of this dialogue, even one that was cancelled or left unfinished, counts
        // as STARTED.
        if (loggedDialogue != null) {
            return DialogueStatus.STARTED;
        }
        return DialogueStatus.NOT_STARTED;
    }

    /**
     * Returns the conversational agent for the given dialogue ID, or null if
     * there is none.
     */
    public abstract ConversationalAgent getAgentForDialogueId(
            String dialogueId);

    /**
     * Returns the default conversational agent, or null if there is none.
     */
    public abstract ConversationalAgent getDefaultAgent();
}
