/*
 * Finds a localized XML strings asset for a project through I18nResourceFinder and parses it into
 * a key-to-value map with StringResourceParser. A missing asset gives an empty map. A read failure
 * is rethrown as IOException and a parse failure as an unchecked RuntimeException, and both
 * messages name the resolved asset.
 */
package nl.zalleren.activitycoach.androidlib;

import android.content.Context;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.i18n.I18nResourceFinder;
import eu.woolplatform.utils.xml.SimpleSAXParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceParser;

import org.slf4j.Logger;
import org.xml.sax.InputSource;

/**
 * Utility class to load project-specific string resources from an XML asset
 * "project/{projectName}/strings", localized by the I18nResourceFinder. The
 * returned map contains string keys and values. If no project-specific string
 * resources are found, it returns an empty map.
 */
public class ProjectStringsLoader {
	public static Map<String,String> load(Context context, String projectName)
			throws IOException {
		Logger logger = AppComponents.getLogger("ProjectStringsLoader");

		// For project "demo" the base path is "project/demo/strings"; the finder adds the xml
		// extension and chooses a localized asset for it.
		String stringsPath = "project/" + projectName + "/strings";

		I18nResourceFinder stringsFinder = new I18nResourceFinder(
				stringsPath);
		stringsFinder.setExtension("xml");
		stringsFinder.setResourceLocator(new AssetResourceLocator(context));
		if (!stringsFinder.find()) {
			logger.info("No project string resources found at " + stringsPath);
			return new LinkedHashMap<>();
		}

		// The stream is opened under the name the finder resolved, not the base path, and
		// try-with-resources closes it on every exit.
		try (InputStream stream =
				context.getAssets().open(stringsFinder.getName())) {
			SimpleSAXParser<Map<String,String>> parser =
					new SimpleSAXParser<>(new StringResourceParser());
			Map<String,String> strings = parser.parse(new InputSource(stream));
			logger.info("Loaded project string resources from " +
					stringsFinder.getName());
			return strings;
		}
		catch (ParseException e) {
			// Parse errors become unchecked, so callers only need to handle IOException.
			throw new RuntimeException("Can't parse resource " +
					stringsFinder.getName() + ": " + e.getMessage(), e);
		}
		catch (IOException e) {
			throw new IOException("Can't read resource " +
					stringsFinder.getName() + ": " + e.getMessage(), e);
		}
	}
}
