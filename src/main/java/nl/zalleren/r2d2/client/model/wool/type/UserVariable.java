/*
 * A mutable name/value pair for one user variable. Both fields are public and can also be set
 * through the setters, and the value is typed as Object so it can hold any kind of value.
 */
package nl.zalleren.r2d2.client.model.wool.type;

public class UserVariable {

    public String userVariableName;
    public Object userVariableValue;

    /**
     * No-argument constructor that leaves both fields null until the setters fill them.
     */
    public UserVariable() {
    }

    public UserVariable(String userVariableName, Object userVariableValue) {
        this.userVariableName = userVariableName;
        this.userVariableValue = userVariableValue;
    }

    public String getUserVariableName() {
        return userVariableName;
    }

    public Object getUserVariableValue() {
        return userVariableValue;
    }

    public void setUserVariableName(String userVariableName) {
        this.userVariableName = userVariableName;
    }

    public void setUserVariableValue(Object userVariableValue) {
        this.userVariableValue = userVariableValue;
    }
}
