/*
 * Reads the questionnaire schedules bundled as app assets for the current project and returns them
 * as a list. `load` looks for "questionnaire_schedules.xml" in the project's asset directory and
 * streams it through a SAX parser. The parser is driven by the nested handler, which checks the
 * root element and hands each child element to a fresh `QuestionnaireSchedule` handler. If the
 * file is absent, the result is an empty list. Read and parse failures surface as unchecked
 * exceptions.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire;

import android.content.Context;
import android.content.res.AssetManager;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;
import eu.woolplatform.utils.xml.SimpleSAXHandler;
import eu.woolplatform.utils.xml.SimpleSAXParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireSchedule;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

public class QuestionnaireScheduleLoader {
	/**
	 * The project code comes from the `AppState` singleton, so a project must be set before this
	 * is called.
	 */
	public static List<QuestionnaireSchedule> load(Context context) {
		String project = AppState.getInstance().getProject().getCode();
		AssetManager assets = context.getAssets();
		String projectDirectory = "project/" + project;
		try {
			// The directory is listed first so that a missing file gives an empty result rather
			// than an `IOException` from `open`.
			List<String> assetList = Arrays.asList(
					assets.list(projectDirectory));
			if (assetList.contains("questionnaire_schedules.xml")) {
				String assetPath = projectDirectory +
						"/questionnaire_schedules.xml";
				InputStream input = assets.open(assetPath);
				try {
					// `parse` returns the handler's `getObject()`, the list built up in
					// `XMLHandler`.
					return new SimpleSAXParser<>(new XMLHandler()).parse(
							new InputSource(input));
				} catch (ParseException e) {
					throw new RuntimeException("Can't parse asset " + assetPath +
							": " + e.getMessage(), e);
				} finally {
					// The stream is closed whether parsing returns or throws; a failing close is
					// reported through the outer `IOException` handler.
					input.close();
				}
			} else {
				return new ArrayList<>();
			}
		} catch (IOException e) {
			throw new RuntimeException("Can't read assets: " + e.getMessage(), e);
		}
	}

	/**
	 * Each instance keeps per-document state in `rootLevel` and `delegate`, so a new handler is
	 * created for every parse.
	 */
	private static class XMLHandler extends AbstractSimpleSAXHandler<
			List<QuestionnaireSchedule>> {
		private List<QuestionnaireSchedule> result = new ArrayList<>();
		private int rootLevel = -1;
		private SimpleSAXHandler<QuestionnaireSchedule> delegate = null;

		@Override
		public void startElement(String qName, Attributes attributes,
				List<String> path) throws ParseException {
			// The path depth at the first element becomes the root depth, and every later depth is
			// judged against it.
			if (rootLevel == -1) {
				rootLevel = path.size();
			}
			if (path.size() == rootLevel) {
				if (!qName.equals("schedules")) {
					throw new ParseException("Expected element \"schedules\", " +
							"found: " + qName);
				}
			} else if (path.size() == rootLevel+1) {
				// Each direct child of "schedules" gets a new schedule handler. That handler then
				// receives every start, end and text event until the child closes.
				delegate = QuestionnaireSchedule.getXMLHandler();
			}
			if (delegate != null) {
				delegate.startElement(qName, attributes, path);
			}
		}

		@Override
		public void endElement(String qName, List<String> path)
				throws ParseException {
			if (delegate != null) {
				delegate.endElement(qName, path);
			}
			// The child element's end pops its delegate's object into the result; the delegate is
			// always set here because the matching start at the same depth created it.
			if (path.size() == rootLevel+1) {
				result.add(delegate.getObject());
				delegate = null;
			}
		}

		@Override
		public void characters(String ch, List<String> path)
				throws ParseException {
			if (delegate != null) {
				delegate.characters(ch, path);
			} else if (ch.trim().length() > 0) {
				throw new ParseException("Unexpected text content");
			}
		}

		@Override
		public List<QuestionnaireSchedule> getObject() {
			return result;
		}
	}
}
