/*
 * Data controller for dialogue testing that supplies variable values from a fixed map instead of
 * from storage.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolDataController;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;

public class WoolTestDataController extends ACWoolDataController {
	/**
	 * Values returned by readExternalVariables, keyed by variable name.
	 */
	private Map<String,Object> initVars;

	public WoolTestDataController(String projectCode, String userId,
								  DatabaseConnection dbConn, Map<String,Object> initVars) {
		super(projectCode, userId, dbConn);
		this.initVars = initVars;
	}

	@Override
	public Map<String, Object> readExternalVariables(KnowledgeBase kb,
													 Collection<String> names, boolean initialLoad) throws DatabaseException, IOException {
		// Keeps the order of the requested names. For example, names [a, b] with initVars {a=1}
		// give {a=1} on the initial load and {} on every later load.
		Map<String,Object> values = new LinkedHashMap<>();
		for (String name : names) {
			if (initialLoad && initVars.containsKey(name)) {
				values.put(name, initVars.get(name));
			}
		}
		return values;
	}
}
