/*
 * Replacement for the app's server (the counterpart of R2D2Client, and the SmartWork/Bionic project
 * services), which can't be had here. A small working server on this machine, kept in memory: users
 * with hashed passwords and tokens, projects and membership, access rules, records per project, table
 * and user, database sync, push registrations, sensor links (the outside sensor services are not
 * called: an OAuth code or GOAL login is only recorded), mobile logs and the SmartWork intervention and exercise
 * media requests. Paths and JSON follow the contract written at the top of R2D2Client.
 *
 * Run: java ... stubs.server.R2D2StubServer PORT   (or new R2D2StubServer(0).start() in a test)
 */
package stubs.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import nl.zalleren.r2d2.client.model.AccessMode;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.project.ProjectRepository;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseCriteriaMatcher;
import nl.zalleren.r2d2.dao.DatabaseObjectMapComparator;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Serves an HTTP API on the loopback address: handle splits the path after /v6.0.3/, sends an
 * empty or /r2d2 prefix to handleCore and any other prefix, whose last segment is the project
 * code, to handleProjectService, both synchronized over the shared maps. Apart from auth and
 * exercise-media reads, a request needs an X-Auth-Token issued at login or signup, and subject
 * admits another user's data only through that user's access rule in the project. Table writes and
 * deletes are reported to SyncStore through recordServerAction. Null results give 204, byte arrays
 * octet-stream, other results JSON, failures a JSON error; start must precede getPort and stop.
 */
public class R2D2StubServer {
	private static final String VERSION_PATH = "/v6.0.3";
	private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

	private final ObjectMapper mapper = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	private final int requestedPort;
	private HttpServer server;

	// all state below is guarded by "this"
	private final Map<String,Account> accounts = new LinkedHashMap<>(); // by userid
	private final Map<String,String> tokens = new HashMap<>(); // token -> userid
	private final List<ObjectNode> resetRequests = new ArrayList<>();
	private final Map<String,Set<String>> memberships = new HashMap<>(); // userid -> projects
	// project + subject -> grantee userid -> restrictions (JSON array or null)
	private final Map<String,Map<String,JsonNode>> accessRules = new HashMap<>();
	// project + type + user + table -> record id -> record
	private final Map<String,Map<String,ObjectNode>> records = new HashMap<>();
	private final Map<String,ObjectNode> links = new HashMap<>(); // sensor + project + user -> link
	private final Map<String,String> goalLogins = new HashMap<>(); // GOAL login token -> userid
	private final Map<String,ByteArrayOutputStream> mobileLogs = new HashMap<>();
	private final Map<String,ObjectNode> interventions = new HashMap<>(); // project + user -> current
	private final Map<String,Map<String,String>> interventionDevices = new HashMap<>();
	private final Map<String,byte[]> exerciseMedia = new HashMap<>();
	private final SyncStore sync = new SyncStore(mapper);

	private static class Account {
		String userid;
		String email;
		byte[] salt;
		byte[] passwordHash;
		String status = "ACTIVE";
		ObjectNode profile;
	}

	/** An error answer: status code, HttpError code and message. */
	static class HttpFailure extends Exception {
		final int status;
		final String code;

		HttpFailure(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	public R2D2StubServer(int port) {
		this.requestedPort = port;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		R2D2StubServer server = new R2D2StubServer(port);
		server.start();
		System.out.println("R2D2 server replacement listening on http://localhost:" +
				server.getPort() + "/r2d2 (project services: /r2d2project)");
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				requestedPort), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "r2d2-stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Sets an account's status (ACTIVE, INACTIVE or BLOCKED), as the server's administrator would. */
	public synchronized void setAccountStatus(String email, String status) {
		findByEmail(email).status = status;
	}

	/** Password-reset requests received so far ({email, language}). */
	public synchronized List<ObjectNode> getResetRequests() {
		return new ArrayList<>(resetRequests);
	}

	/** The bytes of a mobile log file (a day's .zip or .log) as uploaded so far, or null. */
	public synchronized byte[] getMobileLog(String app, String device, String date, boolean zip) {
		ByteArrayOutputStream out = mobileLogs.get(app + "/" + device + "/" + date + "/" + zip);
		return out == null ? null : out.toByteArray();
	}

	/** Stores exercise media (kind "video" or "thumbnail") that the project service hands out. */
	public synchronized void putExerciseMedia(String project, String kind, String id, byte[] data) {
		exerciseMedia.put(project + "/" + kind + "/" + id, data);
	}

	/** Push messages ("push to sync") the server would send through FCM, oldest first; taken once. */
	public List<Map<String,String>> takePushMessages() {
		return sync.takePushMessages();
	}

	// ----- request handling

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			int v = path.indexOf(VERSION_PATH + "/");
			if (v < 0)
				throw new HttpFailure(404, "NOT_FOUND", "Unknown path: " + path);
			String prefix = path.substring(0, v);
			List<String> segs = new ArrayList<>();
			for (String s : path.substring(v + VERSION_PATH.length() + 1).split("/")) {
				segs.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
			}
			Map<String,String> query = parseQuery(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			Object result;
			if (prefix.endsWith("/r2d2") || prefix.isEmpty()) {
				result = handleCore(ex.getRequestMethod(), segs, query, body,
						ex.getRequestHeaders().getFirst("X-Auth-Token"));
			} else {
				String project = prefix.substring(prefix.lastIndexOf('/') + 1);
				result = handleProjectService(ex.getRequestMethod(), project, segs, query, body,
						ex.getRequestHeaders().getFirst("X-Auth-Token"));
			}
			if (result instanceof byte[]) {
				send(ex, 200, "application/octet-stream", (byte[]) result);
			} else if (result == null) {
				ex.sendResponseHeaders(204, -1);
			} else {
				send(ex, 200, "application/json", mapper.writeValueAsBytes(result));
			}
		} catch (HttpFailure f) {
			ObjectNode error = JSON.objectNode();
			error.put("code", f.code);
			error.put("message", f.getMessage());
			error.putArray("fieldErrors");
			send(ex, f.status, "application/json", mapper.writeValueAsBytes(error));
		} catch (IOException | RuntimeException e) {
			ObjectNode error = JSON.objectNode();
			error.put("code", "INTERNAL_ERROR");
			error.put("message", String.valueOf(e));
			error.putArray("fieldErrors");
			send(ex, 500, "application/json", mapper.writeValueAsBytes(error));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data)
			throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		}
	}

	private static Map<String,String> parseQuery(String raw) {
		Map<String,String> result = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty())
			return result;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			result.put(key, value);
		}
		return result;
	}

	private JsonNode readBody(byte[] body) throws HttpFailure {
		try {
			return body.length == 0 ? NullNode.getInstance() : mapper.readTree(body);
		} catch (IOException e) {
			throw new HttpFailure(400, "INVALID_INPUT", "Invalid JSON content: " + e.getMessage());
		}
	}

	private synchronized Object handleCore(String method, List<String> segs, Map<String,String> q,
			byte[] rawBody, String token) throws HttpFailure, IOException {
		String route = method + " " + String.join("/", segs);
		if (segs.get(0).equals("auth"))
			return handleAuth(route, readBody(rawBody));
		String authUser = authenticate(token);
		JsonNode body = segs.get(0).equals("log") ? null : readBody(rawBody);
		switch (segs.get(0)) {
		case "user":
			return handleUser(method, q, body, authUser);
		case "project":
			if (segs.size() == 2 && segs.get(1).equals("list"))
				return projectList(authUser);
			return handleProject(method, segs, q, body, authUser, token);
		case "sensor":
			// sensor/bionic/link: not tied to a project
			return handleSensor(method, "", segs.get(1), segs.subList(2, segs.size()),
					subject(q.get("user"), authUser, ""), q, body);
		case "log":
			return writeMobileLog(segs.get(2), q, rawBody);
		default:
			throw new HttpFailure(404, "NOT_FOUND", "Unknown path: " + route);
		}
	}

	private String authenticate(String token) throws HttpFailure {
		String userid = token == null ? null : tokens.get(token);
		if (userid == null)
			throw new HttpFailure(401, "AUTH_TOKEN_INVALID", "Authentication token invalid");
		if (accounts.get(userid).status.equals("BLOCKED"))
			throw new HttpFailure(401, "ACCOUNT_BLOCKED", "Account blocked");
		return userid;
	}

	/**
	 * Returns the user whose data a request concerns: the authenticated user, or another user who
	 * granted the authenticated user access in the project.
	 */
	private String subject(String user, String authUser, String project) throws HttpFailure {
		if (user == null || user.isEmpty() || user.equals(authUser))
			return authUser;
		if (!accounts.containsKey(user))
			throw new HttpFailure(404, "USER_NOT_FOUND", "User not found: " + user);
		Map<String,JsonNode> rules = accessRules.get(project + "/" + user);
		if (rules == null || !rules.containsKey(authUser))
			throw new HttpFailure(403, "FORBIDDEN", "No access to data of user " + user);
		return user;
	}

	// ----- auth and users

	private Object handleAuth(String route, JsonNode body) throws HttpFailure {
		switch (route) {
		case "POST auth/login": {
			Account account = checkLogin(findByEmail(text(body, "email")), text(body, "password"));
			return tokenResult(account, false);
		}
		case "POST auth/login/username": {
			String name = text(body, "username");
			Account account = accounts.get(name);
			if (account == null)
				account = findByEmail(name);
			return tokenResult(checkLogin(account, text(body, "password")), true);
		}
		case "POST auth/signup": {
			String email = text(body, "email");
			String password = text(body, "password");
			if (email == null || !email.contains("@") || password == null || password.isEmpty())
				throw new HttpFailure(400, "INVALID_INPUT", "Email and password required");
			if (findByEmail(email) != null)
				throw new HttpFailure(403, "USER_ALREADY_EXISTS", "User already exists: " + email);
			Account account = new Account();
			account.email = email;
			account.userid = email; // the user ID of an account is its email address
			account.salt = new byte[16];
			random.nextBytes(account.salt);
			account.passwordHash = hash(password, account.salt);
			account.profile = JSON.objectNode();
			account.profile.put("userid", account.userid);
			account.profile.put("email", email);
			accounts.put(account.userid, account);
			String project = text(body, "project");
			if (project != null)
				memberships.computeIfAbsent(account.userid, k -> new LinkedHashSet<>()).add(project);
			return tokenResult(account, false);
		}
		case "POST auth/request-reset-password": {
			if (findByEmail(text(body, "email")) == null)
				throw new HttpFailure(404, "USER_NOT_FOUND", "User not found");
			resetRequests.add((ObjectNode) body);
			return null;
		}
		default:
			throw new HttpFailure(404, "NOT_FOUND", "Unknown path: " + route);
		}
	}

	private Account checkLogin(Account account, String password) throws HttpFailure {
		if (account == null || password == null ||
				!Arrays.equals(account.passwordHash, hash(password, account.salt)))
			throw new HttpFailure(401, "INVALID_CREDENTIALS", "Invalid credentials");
		if (account.status.equals("INACTIVE"))
			throw new HttpFailure(401, "ACCOUNT_INACTIVE", "Account inactive");
		if (account.status.equals("BLOCKED"))
			throw new HttpFailure(401, "ACCOUNT_BLOCKED", "Account blocked");
		return account;
	}

	private ObjectNode tokenResult(Account account, boolean withEmail) {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		String token = HexFormat.of().formatHex(bytes);
		tokens.put(token, account.userid);
		ObjectNode result = JSON.objectNode();
		result.put("user", account.userid);
		if (withEmail)
			result.put("email", account.email);
		result.put("token", token);
		return result;
	}

	private Account findByEmail(String email) {
		if (email == null)
			return null;
		for (Account account : accounts.values()) {
			if (account.email.equalsIgnoreCase(email))
				return account;
		}
		return null;
	}

	private static byte[] hash(String password, byte[] salt) {
		try {
			KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
					.getEncoded();
		} catch (Exception e) {
			throw new RuntimeException("Can't hash password: " + e.getMessage(), e);
		}
	}

	private Object handleUser(String method, Map<String,String> q, JsonNode body, String authUser)
			throws HttpFailure {
		Account account;
		if (q.containsKey("email")) {
			account = findByEmail(q.get("email"));
			if (account == null)
				throw new HttpFailure(404, "USER_NOT_FOUND", "User not found");
		} else {
			account = accounts.get(subject(q.get("user"), authUser, ""));
		}
		if (method.equals("PUT")) {
			if (!account.userid.equals(authUser))
				throw new HttpFailure(403, "FORBIDDEN", "Can't update another user");
			Iterator<Map.Entry<String,JsonNode>> it = body.fields();
			while (it.hasNext()) {
				Map.Entry<String,JsonNode> field = it.next();
				if (!field.getKey().equals("userid") && !field.getKey().equals("email"))
					account.profile.set(field.getKey(), field.getValue());
			}
		}
		return account.profile;
	}

	// ----- projects and access rules

	private ArrayNode projectList(String authUser) {
		ArrayNode result = JSON.arrayNode();
		for (String code : memberships.getOrDefault(authUser, Collections.emptySet())) {
			ObjectNode project = result.addObject();
			project.put("code", code);
			project.put("syncUser", authUser);
			project.putNull("syncGroup");
		}
		return result;
	}

	private Object handleProject(String method, List<String> segs, Map<String,String> q,
			JsonNode body, String authUser, String token) throws HttpFailure {
		String project = segs.get(1);
		String area = segs.size() > 2 ? segs.get(2) : "";
		List<String> rest = segs.subList(Math.min(3, segs.size()), segs.size());
		switch (area) {
		case "user":
			String user = q.getOrDefault("user", authUser);
			if (!accounts.containsKey(user))
				throw new HttpFailure(404, "USER_NOT_FOUND", "User not found: " + user);
			memberships.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(project);
			return null;
		case "access":
			return handleAccess(method, project, rest, q, body, authUser);
		case "table":
			return handleTable(method, project, rest, q, body,
					subject(q.get("user"), authUser, project), authUser);
		case "sync":
			return sync.handle(rest.get(0), project, q.getOrDefault("type", "samples"),
					subject(q.get("user"), authUser, project), body, this, token);
		case "sensor":
			return handleSensor(method, project, rest.get(0), rest.subList(1, rest.size()),
					subject(q.get("user"), authUser, project), q, body);
		default:
			throw new HttpFailure(404, "NOT_FOUND", "Unknown project path: " + segs);
		}
	}

	private Object handleAccess(String method, String project, List<String> rest,
			Map<String,String> q, JsonNode body, String authUser) throws HttpFailure {
		String subject = q.getOrDefault("subject", authUser);
		if (!subject.equals(authUser))
			throw new HttpFailure(403, "FORBIDDEN", "Only the subject manages access to its data");
		Map<String,JsonNode> rules = accessRules.computeIfAbsent(project + "/" + subject,
				k -> new LinkedHashMap<>());
		if (rest.size() == 2 && rest.get(1).equals("list")) {
			ArrayNode result = JSON.arrayNode();
			for (Map.Entry<String,JsonNode> rule : rules.entrySet()) {
				Account grantee = accounts.get(rule.getKey());
				ObjectNode item = result.addObject();
				ObjectNode granteeNode = item.putObject("grantee");
				granteeNode.put("userid", grantee.userid);
				granteeNode.put("email", grantee.email);
				granteeNode.set("firstName", grantee.profile.get("firstName"));
				granteeNode.set("lastName", grantee.profile.get("lastName"));
				item.set("accessRestriction", rule.getValue());
			}
			return result;
		}
		if (method.equals("PUT")) {
			Account grantee = findByEmail(q.get("grantee"));
			if (grantee == null)
				throw new HttpFailure(404, "USER_NOT_FOUND", "User not found: " + q.get("grantee"));
			rules.put(grantee.userid, body == null || body.isNull() ? NullNode.getInstance() : body);
		} else if (method.equals("DELETE")) {
			rules.remove(q.get("grantee"));
		}
		return null;
	}

	// ----- records

	private Map<String,ObjectNode> table(String project, String type, String user, String table) {
		return records.computeIfAbsent(project + "/" + type + "/" + user + "/" + table,
				k -> new LinkedHashMap<>());
	}

	/** Applies a record change from a sync action: data null means delete. */
	synchronized void applyRecord(String project, String type, String user, String table,
			String id, ObjectNode data, boolean merge) {
		Map<String,ObjectNode> rows = table(project, type, user, table);
		if (data == null) {
			rows.remove(id);
			return;
		}
		ObjectNode row = merge && rows.containsKey(id) ? rows.get(id) : JSON.objectNode();
		row.setAll(data);
		row.put("id", id);
		row.put("user", user);
		rows.put(id, row);
	}

	private Object handleTable(String method, String project, List<String> rest,
			Map<String,String> q, JsonNode body, String user, String authUser)
			throws HttpFailure {
		String type = q.getOrDefault("type", "samples");
		String name = rest.get(0);
		Map<String,ObjectNode> rows = table(project, type, user, name);
		String sub = rest.size() > 1 ? rest.get(1) : "";
		String route = method + " " + (sub.equals("filter") ? "filter/" + rest.get(2) : sub);
		boolean write = !method.equals("GET") && !route.equals("POST filter/get");
		List<JsonNode> granted = grantedRestrictions(project, user, authUser, name, write);
		if (granted != null && !write) {
			// a grantee reads only the records in the date ranges of its restrictions
			Map<String,ObjectNode> visible = new LinkedHashMap<>();
			for (Map.Entry<String,ObjectNode> row : rows.entrySet()) {
				if (inDateRanges(row.getValue(), granted))
					visible.put(row.getKey(), row.getValue());
			}
			rows = visible;
		}
		switch (route) {
		case "GET ":
			return toArray(inRange(sorted(rows.values()), q));
		case "POST ": {
			ObjectNode result = JSON.objectNode();
			result.put("id", insert(project, type, user, name, (ObjectNode) body));
			return result;
		}
		case "POST batch": {
			ArrayNode ids = JSON.arrayNode();
			for (JsonNode record : body) {
				ids.add(insert(project, type, user, name, (ObjectNode) record));
			}
			return ids;
		}
		case "DELETE ":
			for (String id : new ArrayList<>(rows.keySet())) {
				sync.recordServerAction(project, type, user, name, id, null);
			}
			rows.clear();
			return null;
		case "GET first":
		case "GET last": {
			List<ObjectNode> list = inRange(sorted(rows.values()), q);
			if (list.isEmpty())
				return NullNode.getInstance();
			return sub.equals("first") ? list.get(0) : list.get(list.size() - 1);
		}
		case "POST filter/get": {
			List<ObjectNode> list = new ArrayList<>();
			DatabaseCriteria criteria = criteria(body);
			for (ObjectNode row : rows.values()) {
				if (DatabaseCriteriaMatcher.matches(asMap(row), criteria))
					list.add(row);
			}
			DatabaseSort[] sort = body.hasNonNull("sort") ?
					mapper.convertValue(body.get("sort"), DatabaseSort[].class) :
					new DatabaseSort[] { new DatabaseSort("utcTime", true) };
			DatabaseObjectMapComparator comparator = new DatabaseObjectMapComparator(sort);
			list.sort((r1, r2) -> comparator.compare(asMap(r1), asMap(r2)));
			int limit = body.path("limit").asInt(0);
			return toArray(limit > 0 && list.size() > limit ? list.subList(0, limit) : list);
		}
		case "POST filter/delete":
			DatabaseCriteria deleteCriteria = criteria(body);
			for (ObjectNode row : new ArrayList<>(rows.values())) {
				if (DatabaseCriteriaMatcher.matches(asMap(row), deleteCriteria)) {
					String id = row.get("id").asText();
					rows.remove(id);
					sync.recordServerAction(project, type, user, name, id, null);
				}
			}
			return null;
		default:
			if (method.equals("GET")) {
				ObjectNode row = rows.get(sub);
				if (row == null)
					throw new HttpFailure(404, "NOT_FOUND", "Record not found: " + sub);
				return row;
			}
			if (method.equals("PUT")) {
				if (!rows.containsKey(sub))
					throw new HttpFailure(404, "NOT_FOUND", "Record not found: " + sub);
				applyRecord(project, type, user, name, sub, (ObjectNode) body, false);
				sync.recordServerAction(project, type, user, name, sub, rows.get(sub));
				return null;
			}
			throw new HttpFailure(404, "NOT_FOUND", "Unknown table path: " + rest);
		}
	}

	/**
	 * Returns the restrictions under which the authenticated user may read or write a table of
	 * the subject: null for full access (the subject itself, or a rule without restrictions).
	 * Otherwise the restrictions whose module (BaseProject.getModuleTables) holds the table and
	 * whose access mode allows the request; none of them means no access.
	 */
	private List<JsonNode> grantedRestrictions(String project, String subject, String authUser,
			String table, boolean write) throws HttpFailure {
		if (subject.equals(authUser))
			return null;
		JsonNode rule = accessRules.get(project + "/" + subject).get(authUser);
		if (rule == null || rule.isNull())
			return null;
		BaseProject baseProject = ProjectRepository.findProjectByCode(project);
		Map<String,List<DatabaseTableDef<?>>> modules = baseProject == null ?
				Collections.emptyMap() : baseProject.getModuleTables();
		List<JsonNode> result = new ArrayList<>();
		for (JsonNode restriction : rule) {
			AccessMode mode = AccessMode.fromStringValue(restriction.path("accessMode").asText("r"));
			if (!mode.matchesRequest(write ? AccessMode.W : AccessMode.R))
				continue;
			for (DatabaseTableDef<?> def : modules.getOrDefault(
					restriction.path("module").asText(), Collections.emptyList())) {
				if (def.getName().equals(table))
					result.add(restriction);
			}
		}
		if (result.isEmpty())
			throw new HttpFailure(403, "FORBIDDEN", "No " + (write ? "write" : "read") +
					" access to " + table + " of user " + subject);
		return result;
	}

	/** Whether the local date of a record lies in [start, end) of one of the restrictions. */
	private static boolean inDateRanges(ObjectNode row, List<JsonNode> restrictions) {
		String local = row.path("localTime").asText("");
		String date = local.length() >= 10 ? local.substring(0, 10) : local;
		for (JsonNode r : restrictions) {
			if ((!r.hasNonNull("start") || date.compareTo(r.get("start").asText()) >= 0) &&
					(!r.hasNonNull("end") || date.compareTo(r.get("end").asText()) < 0))
				return true;
		}
		return false;
	}

	/** The criteria of a filter request, read with the same DAO classes the app uses. */
	private DatabaseCriteria criteria(JsonNode body) throws HttpFailure {
		try {
			return body.hasNonNull("criteria") ?
					mapper.treeToValue(body.get("criteria"), DatabaseCriteria.class) : null;
		} catch (IOException e) {
			throw new HttpFailure(400, "INVALID_INPUT", "Invalid criteria: " + e.getMessage());
		}
	}

	private Map<String,Object> asMap(ObjectNode row) {
		return mapper.convertValue(row, new TypeReference<Map<String,Object>>() {});
	}

	private String insert(String project, String type, String user, String table, ObjectNode record) {
		String id = record.hasNonNull("id") ? record.get("id").asText() : newId();
		record.remove("id");
		applyRecord(project, type, user, table, id, record, false);
		sync.recordServerAction(project, type, user, table, id, table(project, type, user, table).get(id));
		return id;
	}

	String newId() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	private static ArrayNode toArray(List<ObjectNode> list) {
		ArrayNode result = JSON.arrayNode();
		result.addAll(list);
		return result;
	}

	/** Records in time order: utcTime ascending, localTime for records without utcTime. */
	private static List<ObjectNode> sorted(Iterable<ObjectNode> rows) {
		List<ObjectNode> list = new ArrayList<>();
		rows.forEach(list::add);
		list.sort(Comparator.comparing(R2D2StubServer::timeKey));
		return list;
	}

	private static String timeKey(ObjectNode row) {
		if (row.hasNonNull("utcTime"))
			return String.format("%020d", row.get("utcTime").asLong());
		return row.path("localTime").asText("");
	}

	/**
	 * Keeps the records in [start, end): a date or local time compares with localTime, a time with
	 * an offset compares with utcTime.
	 */
	private static List<ObjectNode> inRange(List<ObjectNode> list, Map<String,String> q) {
		String start = q.get("start");
		String end = q.get("end");
		List<ObjectNode> result = new ArrayList<>();
		for (ObjectNode row : list) {
			if ((start == null || compareTime(row, start) >= 0) &&
					(end == null || compareTime(row, end) < 0))
				result.add(row);
		}
		return result;
	}

	private static int compareTime(ObjectNode row, String bound) {
		if (bound.length() > 23 || bound.endsWith("Z")) {
			long ms = OffsetDateTime.parse(bound).toInstant().toEpochMilli();
			return Long.compare(row.path("utcTime").asLong(), ms);
		}
		String local = bound.length() == 10 ? bound + "T00:00:00.000" : bound;
		return row.path("localTime").asText("").compareTo(local);
	}

	// ----- sensors

	private Object handleSensor(String method, String project, String sensor, List<String> rest,
			String user, Map<String,String> q, JsonNode body) throws HttpFailure {
		String key = sensor + "/" + project + "/" + user;
		ObjectNode link = links.get(key);
		String route = method + " " + String.join("/", rest);
		switch (route) {
		case "POST link":
			// an OAuth link needs the authorisation code (a GOAL link its login token, below)
			if (!sensor.equals("goal-project") && (text(body, "authCode") == null ||
					text(body, "authCode").isEmpty()))
				throw new HttpFailure(400, "INVALID_INPUT", "No authorisation code");
			link = JSON.objectNode();
			link.put("linkId", newId());
			link.put("authCode", text(body, "authCode"));
			if (sensor.equals("bionic")) {
				link.put("codeVerifier", text(body, "codeVerifier"));
				link.put("accessToken", newId());
			} else if (sensor.equals("goal-project")) {
				// completes the login started with POST login; the GOAL account is the user's own
				if (!user.equals(goalLogins.remove(text(body, "loginToken"))))
					throw new HttpFailure(400, "INVALID_INPUT", "Unknown GOAL login token");
				Account account = accounts.get(user);
				link.put("goalUserId", newId());
				link.put("email", account.email);
				link.set("firstname", account.profile.get("firstName"));
				link.set("lastname", account.profile.get("lastName"));
			} else {
				link.put("dataSynced", false);
				link.putArray("readScopes").add("activity").add("heartrate").add("sleep").add("weight");
				link.putArray("failedScopes");
			}
			links.put(key, link);
			return publicLink(link);
		case "GET link":
			if (link == null) {
				if (sensor.equals("fitbit"))
					throw new HttpFailure(404, "NOT_FOUND", "No Fitbit link");
				return NullNode.getInstance();
			}
			if (sensor.equals("bionic") && Boolean.parseBoolean(q.get("refresh")))
				link.put("accessToken", newId());
			return publicLink(link);
		case "DELETE link":
			links.remove(key);
			return null;
		case "POST login": {
			if (!sensor.equals("goal-project"))
				throw new HttpFailure(404, "NOT_FOUND", "Unknown sensor path: " + route);
			// no GOAL platform here: the login page is the return URL itself, so the login
			// completes as soon as the app opens it
			String loginToken = newId();
			goalLogins.put(loginToken, user);
			ObjectNode result = JSON.objectNode();
			result.put("LoginToken", loginToken);
			result.put("LoginUrl", text(body, "returnUrl"));
			result.put("ReturnUrl", text(body, "returnUrl"));
			return result;
		}
		case "GET wait-data-sync":
			if (link == null)
				return "NO_LINK";
			// the outside service is not called: the data of a recorded link count as synced
			link.put("dataSynced", true);
			return "COMPLETE";
		default:
			throw new HttpFailure(404, "NOT_FOUND", "Unknown sensor path: " + route);
		}
	}

	private static ObjectNode publicLink(ObjectNode link) {
		ObjectNode result = link.deepCopy();
		result.remove("authCode");
		result.remove("codeVerifier");
		return result;
	}

	// ----- mobile logs

	private Object writeMobileLog(String app, Map<String,String> q, byte[] data) {
		// a day's .zip and .log are two files
		ByteArrayOutputStream out = mobileLogs.computeIfAbsent(app + "/" + q.get("device") + "/" +
				q.get("date") + "/" + Boolean.parseBoolean(q.get("zip")),
				k -> new ByteArrayOutputStream());
		byte[] current = out.toByteArray();
		int position = Integer.parseInt(q.getOrDefault("position", "0"));
		byte[] merged = Arrays.copyOf(current, Math.max(current.length, position + data.length));
		System.arraycopy(data, 0, merged, position, data.length);
		out.reset();
		out.writeBytes(merged);
		return null;
	}

	// ----- project services (SmartWork interventions, exercise media)

	private synchronized Object handleProjectService(String method, String project,
			List<String> segs, Map<String,String> q, byte[] body, String token) throws HttpFailure {
		String route = method + " " + String.join("/", segs);
		if (segs.get(0).equals("exercises"))
			return handleExerciseMedia(route, project, segs, q.get("id"), body, token);
		String user = authenticate(token);
		String key = project + "/" + user;
		switch (route) {
		case "GET interventions/current": {
			ObjectNode result = JSON.objectNode();
			result.set("value", interventions.getOrDefault(key, null));
			return result;
		}
		case "PUT interventions/current":
			// the project's coach sets the user's current intervention (body: the intervention)
			interventions.put(key, (ObjectNode) readBody(body));
			return null;
		case "POST interventions/close":
			interventions.remove(key);
			return null;
		case "POST interventions/register":
			interventionDevices.computeIfAbsent(key, k -> new LinkedHashMap<>())
					.put(q.get("deviceId"), q.get("fcmToken"));
			return null;
		case "POST interventions/unregister":
			Map<String,String> devices = interventionDevices.get(key);
			if (devices != null)
				devices.remove(q.get("deviceId"));
			return null;
		default:
			throw new HttpFailure(404, "NOT_FOUND", "Unknown project service path: " + route);
		}
	}

	/**
	 * Exercise media: handed to any caller (the app reads it without a token); the project's
	 * content maintainers put an exercise's video or thumbnail (body: the bytes).
	 */
	private Object handleExerciseMedia(String route, String project, List<String> segs,
			String id, byte[] body, String token) throws HttpFailure {
		switch (route) {
		case "GET exercises/video":
		case "GET exercises/thumbnail":
			byte[] media = exerciseMedia.get(project + "/" + segs.get(1) + "/" + id);
			if (media == null)
				throw new HttpFailure(404, "NOT_FOUND", "No " + segs.get(1) + " for exercise " + id);
			return media;
		case "PUT exercises/video":
		case "PUT exercises/thumbnail":
			authenticate(token);
			putExerciseMedia(project, segs.get(1), id, body);
			return null;
		default:
			throw new HttpFailure(404, "NOT_FOUND", "Unknown project service path: " + route);
		}
	}

	private static String text(JsonNode node, String field) {
		if (node == null || !node.hasNonNull(field))
			return null;
		return node.get(field).asText();
	}
}
