package tasksserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Tasks v1 server (not reachable here): a local HTTP server on 127.0.0.1
 * answering the calls the app makes (task lists: list, insert; tasks: list, insert, update (PUT),
 * delete; lists are sent in pages, as the real server does), keeping task lists and tasks in memory
 * per account. The bearer token names the account (see the GoogleAuthUtil stand-in); every account
 * starts with the default list "My Tasks".
 * Point the app at it with the system property tasks.root.url set to {@link #getRootUrl()}.
 * Start by hand: java -cp <classes>:<gson.jar> tasksserver.TasksServer [port]
 */
public class TasksServer {

	private static final String PATH = "/tasks/v1/";

	private final HttpServer server;
	/** account (token) -> list id -> list, each list holding its tasks under "tasks" (never sent) */
	private final Map<String, Map<String, JsonObject>> accounts = new HashMap<String, Map<String, JsonObject>>();
	private long lastId = 0;

	/** Starts the server on the port, 0 for any free one. */
	public TasksServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/** The root URL for the Tasks client, e.g. http://127.0.0.1:8080/ */
	public String getRootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		TasksServer tasksServer = new TasksServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Google Tasks stand-in at " + tasksServer.getRootUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
		String query = exchange.getRequestURI().getQuery();
		int status = 200;
		JsonObject answer;
		synchronized (this) {
			if (auth == null || !auth.startsWith("Bearer ")) {
				status = 401;
				answer = error(401, "Login Required");
			} else {
				Map<String, JsonObject> lists = lists(auth.substring(7));
				JsonObject list = path.length >= 3 && path[0].equals("lists") ? lists.get(path[1]) : null;
				JsonObject tasks = list == null ? null : list.getAsJsonObject("tasks");
				if (path.length == 3 && path[0].equals("users") && method.equals("GET")) {
					answer = collection("tasks#taskLists", lists.values(), query, 1000);
				} else if (path.length == 3 && path[0].equals("users") && method.equals("POST")) {
					answer = newList(lists, body(exchange).get("title").getAsString());
				} else if (tasks == null || path.length < 3 || !path[2].equals("tasks")) {
					status = 404;
					answer = error(404, "Not Found");
				} else if (path.length == 3 && method.equals("GET")) {
					answer = collection("tasks#tasks", tasks.asMap().values(), query, 20);
				} else if (path.length == 3 && method.equals("POST")) {
					answer = body(exchange);
					// A new task goes to the top level; a parent is chosen by a query parameter only.
					answer.remove("parent");
					answer.addProperty("id", "t" + ++lastId);
					answer.addProperty("position", String.format("%020d", lastId));
					answer.addProperty("selfLink", getRootUrl() + "tasks/v1/lists/" + path[1] + "/tasks/t" + lastId);
					store(tasks, answer);
				} else if (path.length == 4 && tasks.has(path[3]) && method.equals("PUT")) {
					JsonObject old = tasks.getAsJsonObject(path[3]);
					answer = body(exchange);
					// The server's own fields; parent and position change only by a move.
					for (String kept : new String[] { "id", "parent", "position", "selfLink" })
						if (old.has(kept))
							answer.add(kept, old.get(kept));
						else
							answer.remove(kept);
					store(tasks, answer);
				} else if (path.length == 4 && tasks.has(path[3]) && method.equals("DELETE")) {
					tasks.remove(path[3]);
					status = 204;
					answer = null;
				} else {
					status = 404;
					answer = error(404, "Not Found");
				}
			}
		}
		byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The lists of an account, made with the default list on first use. */
	private Map<String, JsonObject> lists(String account) {
		Map<String, JsonObject> lists = accounts.get(account);
		if (lists == null) {
			lists = new LinkedHashMap<String, JsonObject>();
			accounts.put(account, lists);
			newList(lists, "My Tasks");
		}
		return lists;
	}

	private JsonObject newList(Map<String, JsonObject> lists, String title) {
		String id = "l" + ++lastId;
		JsonObject list = new JsonObject();
		list.addProperty("kind", "tasks#taskList");
		list.addProperty("id", id);
		list.addProperty("etag", "\"" + lastId + "\"");
		list.addProperty("title", title);
		list.addProperty("updated", now());
		list.addProperty("selfLink", getRootUrl() + "tasks/v1/users/@me/lists/" + id);
		list.add("tasks", new JsonObject());
		lists.put(id, list);
		JsonObject sent = list.deepCopy();
		sent.remove("tasks");
		return sent;
	}

	/** Sets the server's fields of a new or changed task and stores it. */
	private void store(JsonObject tasks, JsonObject task) {
		task.addProperty("kind", "tasks#task");
		task.addProperty("etag", "\"" + ++lastId + "\"");
		task.addProperty("updated", now());
		if (!task.has("status"))
			task.addProperty("status", "needsAction");
		// A completed task carries its completion time, an open one none.
		if (task.get("status").getAsString().equals("completed")) {
			if (!task.has("completed") || task.get("completed").isJsonNull())
				task.addProperty("completed", now());
		} else {
			task.remove("completed");
		}
		tasks.add(task.get("id").getAsString(), task);
	}

	/**
	 * A list answer, one page of maxResults items (by default as many as the real server sends) from
	 * pageToken on, with nextPageToken when more follow; items is left out when there are none, as
	 * the real server does.
	 */
	private JsonObject collection(String kind, Iterable<? extends JsonElement> items, String query, int pageSize) {
		JsonObject answer = new JsonObject();
		answer.addProperty("kind", kind);
		answer.addProperty("etag", "\"" + lastId + "\"");
		int from = param(query, "pageToken", 0), size = param(query, "maxResults", pageSize), index = 0;
		JsonArray array = new JsonArray();
		for (JsonElement item : items) {
			if (index++ < from || array.size() == size)
				continue;
			JsonObject sent = item.getAsJsonObject().deepCopy();
			sent.remove("tasks");
			array.add(sent);
		}
		if (array.size() > 0)
			answer.add("items", array);
		if (index > from + size)
			answer.addProperty("nextPageToken", String.valueOf(from + size));
		return answer;
	}

	/** A whole-number query parameter, or absent when it is not given. */
	private static int param(String query, String name, int absent) {
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith(name + "="))
				return Integer.parseInt(pair.substring(name.length() + 1));
		return absent;
	}

	private static JsonObject error(int code, String message) {
		JsonObject inner = new JsonObject();
		inner.addProperty("code", code);
		inner.addProperty("message", message);
		JsonObject answer = new JsonObject();
		answer.add("error", inner);
		return answer;
	}

	/** The request's JSON body; the client sends it gzipped. */
	private static JsonObject body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static String now() {
		return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
	}
}
