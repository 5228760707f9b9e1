package nl.zalleren.wool.agent.userservice.knowledgebase.reasoning;

import eu.woolplatform.wool.execution.WoolVariableStore;

import nl.zalleren.r2d2.client.model.wool.UserModel;
import nl.zalleren.r2d2.client.model.wool.type.UserVariable;

/**
 * Sets the user variables into the WOOL variable store. This just looks at the data that we got from the R2D2 cloud,
 * and the data I've described in this class, and sets it all into the variableStore
 *
 */

public class LoadUserVariablesIntoVariableStore {

    UserModel userModel;
    WoolVariableStore variableStore;

    public LoadUserVariablesIntoVariableStore(UserModel userModel, WoolVariableStore variableStore) {
        this.userModel = userModel;
        this.variableStore = variableStore;
    }

    public void load() {

        // getDataObject() is dereferenced without a check, so it must not be null. Null names are
        // skipped rather than written.
        if (userModel.getDataObject().getFirstName() != null) {
            variableStore.setValue("UserFirstName", userModel.getDataObject().getFirstName(), false, null);
        }
        if (userModel.getDataObject().getLastName() != null) {
            variableStore.setValue("UserLastName", userModel.getDataObject().getLastName(), false, null);
        }
        // An age of 0 is treated as unset, so a real age of 0 is never written.
        if (userModel.getDataObject().getAge() != 0) {
            variableStore.setValue("UserAge", Integer.toString(userModel.getDataObject().getAge()), false, null);
        }

         // Free-form user variables are written after the fixed fields, so one named
         // UserFirstName, UserLastName or UserAge comes later.
         if (userModel.getDataObject().getUserVariables() != null) {
             for (UserVariable variable : userModel.getDataObject().getUserVariables()) {
                 variableStore.setValue(variable.getUserVariableName(), variable.getUserVariableValue(), false, null);
            }
        }

    }

}
