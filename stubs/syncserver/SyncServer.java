/*
 * A stand-in for the file-sync server the app talks to through rest/RestClient. It speaks the same
 * protocol (POST /sync/rest/api with "@api", GET /sync/rest/download_file, POST
 * /sync/is/upload_datafile_chunk; AuthUsername/AuthType/AuthPassword headers with STD or API_KEY;
 * one-line JSON replies that always carry "errors" and, on success, "apiKey") and keeps accounts,
 * folders, files with their versions and contents, shares and notifications in memory.
 *
 * Run on its own: java syncserver.SyncServer PORT user:password[:email] ...
 * It listens on loopback only; the app reaches it as server "localhost:PORT" without SSL.
 */
package syncserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServer {

	static final String INVALID_ID = "Invalid file id provided.";

	static class User { int id; String login, password, email, name, apiKey; List<Note> notes = new ArrayList<>(); }
	static class Version { int id, number; long created; String hash; }
	static class Node { int id, parent; boolean file; String name, mime; User owner, createdBy, updatedBy; long updated; List<Version> versions = new ArrayList<>(); }
	static class Member { int id; User user; boolean owner, editor, manager, accepted; }
	static class Share { int id; Node folder; Map<User, Member> members = new LinkedHashMap<>(); }
	static class Note { int id; String type, message; long created; boolean seen; JSONObject data; }
	static class Upload { User user; String hash; byte[] data; int filled; }

	/** A failed call: answered with HTTP 200 and this code and message as errors[0]. */
	static class Failure extends Exception {
		final int code;
		Failure(int code, String message) { super(message); this.code = code; }
	}

	final List<User> users = new ArrayList<>();
	final Map<Integer, Node> nodes = new LinkedHashMap<>();
	final Map<Integer, Share> shares = new LinkedHashMap<>();
	final Map<String, byte[]> blobs = new HashMap<>();
	final Map<String, Upload> uploads = new HashMap<>();
	int nextId = 1;
	HttpServer http;

	/** Starts a server on loopback; port 0 picks a free port. Accounts are "user:password[:email]". */
	public static SyncServer start(int port, String... accounts) throws IOException {
		SyncServer s = new SyncServer();
		for (String account : accounts) {
			String[] p = account.split(":", 3);
			User u = new User();
			u.id = s.nextId++;
			u.login = p[0];
			u.password = p[1];
			u.email = p.length > 2 ? p[2] : p[0];
			u.name = u.email.contains("@") ? u.email.substring(0, u.email.indexOf('@')) : u.email;
			s.users.add(u);
		}
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/sync/", s::handle);
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java syncserver.SyncServer PORT user:password[:email] ...");
			System.exit(2);
		}
		String[] accounts = new String[args.length - 1];
		System.arraycopy(args, 1, accounts, 0, accounts.length);
		SyncServer s = start(Integer.parseInt(args[0]), accounts);
		System.out.println("sync server listening on localhost:" + s.getPort());
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		for (String pair : q == null ? new String[0] : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		try {
			if (path.equals("/sync/rest/download_file") && ex.getRequestMethod().equals("GET")) {
				download(ex, query);
			} else if (path.equals("/sync/rest/api") && ex.getRequestMethod().equals("POST")) {
				JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
				String api = req.getString("@api");
				if (api.equals("check_compatibility")) {
					// No login: the client reads no apiKey here, and any error would block every task.
					JSONObject reply = new JSONObject().put("serverVersion", "1.0").put("warnings", new JSONArray());
					JSONArray errors = new JSONArray();
					if (!"Android".equals(req.optString("clientType"))) {
						errors.put(new JSONObject().put("errorCode", -1).put("message", "Unsupported client type."));
					}
					send(ex, 200, reply.put("errors", errors).toString());
				} else {
					answer(ex, api, req, query, body);
				}
			} else if (path.equals("/sync/is/upload_datafile_chunk") && ex.getRequestMethod().equals("POST")) {
				answer(ex, "upload_datafile_chunk", null, query, body);
			} else {
				send(ex, 404, "Not found");
			}
		} catch (Exception e) {
			send(ex, 400, "Bad request: " + e);
		}
	}

	void answer(HttpExchange ex, String api, JSONObject req, Map<String, String> query, byte[] body) throws Exception {
		JSONObject reply = new JSONObject();
		try {
			User user = login(ex.getRequestHeaders());
			call(api, user, req, query, body, reply);
			reply.put("errors", new JSONArray()).put("apiKey", user.apiKey);
		} catch (Failure f) {
			reply = error(f.code, f.getMessage());
		} catch (JSONException | NumberFormatException e) {
			reply = error(-1, "Bad request: " + e.getMessage());
		}
		send(ex, 200, reply.toString());
	}

	static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("errorCode", code).put("message", message)));
	}

	static void send(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, text.getBytes(StandardCharsets.UTF_8), status == 200 ? "application/json" : "text/plain");
	}

	static void send(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** STD checks the password and hands out the account's key; API_KEY must carry that key (-122 makes the client log in again). */
	User login(Headers h) throws Failure {
		String type = h.getFirst("AuthType"), secret = h.getFirst("AuthPassword");
		for (User u : users) {
			if (!u.login.equalsIgnoreCase(h.getFirst("AuthUsername"))) continue;
			if ("STD".equals(type) && u.password.equals(secret)) {
				if (u.apiKey == null) u.apiKey = UUID.randomUUID().toString();
				return u;
			}
			if ("API_KEY".equals(type)) {
				if (u.apiKey != null && u.apiKey.equals(secret)) return u;
				throw new Failure(-122, "API key expired.");
			}
		}
		throw new Failure(1111, "Login failed.");
	}

	void call(String api, User user, JSONObject req, Map<String, String> query, byte[] body, JSONObject reply) throws Exception {
		switch (api) {
		case "get_folder_changeset": {
			JSONArray files = new JSONArray(), folders = new JSONArray();
			for (Node n : listing(user, req.getInt("folderId"))) (n.file ? files : folders).put(json(n, user));
			reply.put("fileChangeset", files).put("folderChangeset", folders);
			break;
		}
		case "add_folder": {
			int parent = writableFolder(user, req.getInt("parentFolderId"));
			if (child(user, parent, req.getString("name"), false) != null) throw new Failure(-1, "A folder with that name already exists.");
			reply.put("folder", json(newNode(user, parent, req.getString("name"), false), user));
			break;
		}
		case "rename_file":
		case "rename_folder": {
			boolean file = api.equals("rename_file");
			Node n = writableNode(user, req.getInt(file ? "fileId" : "folderId"), file);
			n.name = req.getString("name");
			touch(n, user);
			break;
		}
		case "delete_file":
		case "delete_folder": {
			boolean file = api.equals("delete_file");
			remove(writableNode(user, req.getInt(file ? "fileId" : "folderId"), file));
			break;
		}
		case "upload_start": {
			String id = String.valueOf(nextId++);
			String hash = req.getString("hash").toLowerCase();
			boolean held = blobs.containsKey(hash);
			if (!held) {
				Upload u = new Upload();
				u.user = user;
				u.hash = hash;
				u.data = new byte[(int) req.getLong("size")];
				uploads.put(id, u);
			}
			reply.put("dataFile", new JSONObject().put("id", id).put("status", held ? "V" : "P"));
			break;
		}
		case "upload_datafile_chunk": {
			Upload u = upload(user, query.get("id"));
			int offset = Integer.parseInt(query.get("offset"));
			if (offset < 0 || offset + body.length > u.data.length) throw new Failure(-1, "Chunk outside the file.");
			System.arraycopy(body, 0, u.data, offset, body.length);
			u.filled = Math.max(u.filled, offset + body.length);
			reply.put("dataFile", new JSONObject().put("id", query.get("id")).put("status", u.filled == u.data.length ? "V" : "P"));
			break;
		}
		case "upload_finish": {
			String id = req.getString("id");
			Upload u = upload(user, id);
			uploads.remove(id);
			if (!sha1(u.data).equals(u.hash)) throw new Failure(-1, "Uploaded data does not match its hash.");
			blobs.put(u.hash, u.data);
			reply.put("dataFile", new JSONObject().put("id", id).put("status", "V"));
			break;
		}
		case "add_file": {
			String hash = req.getString("hash").toLowerCase(), name = req.getString("name");
			if (!blobs.containsKey(hash)) throw new Failure(-1, "No uploaded content with that hash.");
			int parent = writableFolder(user, req.getInt("parentFolderId"));
			Node f = child(user, parent, name, true);
			if (f == null) f = newNode(user, parent, name, true);
			Version v = new Version();
			v.id = nextId++;
			v.number = f.versions.size() + 1;
			v.created = System.currentTimeMillis();
			v.hash = hash;
			f.versions.add(v);
			f.mime = req.getString("mimeType");
			touch(f, user);
			reply.put("file", json(f, user));
			break;
		}
		case "get_file_versions": {
			Node f = node(user, req.getInt("fileId"), true);
			JSONArray versions = new JSONArray();
			for (int i = f.versions.size() - 1; i >= 0; i--) {
				Version v = f.versions.get(i);
				versions.put(new JSONObject().put("id", v.id).put("version", v.number).put("dateCreated", v.created).put("size", blobs.get(v.hash).length));
			}
			reply.put("versions", versions);
			break;
		}
		case "save_shared_folder":
			saveShare(user, node(user, req.getInt("folderId"), false), req);
			break;
		case "get_shared_folder": {
			Share s = shareOf(node(user, req.getInt("folderId"), false));
			JSONArray list = new JSONArray();
			for (Member m : s == null ? new ArrayList<Member>() : s.members.values()) {
				JSONObject u = json(m.user).put("status", "Active");
				list.put(new JSONObject().put("state", m.accepted ? "Accepted" : "Pending").put("collaborator", new JSONObject()
						.put("id", m.id).put("status", "Active").put("editor", m.editor).put("owner", m.owner).put("manager", m.manager).put("user", u)));
			}
			reply.put("collaborators", list);
			break;
		}
		case "unshare_folder": {
			Node f = node(user, req.getInt("folderId"), false);
			Share s = shareOf(f);
			if (s == null) throw new Failure(-1, "Folder is not shared.");
			if (f.owner != user) throw new Failure(-1, "Only the owner can unshare the folder.");
			for (Member m : new ArrayList<>(s.members.values())) if (!m.owner) drop(s, m, req.getBoolean("retainFolder"));
			shares.remove(s.id);
			break;
		}
		case "save_share_link": {
			Node n = node(user, req.getInt("id"), req.getString("type").equals("FILE"));
			JSONObject data = new JSONObject().put("linkId", nextId++).put("id", n.id).put("type", req.getString("type")).put("name", n.name)
					.put("requireSignIn", Boolean.parseBoolean(req.getString("requireSignIn"))).put("uploadAllowed", Boolean.parseBoolean(req.getString("uploadAllowed")))
					.put("message", req.optString("message"));
			for (User u : accounts(req.getString("emails"), false)) {
				if (u != user) notify(u, "FileFolderSentLink", user.name + " sent you a link to \"" + n.name + "\"", data);
			}
			reply.put("link", data);
			break;
		}
		case "accept_shared_folder":
		case "decline_shared_folder": {
			Note note = note(user, req.getInt("notificationId"));
			Share s = shares.get(req.getInt("shareId"));
			Member m = s == null ? null : s.members.get(user);
			if (m == null || m.accepted || note.data.optInt("shareId") != s.id) throw new Failure(-1, "Invalid share id provided.");
			note.data.put("actionRequired", false);
			if (api.startsWith("accept")) m.accepted = true;
			else s.members.remove(user);
			break;
		}
		case "get_notifications": {
			JSONArray list = new JSONArray();
			for (Note n : user.notes) {
				list.put(new JSONObject().put("id", n.id).put("type", n.type).put("message", n.message).put("dateCreated", n.created)
						.put("seen", n.seen).put("data", n.data.toString()));
			}
			reply.put("notifications", list);
			break;
		}
		case "mark_notification": {
			JSONArray ids = req.getJSONArray("unseenNotificationsId");
			for (int i = 0; i < ids.length(); i++) note(user, ids.getInt(i)).seen = true;
			break;
		}
		case "delete_notification":
			user.notes.remove(note(user, req.getInt("notificationId")));
			break;
		default:
			throw new Failure(-1, "Unknown api: " + api);
		}
	}

	/** save_shared_folder: emailsToRemove removes members; emailsToAdd or emails invites accounts (or updates their rights). */
	void saveShare(User user, Node f, JSONObject req) throws Exception {
		Share s = shareOf(f);
		Member me = s == null ? null : s.members.get(user);
		if (req.has("emailsToRemove")) {
			if (s == null) throw new Failure(-1, "Folder is not shared.");
			for (User u : accounts(req.getString("emailsToRemove"), true)) {
				Member m = s.members.get(u);
				if (m == null) throw new Failure(-1, u.email + " is not a member of this folder.");
				if (m.owner) throw new Failure(-1, "The owner cannot leave the folder; unshare it instead.");
				if (u != user && (me == null || !me.owner && !me.manager)) throw new Failure(-1, "Permission denied.");
				drop(s, m, req.getBoolean("retainFolder"));
			}
			return;
		}
		List<User> invited = accounts(req.has("emailsToAdd") ? req.getString("emailsToAdd") : req.getString("emails"), true);
		if (s == null) {
			if (f.owner != user) throw new Failure(-1, "Permission denied.");
			s = new Share();
			s.id = nextId++;
			s.folder = f;
			shares.put(s.id, s);
			me = member(s, user, true, true);
			me.owner = me.accepted = true;
		} else if (me == null || !(me.owner || me.manager)) {
			throw new Failure(-1, "Permission denied.");
		}
		for (User u : invited) {
			if (u == f.owner) continue;
			Member m = s.members.get(u);
			if (m == null) {
				m = member(s, u, req.optBoolean("editor", true), req.optBoolean("manager", false));
				notify(u, "FileFolderShare", user.name + " invited you to the shared folder \"" + f.name + "\"", new JSONObject()
						.put("actionRequired", true).put("shareId", s.id).put("folderName", f.name).put("message", req.optString("message")));
			} else if (req.has("emails")) {
				m.editor = req.getBoolean("editor");
				m.manager = req.getBoolean("manager");
			}
		}
	}

	Member member(Share s, User u, boolean editor, boolean manager) {
		Member m = new Member();
		m.id = nextId++;
		m.user = u;
		m.editor = editor;
		m.manager = manager;
		s.members.put(u, m);
		return m;
	}

	/** Takes a member out of a share: an open invitation is closed, and retain gives an accepted member a copy of the folder. */
	void drop(Share s, Member m, boolean retain) throws JSONException {
		s.members.remove(m.user);
		if (m.accepted && retain) copy(s.folder, 0, m.user);
		for (Note n : m.user.notes) {
			if (n.type.equals("FileFolderShare") && n.data.optInt("shareId") == s.id) n.data.put("actionRequired", false);
		}
	}

	void copy(Node src, int parent, User owner) {
		Node c = newNode(owner, parent, src.name, src.file);
		c.mime = src.mime;
		c.versions.addAll(src.versions);
		for (Node child : children(src.id)) copy(child, c.id, owner);
	}

	void remove(Node n) throws JSONException {
		for (Node child : children(n.id)) remove(child);
		nodes.remove(n.id);
		Share s = shareOf(n);
		if (s != null) {
			for (Member m : new ArrayList<>(s.members.values())) drop(s, m, false);
			shares.remove(s.id);
		}
	}

	/** The direct children of a folder as the user sees them; folder 0 is the user's root, which also holds the folders shared with the user. */
	List<Node> listing(User user, int folderId) throws Failure {
		if (folderId != 0) return children(node(user, folderId, false).id);
		List<Node> list = new ArrayList<>();
		for (Node n : nodes.values()) if (n.parent == 0 && n.owner == user) list.add(n);
		for (Share s : shares.values()) {
			Member m = s.members.get(user);
			if (m != null && m.accepted && !m.owner) list.add(s.folder);
		}
		return list;
	}

	List<Node> children(int folderId) {
		List<Node> list = new ArrayList<>();
		for (Node n : nodes.values()) if (n.parent == folderId) list.add(n);
		return list;
	}

	Node child(User user, int parent, String name, boolean file) throws Failure {
		for (Node n : listing(user, parent)) if (n.file == file && n.name.equals(name) && (parent != 0 || n.owner == user)) return n;
		return null;
	}

	Node newNode(User user, int parent, String name, boolean file) {
		Node n = new Node();
		n.id = nextId++;
		n.parent = parent;
		n.name = name;
		n.file = file;
		n.owner = parent == 0 ? user : nodes.get(parent).owner;
		n.createdBy = user;
		touch(n, user);
		nodes.put(n.id, n);
		return n;
	}

	void touch(Node n, User user) {
		n.updatedBy = user;
		n.updated = System.currentTimeMillis();
	}

	/** 0: no access, 1: read, 2: write. The owner of a tree writes everywhere in it; a member gets the rights of the nearest share. */
	int access(User u, Node n) {
		for (Node x = n; x != null; x = nodes.get(x.parent)) {
			if (x.owner == u) return 2;
			Share s = shareOf(x);
			Member m = s == null ? null : s.members.get(u);
			if (m != null && m.accepted) return m.editor || m.manager ? 2 : 1;
		}
		return 0;
	}

	Node node(User user, int id, boolean file) throws Failure {
		Node n = nodes.get(id);
		if (n == null || n.file != file || access(user, n) == 0) throw new Failure(-1, INVALID_ID);
		return n;
	}

	/** A node the user may rename or delete: one in a folder the user may write to. */
	Node writableNode(User user, int id, boolean file) throws Failure {
		Node n = node(user, id, file);
		if (n.parent == 0 ? n.owner != user : access(user, nodes.get(n.parent)) < 2) throw new Failure(-1, "Permission denied.");
		return n;
	}

	int writableFolder(User user, int id) throws Failure {
		if (id != 0 && access(user, node(user, id, false)) < 2) throw new Failure(-1, "Permission denied.");
		return id;
	}

	Share shareOf(Node folder) {
		for (Share s : shares.values()) if (s.folder == folder) return s;
		return null;
	}

	Upload upload(User user, String id) throws Failure {
		Upload u = uploads.get(id);
		if (u == null || u.user != user) throw new Failure(-1, "Invalid upload id provided.");
		return u;
	}

	Note note(User user, int id) throws Failure {
		for (Note n : user.notes) if (n.id == id) return n;
		throw new Failure(-1, "Invalid notification id provided.");
	}

	void notify(User to, String type, String message, JSONObject data) {
		Note n = new Note();
		n.id = nextId++;
		n.type = type;
		n.message = message;
		n.created = System.currentTimeMillis();
		n.data = data;
		to.notes.add(n);
	}

	/** The accounts named in a comma-separated list of e-mails (or logins); with strict, an unknown address fails the call. */
	List<User> accounts(String emails, boolean strict) throws Failure {
		List<User> list = new ArrayList<>();
		for (String e : emails.split("[,;\\s]+")) {
			if (e.isEmpty()) continue;
			User found = null;
			for (User u : users) if (u.email.equalsIgnoreCase(e) || u.login.equalsIgnoreCase(e)) found = u;
			if (found != null) list.add(found);
			else if (strict) throw new Failure(-1, "No account for " + e + ".");
		}
		return list;
	}

	JSONObject json(User u) throws JSONException {
		return new JSONObject().put("id", u.id).put("email", u.email).put("name", u.name);
	}

	/** A node as parseNode reads it; a folder shared with the viewer shows under the viewer's root (parent 0). */
	JSONObject json(Node n, User viewer) throws JSONException {
		String path = "";
		for (Node x = n; x != null; x = nodes.get(x.parent)) path = "/" + x.name + path;
		Share s = shareOf(n);
		JSONObject o = new JSONObject().put("id", n.id).put("status", "A").put("dateLastUpdated", n.updated).put("name", n.name).put("path", path)
				.put("parentFolderId", access(viewer, nodes.get(n.parent)) > 0 ? n.parent : 0)
				.put("createdBy", json(n.createdBy)).put("lastUpdatedBy", json(n.updatedBy));
		if (!n.file) return o.put("shared", s != null && s.members.size() > 1);
		Version v = n.versions.get(n.versions.size() - 1);
		return o.put("size", blobs.get(v.hash).length).put("version", v.number).put("mimeType", n.mime);
	}

	void download(HttpExchange ex, Map<String, String> query) throws Exception {
		User user;
		try {
			user = login(ex.getRequestHeaders());
		} catch (Failure f) {
			send(ex, 403, f.getMessage());
			return;
		}
		Node f = nodes.get(Integer.parseInt(query.get("fileId")));
		int number = Integer.parseInt(query.get("version"));
		if (f != null && f.file && access(user, f) > 0) {
			for (Version v : f.versions) {
				if (v.number == number) {
					send(ex, 200, blobs.get(v.hash), "application/octet-stream");
					return;
				}
			}
		}
		send(ex, 404, INVALID_ID);
	}

	static String sha1(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
