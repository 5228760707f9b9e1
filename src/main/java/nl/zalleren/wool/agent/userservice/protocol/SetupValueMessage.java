/*
 * Holds one value for one named variable of one user, as a plain mutable message with getters and
 * setters for its three string fields.
 */
package nl.zalleren.wool.agent.userservice.protocol;

public class SetupValueMessage {

  // a value for a variable of a particular user

  String userId;

  String variable;

  String value;

  /**
   * Leaves all three fields null until the setters fill them.
   */
  public SetupValueMessage() { }

  public SetupValueMessage(String userId, String variable, String value) {
    this.userId = userId;
    this.variable = variable;
    this.value = value;
  }

  public String getUserId() {
    return userId;
  }

  public String getVariable() {
    return variable;
  }

  public String getValue() {
    return value;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setVariable(String variable) {
    this.variable = variable;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
