/*
 * Stand-in for the hospital backend, which cannot be had: a small OData v2 (Atom/XML) server,
 * written from this app's own client code (model.impl, foundation, odata). It keeps its entities
 * in memory, loaded at start from one plain XML data file, and answers from them: service
 * document, $metadata, feeds and entries with navigation, $filter, $expand, $value media, the
 * function imports the app calls, and POST/PUT/MERGE/DELETE that change the stored entities.
 * HTTP Basic authentication against the users of the data file; binds 127.0.0.1 only.
 *
 * By hand (after mvn test-compile; port 0 = a free one; log on as AHALE/Welcome1 or JBRANDT/Welcome2):
 *   java -cp target/test-classes com.sap.mobile.healthcare.stub.server.StubServer stubs/server/data.xml 8080
 * In tests: String root = StubServer.start(new File("stubs/server/data.xml"), 0); ... StubServer.stop();
 */
package com.sap.mobile.healthcare.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import com.sap.mobile.healthcare.stub.server.StubData.Entity;
import com.sap.mobile.healthcare.stub.server.StubData.Func;
import com.sap.mobile.healthcare.stub.server.StubData.Nav;
import com.sap.mobile.healthcare.stub.server.StubData.Posted;
import com.sap.mobile.healthcare.stub.server.StubData.Prop;
import com.sap.mobile.healthcare.stub.server.StubData.Type;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The stand-in OData server: main for use by hand, start/stop for tests in-process. */
public final class StubServer {

	/** Path of the service root on the server. */
	public static final String SERVICE_PATH = "/emr/odata";

	private static HttpServer server;
	private static String rootUrl;

	private final StubData data;
	private final String base;
	private final AtomWriter writer;
	/** The user of the request being answered (requests are answered one at a time). */
	private String currentUser;

	private StubServer(StubData data, String base) {
		this.data = data;
		this.base = base;
		this.writer = new AtomWriter(data, base);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: StubServer <data.xml> [port (0 = free port)]");
			System.exit(2);
		}
		String url = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Stand-in EMR backend at " + url);
	}

	/** Loads the data file and serves it on 127.0.0.1:port (0 = a free port). Returns the root URL. */
	public static synchronized String start(File dataFile, int port) throws Exception {
		if (server != null) {
			throw new IllegalStateException("The stand-in server is already running at " + rootUrl);
		}
		StubData data = StubData.load(dataFile);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		String root = "http://127.0.0.1:" + http.getAddress().getPort() + SERVICE_PATH;
		StubServer handler = new StubServer(data, root + "/");
		http.createContext("/", handler::handle);
		http.start();
		server = http;
		rootUrl = root;
		return root;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			rootUrl = null;
		}
	}

	/** The service root URL (no trailing "/"), or null when not running. */
	public static synchronized String getRootUrl() {
		return rootUrl;
	}

	// ~ Request handling ==========================================================================

	/** An answer: status, content type and body. */
	private static final class Reply {
		final int status;
		final String contentType;
		final byte[] body;

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Reply xml(int status, String contentType, String xml) {
			return new Reply(status, contentType, xml.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Thrown to answer with an OData error. */
	private static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;

		Failure(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			reply = answer(exchange);
		} catch (Failure f) {
			reply = Reply.xml(f.status, "application/xml", AtomWriter.error(f.code, f.getMessage()));
		} catch (Exception e) {
			reply = Reply.xml(500, "application/xml", AtomWriter.error("STUB/500", String.valueOf(e)));
		}
		if (reply.status == 401) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + data.realm + "\"");
		}
		if ("Fetch".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) {
			exchange.getResponseHeaders().set("X-CSRF-Token", UUID.randomUUID().toString());
		}
		if (reply.contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		}
		boolean noBody = reply.body == null || reply.body.length == 0;
		exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
		if (!noBody) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.body);
			}
		}
		exchange.close();
	}

	private Reply answer(HttpExchange exchange) throws Exception {
		// The whole request is read before any answer, refusals included: a 401 sent while a POST
		// body is still unread made the server close the connection the client sends it again on.
		byte[] body = readAll(exchange.getRequestBody());
		String rawPath = exchange.getRequestURI().getRawPath();
		if (!rawPath.startsWith(SERVICE_PATH)) {
			throw new Failure(404, "STUB/NOT_FOUND", "No service at " + rawPath);
		}
		String user = authenticated(exchange.getRequestHeaders().getFirst("Authorization"));
		if (user == null) {
			throw new Failure(401, "STUB/UNAUTHORIZED", "Logon failed: user name or password is wrong.");
		}
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String client = query.get("sap-client");
		if (client == null || client.isEmpty()) {
			throw new Failure(400, "STUB/NO_CLIENT", "The query parameter sap-client is required.");
		}
		String path = decode(rawPath.substring(SERVICE_PATH.length()));
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String method = exchange.getRequestMethod().toUpperCase();
		synchronized (data) {
			currentUser = user;
			return route(method, path, query, body);
		}
	}

	/** The user name of valid Basic credentials (ISO-8859-1), else null. */
	private String authenticated(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = decoded.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String user = decoded.substring(0, colon);
		String password = data.users.get(user);
		return password != null && password.equals(decoded.substring(colon + 1)) ? user : null;
	}

	private Reply route(String method, String path, Map<String, String> query, byte[] body) throws Exception {
		if (path.isEmpty()) {
			requireMethod(method, "GET");
			return Reply.xml(200, "application/atomsvc+xml;charset=utf-8", writer.serviceDocument());
		}
		if (path.equals("$metadata")) {
			requireMethod(method, "GET");
			return Reply.xml(200, "application/xml;charset=utf-8", writer.metadata());
		}
		List<String> segments = StubData.splitOutsideQuotes(path, '/');
		boolean value = segments.get(segments.size() - 1).equals("$value");
		if (value) {
			segments = segments.subList(0, segments.size() - 1);
		}
		Func func = data.functions.get(segments.get(0));
		if (func != null && segments.size() == 1 && !value) {
			requireMethod(method, func.method);
			return function(func, query);
		}
		// Walk the path: a set (with or without key), then navigation properties.
		String first = segments.get(0);
		int bracket = first.indexOf('(');
		Type type = data.sets.get(bracket < 0 ? first : first.substring(0, bracket));
		if (type == null || (bracket >= 0 && !first.endsWith(")"))) {
			throw notFound(path);
		}
		if (value && type.mediaFrom != null && bracket >= 0 && segments.size() == 1) {
			return virtualMedia(type, first.substring(bracket + 1, first.length() - 1), method);
		}
		Entity entity = bracket < 0 ? null : data.find(type, first.substring(bracket + 1, first.length() - 1));
		if (bracket >= 0 && entity == null) {
			throw notFound(path);
		}
		List<Entity> collection = entity == null ? type.entities : null;
		Entity parent = null;
		Nav lastNav = null;
		for (String segment : segments.subList(1, segments.size())) {
			if (entity == null) {
				throw notFound(path);
			}
			Nav nav = entity.type.navs.get(segment);
			if (nav == null) {
				throw notFound(path);
			}
			List<Entity> targets = data.navigate(entity, nav);
			parent = entity;
			lastNav = nav;
			type = data.types.get(nav.to);
			if (nav.many) {
				collection = targets;
				entity = null;
			} else {
				collection = null;
				entity = targets.isEmpty() ? null : targets.get(0);
				if (entity == null) {
					throw notFound(path);
				}
			}
		}
		if (value) {
			requireMethod(method, "GET");
			if (entity == null || entity.media == null) {
				throw notFound(path);
			}
			return new Reply(200, entity.mediaMime, entity.media);
		}
		List<String> expand = query.containsKey("$expand")
				? Arrays.asList(query.get("$expand").split("\\s*,\\s*")) : Collections.<String>emptyList();
		switch (method) {
		case "GET":
			if (entity != null) {
				return Reply.xml(200, "application/atom+xml;type=entry;charset=utf-8", writer.entry(entity, expand));
			}
			List<Entity> result;
			try {
				result = StubData.filter(collection, query.get("$filter"));
			} catch (IllegalArgumentException e) {
				throw new Failure(400, "STUB/FILTER", e.getMessage());
			}
			result = page(result, query);
			return Reply.xml(200, "application/atom+xml;type=feed;charset=utf-8", writer.feed(path, result, expand));
		case "POST":
			if (entity != null) {
				throw new Failure(405, "STUB/METHOD", "POST goes to a collection, not to " + path);
			}
			if (parent == null && !type.creatable) {
				throw new Failure(403, "STUB/NOT_CREATABLE", type.set + " is not creatable.");
			}
			Entity created = create(type, StubData.parseEntry(body), parent, lastNav);
			return Reply.xml(201, "application/atom+xml;type=entry;charset=utf-8",
					writer.entry(created, Collections.<String>emptyList()));
		case "PUT":
		case "MERGE":
			if (entity == null) {
				throw new Failure(405, "STUB/METHOD", method + " needs an entry, not " + path);
			}
			update(entity, StubData.parseEntry(body), method.equals("PUT"));
			return new Reply(204, null, null);
		case "DELETE":
			if (entity == null) {
				throw new Failure(405, "STUB/METHOD", "DELETE needs an entry, not " + path);
			}
			entity.type.entities.remove(entity);
			return new Reply(204, null, null);
		default:
			throw new Failure(405, "STUB/METHOD", "Method " + method + " is not supported.");
		}
	}

	private static List<Entity> page(List<Entity> entities, Map<String, String> query) {
		int skip = query.containsKey("$skip") ? Integer.parseInt(query.get("$skip")) : 0;
		int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : Integer.MAX_VALUE;
		int from = Math.min(skip, entities.size());
		return entities.subList(from, (int) Math.min((long) from + top, entities.size()));
	}

	/** $value of a virtual media set (e.g. a sized image): the media of the entity with that Id. */
	private Reply virtualMedia(Type type, String predicate, String method) {
		requireMethod(method, "GET");
		Map<String, String> key = StubData.parsePredicate(type, predicate);
		Type source = data.sets.get(type.mediaFrom);
		Entity e = key == null ? null : data.find(source, "'" + key.get(source.keys.get(0)) + "'");
		if (e == null || e.media == null) {
			throw notFound(type.set + "(" + predicate + ")/$value");
		}
		return new Reply(200, e.mediaMime, e.media);
	}

	// ~ Writes ====================================================================================

	private Entity create(Type type, Posted posted, Entity parent, Nav nav) {
		Entity e = new Entity(type);
		for (Map.Entry<String, String> v : posted.values.entrySet()) {
			if (type.props.containsKey(v.getKey()) && v.getValue() != null) {
				e.values.put(v.getKey(), v.getValue());
			}
		}
		// The server assigns the key of a new entity (the app sends placeholders such as "New").
		if (type.keys.size() == 1) {
			e.values.put(type.keys.get(0), newId(type));
		}
		type.entities.add(e);
		if (parent != null) {
			data.link(parent, nav, e);
		}
		for (Map.Entry<String, List<Posted>> inline : posted.inline.entrySet()) {
			Nav inlineNav = type.navs.get(inline.getKey());
			if (inlineNav == null) {
				throw new Failure(400, "STUB/NAV", type.name + " has no navigation property " + inline.getKey());
			}
			for (Posted child : inline.getValue()) {
				create(data.types.get(inlineNav.to), child, e, inlineNav);
			}
		}
		for (Map.Entry<String, String> d : type.defaults.entrySet()) {
			if (e.get(d.getKey()) == null) {
				e.values.put(d.getKey(), defaultValue(e, d.getValue()));
			}
		}
		if (type.copyTo != null) {
			Type copyType = data.types.get(type.copyTo);
			Entity copy = new Entity(copyType);
			copy.values.putAll(e.values);
			String binary = copy.values.remove(type.copyMedia);
			if (binary != null) {
				copy.media = Base64.getMimeDecoder().decode(binary);
				copy.mediaMime = e.get(type.copyMediaType);
			}
			copyType.entities.add(copy);
		}
		if (type.mediaTo != null) {
			Type targetType = data.sets.get(type.mediaTo);
			Entity target = data.find(targetType, "'" + e.get(type.mediaKey) + "'");
			String binary = e.get(type.mediaData);
			if (target != null && binary != null) {
				target.media = Base64.getMimeDecoder().decode(binary);
				target.mediaMime = e.get(type.mediaType);
				if (type.mediaFlag != null) {
					target.values.put(type.mediaFlag, "true");
				}
			}
		}
		return e;
	}

	private String defaultValue(Entity e, String spec) {
		if (spec.equals("$user")) {
			return currentUser;
		}
		if (spec.equals("$userName")) {
			Entity doctor = data.find(data.types.get("Doctor"), "'" + currentUser + "'");
			if (doctor == null) {
				return currentUser;
			}
			StringBuilder name = new StringBuilder();
			for (String field : new String[] { "Title", "FirstName", "MiddleName", "LastName" }) {
				String part = doctor.get(field);
				if (part != null && !part.isEmpty()) {
					name.append(name.length() > 0 ? " " : "").append(part);
				}
			}
			return name.toString();
		}
		if (spec.equals("$now")) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.format(new Date());
		}
		if (spec.startsWith("$has:")) {
			Nav nav = e.type.navs.get(spec.substring(5));
			return String.valueOf(nav != null && !data.navigate(e, nav).isEmpty());
		}
		return spec;
	}

	private String newId(Type type) {
		String id;
		do {
			id = "N" + type.name.toUpperCase() + (type.nextId++);
		} while (data.find(type, "'" + id + "'") != null);
		return id;
	}

	private static void update(Entity e, Posted posted, boolean replace) {
		for (Prop p : e.type.props.values()) {
			if (e.type.keys.contains(p.name)) {
				continue;
			}
			if (posted.values.containsKey(p.name)) {
				String value = posted.values.get(p.name);
				if (value == null) {
					e.values.remove(p.name);
				} else {
					e.values.put(p.name, value);
				}
			} else if (replace) {
				e.values.remove(p.name);
			}
		}
	}

	// ~ Function imports ==========================================================================

	private Reply function(Func func, Map<String, String> query) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String name : func.params.keySet()) {
			String raw = query.get(name);
			if (raw == null) {
				throw new Failure(400, "STUB/PARAM", "Parameter " + name + " of " + func.name + " is missing.");
			}
			params.put(name, StubData.unquote(raw));
		}
		Type type = data.sets.get(func.set);
		String path = func.set;
		switch (func.action) {
		case "search": {
			// Matches the first parameter against the listed fields, ignoring case.
			String term = params.values().iterator().next().toLowerCase();
			List<Entity> found = new ArrayList<>();
			for (Entity e : type.entities) {
				for (String field : func.fields.split("\\s+")) {
					String v = e.get(field);
					if (v != null && v.toLowerCase().contains(term)) {
						found.add(e);
						break;
					}
				}
			}
			return Reply.xml(200, "application/atom+xml;type=feed;charset=utf-8",
					writer.feed(path, found, Collections.<String>emptyList()));
		}
		case "update": {
			// Sets every other parameter as a property of the entity named by keyParam.
			Entity e = data.find(type, "'" + params.get(func.keyParam) + "'");
			if (e == null) {
				throw notFound(func.set + "('" + params.get(func.keyParam) + "')");
			}
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (!p.getKey().equals(func.keyParam) && type.props.containsKey(p.getKey())) {
					e.values.put(p.getKey(), p.getValue());
				}
			}
			return single(func, e);
		}
		case "link":
		case "unlink": {
			// Links (or unlinks) the entity named by targetParam to the one named by keyParam
			// through the navigation property nav, then stores the new count of targets.
			Entity e = data.find(type, "'" + params.get(func.keyParam) + "'");
			Nav nav = type.navs.get(func.nav);
			Entity target = data.find(data.types.get(nav.to), "'" + params.get(func.targetParam) + "'");
			if (e == null || target == null) {
				throw notFound(func.name);
			}
			if (func.action.equals("link")) {
				data.link(e, nav, target);
			} else {
				data.unlink(e, nav, target);
			}
			if (func.count != null) {
				e.values.put(func.count, String.valueOf(data.navigate(e, nav).size()));
			}
			return single(func, e);
		}
		default:
			throw new Failure(501, "STUB/FUNCTION", "Function " + func.name + " has no action.");
		}
	}

	private Reply single(Func func, Entity e) {
		if (func.collection) {
			return Reply.xml(200, "application/atom+xml;type=feed;charset=utf-8",
					writer.feed(func.set, Collections.singletonList(e), Collections.<String>emptyList()));
		}
		return Reply.xml(200, "application/atom+xml;type=entry;charset=utf-8",
				writer.entry(e, Collections.<String>emptyList()));
	}

	// ~ Helpers ===================================================================================

	private static void requireMethod(String method, String allowed) {
		if (!method.equals(allowed)) {
			throw new Failure(405, "STUB/METHOD", "Method " + method + " is not allowed here; use " + allowed + ".");
		}
	}

	private static Failure notFound(String path) {
		return new Failure(404, "STUB/NOT_FOUND", "Resource not found: " + path);
	}

	/** Query options in order; names and values are percent-decoded ("+" stays a plus). */
	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> result = new LinkedHashMap<>();
		if (rawQuery == null) {
			return result;
		}
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			result.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return result;
	}

	private static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(bytes, 0, bytes.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
