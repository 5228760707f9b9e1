package nl.zalleren.wool.agent.userservice.protocol;

/**
 * Holds the id of a dialogue that can be started and its main speaker; both can be changed through
 * setters.
 */
public class AvailableDialogueMessage {

  // the dialogueID of the dialogue that we can start
  private String dialogueId;

  // the speaker in this dialogue
  private String mainSpeaker;

  public AvailableDialogueMessage(String dialogueId, String mainSpeaker) {
    this.dialogueId = dialogueId;
    this.mainSpeaker = mainSpeaker;
  }

  public String getDialogueId() {
    return dialogueId;
  }

  public String getMainSpeaker() {
    return mainSpeaker;
  }

  public void setDialogueId(String dialogueId) {
    this.dialogueId = dialogueId;
  }

  public void setMainSpeaker(String mainSpeaker) {
    this.mainSpeaker = mainSpeaker;
  }
}
