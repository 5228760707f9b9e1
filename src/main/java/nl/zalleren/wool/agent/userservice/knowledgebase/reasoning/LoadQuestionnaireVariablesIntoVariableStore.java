/*
 * Copies the named values held in a list of questionnaire records into a WOOL variable store. For
 * each record it writes the scores, then the extra integers, then the extra strings, each under
 * the name the entry carries. Integers are stored as decimal text and strings unchanged. The
 * constructor only keeps the references, and nothing is written until load() runs.
 */
package nl.zalleren.wool.agent.userservice.knowledgebase.reasoning;

import eu.woolplatform.wool.execution.WoolVariableStore;

import java.util.List;

import nl.zalleren.r2d2.client.model.wool.questionnaire.QuestionnaireData;
import nl.zalleren.r2d2.client.model.wool.questionnaire.QuestionnaireExtraInt;
import nl.zalleren.r2d2.client.model.wool.questionnaire.QuestionnaireExtraString;
import nl.zalleren.r2d2.client.model.wool.questionnaire.QuestionnaireScore;

/***
 * Looks at the questionnaire data that we got from the R2D2 cloud, and sets the variables from those questionnaires in the variableStore
 */

public class LoadQuestionnaireVariablesIntoVariableStore {

    List<QuestionnaireData> questionnaireData;
    WoolVariableStore variableStore;

    /**
     * Both arguments are kept as given; questionnaireData must be non-null by the time load()
     * runs, or its loop throws a NullPointerException.
     */
    public LoadQuestionnaireVariablesIntoVariableStore(List<QuestionnaireData> questionnaireData, final WoolVariableStore variableStore) {
        this.questionnaireData = questionnaireData;
        this.variableStore = variableStore;
    }

    public void load() {
        for (QuestionnaireData data : questionnaireData ) {
            if (data.getScores() != null) {
                for (QuestionnaireScore score : data.getScoreList()) {
                    // A score value of 7 is stored as the text "7".
                    variableStore.setValue(score.getScoreName(), Integer.toString(score.getScoreValue()),false,null);
                }
            }
            if (data.getExtraIntVariables() != null) {
                for (QuestionnaireExtraInt qei : data.getExtraIntVariableList()) {
                    variableStore.setValue(qei.getExtraIntName(), Integer.toString(qei.getExtraIntValue()), false, null);
                }
            }
            if (data.getExtraStringVariables() != null) {
                for (QuestionnaireExtraString string : data.getExtraStringVariableList()) {
                    variableStore.setValue(string.getExtraStringName(), string.getExtraStringValue(), false, null);
                }
            }
        }
    }

}
