package nl.zalleren.activitycoach.androidlib.questionnaire;

import android.content.Context;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.SimpleSAXParser;

import java.io.IOException;
import java.io.InputStream;

import nl.zalleren.r2d2.client.model.questionnaire.Questionnaire;

import org.slf4j.Logger;
import org.xml.sax.InputSource;

/**
 * Contains methods for loading questionnaires.
 */
public class QuestionnaireLoader {
	/**
	 * Loads the questionnaire with the specified (file) ID from the assets
	 * of the specified project.
	 * 
	 * @param context the Android context
	 * @param projectName the project name
	 * @param questionnaireId the questionnaire ID
	 * @return the questionnaire
	 * @throws IOException if the questionnaire file can't be loaded
	 */
	public static Questionnaire load(Context context, String projectName,
			String questionnaireId)
			throws IOException {
		Logger logger = AppComponents.getLogger("QuestionnaireLoader");
		// For example, project "x" with questionnaire "q" is read from the asset
		// "project/x/questionnaires/q.xml".
		String resName = "project/" + projectName + "/questionnaires/" +
				questionnaireId + ".xml";
		try (InputStream in = context.getAssets().open(resName)) {
			SimpleSAXParser<Questionnaire> parser = new SimpleSAXParser<>(
					Questionnaire.getXMLHandler());
			Questionnaire result = parser.parse(new InputSource(in));
			// The ID always comes from the file name, replacing any ID set by parsing.
			result.setId(questionnaireId);
			logger.info("Loaded questionnaire from " + resName);
			return result;
		} catch (ParseException ex) {
			throw new RuntimeException("Can't parse resource " + resName +
					": " + ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new IOException("Can't read resource " + resName +
					": " + ex.getMessage(), ex);
		}
	}
}
