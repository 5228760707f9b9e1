/*
 * Part of the replacement for the app's server (see R2D2StubServer): database sync. Keeps the log of
 * database actions per project, database type and user. Each stored action gets a server time that
 * only grows, which is the read position of the clients; so two devices of one user converge on the
 * same records. A device (known by its log-in token) does not read back the actions it wrote itself. Writes send "push to sync" messages to the other registered devices.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SyncStore {
	private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
	private static final String WRITER = "_writer"; // kept on the server only

	private final ObjectMapper mapper;
	private final Map<String,List<ObjectNode>> logs = new HashMap<>(); // project/type/user
	// project/type/user -> device -> {fcmToken, restriction}
	private final Map<String,Map<String,ObjectNode>> pushDevices = new HashMap<>();
	private final List<Map<String,String>> pushMessages = new ArrayList<>();
	private long lastTime = 0;

	SyncStore(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	synchronized List<Map<String,String>> takePushMessages() {
		List<Map<String,String>> result = new ArrayList<>(pushMessages);
		pushMessages.clear();
		return result;
	}

	Object handle(String op, String project, String type, String user, JsonNode body,
			R2D2StubServer server, String token) throws R2D2StubServer.HttpFailure {
		String key = project + "/" + type + "/" + user;
		switch (op) {
		case "write":
			return write(key, project, type, user, body, server, token);
		case "read":
			return read(key, body, token);
		case "register-push":
			synchronized (this) {
				ObjectNode device = JSON.objectNode();
				device.set("fcmToken", body.get("fcmToken"));
				device.set("restriction", body.get("restriction"));
				pushDevices.computeIfAbsent(key, k -> new LinkedHashMap<>())
						.put(body.path("deviceId").asText(), device);
			}
			return null;
		case "unregister-push":
			synchronized (this) {
				Map<String,ObjectNode> devices = pushDevices.get(key);
				if (devices != null)
					devices.remove(body.path("deviceId").asText());
			}
			return null;
		default:
			throw new R2D2StubServer.HttpFailure(404, "NOT_FOUND", "Unknown sync path: " + op);
		}
	}

	/**
	 * Stores the actions of a client, applies them to the records and answers the write progress:
	 * per table and user the latest client time of the actions received.
	 */
	private Object write(String key, String project, String type, String user, JsonNode body,
			R2D2StubServer server, String token) throws R2D2StubServer.HttpFailure {
		Map<String,ObjectNode> progress = new LinkedHashMap<>();
		for (JsonNode item : body.path("actions")) {
			ObjectNode action = (ObjectNode) item;
			String table = action.path("table").asText();
			String actionUser = action.hasNonNull("user") ? action.get("user").asText() : user;
			ObjectNode p = progress.computeIfAbsent(table + "/" + actionUser, k -> {
				ObjectNode n = JSON.objectNode();
				n.put("table", table);
				n.put("user", actionUser);
				n.put("time", 0L);
				return n;
			});
			p.put("time", Math.max(p.get("time").asLong(), action.path("time").asLong()));
			String id = action.path("recordId").asText();
			String kind = action.path("action").asText();
			ObjectNode data = parseData(action);
			server.applyRecord(project, type, actionUser, table, id,
					kind.equals("DELETE") ? null : data, kind.equals("UPDATE"));
			append(key, table, action, token);
		}
		ObjectNode result = JSON.objectNode();
		result.putArray("progress").addAll(progress.values());
		return result;
	}

	/** Records a change made through the record requests, so that syncing devices receive it. */
	void recordServerAction(String project, String type, String user, String table, String id,
			ObjectNode row) {
		ObjectNode action = JSON.objectNode();
		action.put("table", table);
		action.put("user", user);
		action.put("recordId", id);
		action.put("action", row == null ? "DELETE" : "INSERT");
		if (row != null) {
			ObjectNode data = row.deepCopy();
			data.remove("id");
			action.put("data", data.toString());
		}
		action.put("source", "remote");
		append(project + "/" + type + "/" + user, table, action, null);
	}

	private synchronized void append(String key, String table, ObjectNode action, String writer) {
		ObjectNode stored = action.deepCopy();
		stored.remove("id");
		if (writer != null)
			stored.put(WRITER, writer);
		lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
		stored.put("time", lastTime);
		logs.computeIfAbsent(key, k -> new ArrayList<>()).add(stored);
		Map<String,ObjectNode> devices = pushDevices.get(key);
		if (devices == null)
			return;
		String[] parts = key.split("/");
		for (ObjectNode device : devices.values()) {
			if (!isSelected(table, device.path("restriction")))
				continue;
			Map<String,String> message = new LinkedHashMap<>();
			message.put("project", parts[0]);
			message.put("isObjectDb", Boolean.toString(parts[1].equals("objects")));
			message.put("table", table);
			message.put("user", parts[2]);
			message.put("fcmToken", device.path("fcmToken").asText());
			if (!pushMessages.contains(message))
				pushMessages.add(message);
		}
	}

	/**
	 * Answers the actions after the client's read progress, of the selected tables and within
	 * their time ranges, at most maxCount, with the new progress and the number remaining.
	 */
	private synchronized Object read(String key, JsonNode body, String token) {
		int maxCount = body.path("maxCount").asInt(0);
		Map<String,ObjectNode> progress = new LinkedHashMap<>();
		for (JsonNode item : body.path("progress")) {
			progress.put(item.path("table").asText() + "/" + item.path("user").asText(),
					(ObjectNode) item.deepCopy());
		}
		List<ObjectNode> selected = new ArrayList<>();
		for (ObjectNode action : logs.getOrDefault(key, new ArrayList<>())) {
			String table = action.path("table").asText();
			ObjectNode p = progress.get(table + "/" + action.path("user").asText());
			if (!isSelected(table, body) || (p != null && action.get("time").asLong() <=
					p.path("time").asLong()) || !inTimeRanges(action, body))
				continue;
			selected.add(action);
		}
		ObjectNode result = JSON.objectNode();
		ArrayNode actions = result.putArray("actions");
		int remaining = 0;
		for (ObjectNode action : selected) {
			// the reader's own actions are not sent back; they only move its progress on
			boolean own = action.path(WRITER).asText().equals(token);
			if (maxCount > 0 && actions.size() == maxCount) {
				remaining += own ? 0 : 1;
				continue;
			}
			String table = action.path("table").asText();
			String user = action.path("user").asText();
			ObjectNode p = progress.computeIfAbsent(table + "/" + user, k -> JSON.objectNode()
					.put("table", table).put("user", user));
			p.put("time", action.get("time").asLong());
			if (!own)
				actions.add(action.deepCopy().without(WRITER));
		}
		result.putArray("progress").addAll(progress.values());
		result.put("remaining", remaining);
		return result;
	}

	/** A table takes part if it is not excluded and the include list is empty or names it. */
	private static boolean isSelected(String table, JsonNode restriction) {
		for (JsonNode t : restriction.path("excludeTables")) {
			if (t.asText().equals(table))
				return false;
		}
		JsonNode include = restriction.path("includeTables");
		if (include.size() == 0)
			return true;
		for (JsonNode t : include) {
			if (t.asText().equals(table))
				return true;
		}
		return false;
	}

	/** Actions of a table with time ranges count if their record's utcTime lies in one of them. */
	private boolean inTimeRanges(ObjectNode action, JsonNode body) {
		String table = action.path("table").asText();
		boolean restricted = false;
		ObjectNode data = parseData(action);
		for (JsonNode range : body.path("timeRangeRestrictions")) {
			if (!range.path("table").asText().equals(table))
				continue;
			restricted = true;
			if (data == null || !data.hasNonNull("utcTime"))
				return true;
			long time = data.get("utcTime").asLong();
			if (time >= range.path("startTime").asLong() && time < range.path("endTime").asLong())
				return true;
		}
		return !restricted;
	}

	private ObjectNode parseData(ObjectNode action) {
		JsonNode data = action.get("data");
		if (data == null || data.isNull())
			return null;
		if (data.isObject())
			return (ObjectNode) data;
		try {
			return (ObjectNode) mapper.readTree(data.asText());
		} catch (IOException e) {
			return null;
		}
	}
}
