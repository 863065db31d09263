/*
 * Stand-in for the hospital backend, which cannot be had: the in-memory entity store of the
 * stand-in OData v2 server. It is loaded from one plain XML data file (see stubs/server/data.xml):
 * users, entity types (properties typed as in $metadata, keys, navigation), function imports and
 * the entities of every entity set. Written from this app's own client code (model.impl, foundation,
 * odata); not a copy of any real server.
 */
package com.sap.mobile.healthcare.stub.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Schema, users and entities of the stand-in backend. Every access is synchronized by the caller. */
final class StubData {

	static final String NS_ATOM = "http://www.w3.org/2005/Atom";
	static final String NS_M = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
	static final String NS_D = "http://schemas.microsoft.com/ado/2007/08/dataservices";

	/** A property of an entity type: name, EDM type (e.g. Edm.Int32) and label. */
	static final class Prop {
		String name, type, label;
		boolean nullable = true;
	}

	/**
	 * A navigation property. Its targets are found either "by" a field of the target entities
	 * holding the source's key (a space-separated list when shared), or through "refs", a field of
	 * the source holding the target keys.
	 */
	static final class Nav {
		String name, to, by, refs;
		boolean many = true;
	}

	/** An entity type and its single entity set. */
	static final class Type {
		String name, set;
		boolean media, creatable, updatable, deletable, searchable;
		/** For a virtual media set such as SizedImageCollection: the set whose media it serves. */
		String mediaFrom;
		/** Create hook: also store a copy as this type, the binary property becoming its media. */
		String copyTo, copyMedia, copyMediaType;
		/** Create hook: the binary property becomes the media of an entity of another set. */
		String mediaTo, mediaKey, mediaData, mediaType, mediaFlag;
		final List<String> keys = new ArrayList<>();
		final Map<String, Prop> props = new LinkedHashMap<>();
		final Map<String, Nav> navs = new LinkedHashMap<>();
		/** Values a created entity gets for properties the client left out ($user, $userName, $now, $has:Nav). */
		final Map<String, String> defaults = new LinkedHashMap<>();
		final List<Entity> entities = new ArrayList<>();
		int nextId = 1;
	}

	/** One stored entity: property values in their Atom text form, plus hidden link fields. */
	static final class Entity {
		final Type type;
		final Map<String, String> values = new LinkedHashMap<>();
		byte[] media;
		String mediaMime;

		Entity(Type type) {
			this.type = type;
		}

		String get(String field) {
			return values.get(field);
		}
	}

	/** A web page: its content type and body. */
	static final class Page {
		String type;
		byte[] body;
	}

	/** A function import; "action" tells what it does with its parameters. */
	static final class Func {
		String name, method, returnType, set, action, fields, keyParam, targetParam, nav, count;
		boolean collection;
		final Map<String, String> params = new LinkedHashMap<>();
	}

	String namespace = "MOBILE_EMR";
	String realm = "Stand-in EMR";
	String containerName = "MOBILE_EMR_Entities";
	final Map<String, String> users = new LinkedHashMap<>();
	final Map<String, Type> types = new LinkedHashMap<>();
	final Map<String, Type> sets = new LinkedHashMap<>();
	final Map<String, Func> functions = new LinkedHashMap<>();
	/** Web pages the server hands out besides the OData service (e.g. a web facet's page), by path. */
	final Map<String, Page> pages = new LinkedHashMap<>();

	// ~ Loading ===================================================================================

	static StubData load(File file) throws Exception {
		Document doc = builder().parse(file);
		Element root = doc.getDocumentElement();
		StubData data = new StubData();
		if (root.hasAttribute("namespace")) {
			data.namespace = root.getAttribute("namespace");
		}
		if (root.hasAttribute("realm")) {
			data.realm = root.getAttribute("realm");
		}
		data.containerName = data.namespace + "_Entities";
		for (Element user : children(child(root, "users"), "user")) {
			data.users.put(user.getAttribute("name"), user.getAttribute("password"));
		}
		for (Element t : children(child(root, "types"), "type")) {
			Type type = new Type();
			type.name = t.getAttribute("name");
			type.set = attr(t, "set", type.name + "Collection");
			type.media = "true".equals(t.getAttribute("media"));
			type.creatable = "true".equals(t.getAttribute("creatable"));
			type.updatable = "true".equals(t.getAttribute("updatable"));
			type.deletable = "true".equals(t.getAttribute("deletable"));
			type.searchable = "true".equals(t.getAttribute("searchable"));
			type.mediaFrom = attr(t, "mediaFrom", null);
			type.copyTo = attr(t, "copyTo", null);
			type.copyMedia = attr(t, "copyMedia", null);
			type.copyMediaType = attr(t, "copyMediaType", null);
			type.mediaTo = attr(t, "mediaTo", null);
			type.mediaKey = attr(t, "mediaKey", null);
			type.mediaData = attr(t, "mediaData", null);
			type.mediaType = attr(t, "mediaType", null);
			type.mediaFlag = attr(t, "mediaFlag", null);
			for (String key : attr(t, "key", "Id").split("[ ,]+")) {
				type.keys.add(key);
			}
			for (Element p : children(t, "p")) {
				Prop prop = new Prop();
				prop.name = p.getAttribute("n");
				String edm = attr(p, "t", "String");
				prop.type = edm.startsWith("Edm.") ? edm : "Edm." + edm;
				prop.label = attr(p, "label", prop.name);
				prop.nullable = !type.keys.contains(prop.name);
				type.props.put(prop.name, prop);
			}
			for (Element d : children(t, "default")) {
				type.defaults.put(d.getAttribute("n"), d.getAttribute("v"));
			}
			for (Element n : children(t, "nav")) {
				Nav nav = new Nav();
				nav.name = n.getAttribute("n");
				nav.to = n.getAttribute("to");
				nav.by = attr(n, "by", null);
				nav.refs = attr(n, "refs", null);
				nav.many = !"false".equals(n.getAttribute("many"));
				type.navs.put(nav.name, nav);
			}
			data.types.put(type.name, type);
			data.sets.put(type.set, type);
		}
		for (Element f : children(child(root, "functions"), "function")) {
			Func func = new Func();
			func.name = f.getAttribute("name");
			func.method = attr(f, "method", "GET");
			String returns = f.getAttribute("returns");
			func.collection = returns.startsWith("Collection(");
			func.returnType = func.collection ? returns.substring(11, returns.length() - 1) : returns;
			func.set = data.types.get(func.returnType).set;
			func.action = f.getAttribute("action");
			func.fields = attr(f, "fields", null);
			func.keyParam = attr(f, "keyParam", null);
			func.targetParam = attr(f, "targetParam", null);
			func.nav = attr(f, "nav", null);
			func.count = attr(f, "count", null);
			for (Element p : children(f, "param")) {
				String edm = attr(p, "t", "String");
				func.params.put(p.getAttribute("n"), edm.startsWith("Edm.") ? edm : "Edm." + edm);
			}
			data.functions.put(func.name, func);
		}
		for (Element p : children(child(root, "pages"), "page")) {
			Page page = new Page();
			page.type = attr(p, "type", "text/html;charset=utf-8");
			page.body = p.getTextContent().trim().getBytes("UTF-8");
			data.pages.put(p.getAttribute("path"), page);
		}
		for (Element setElement : children(child(root, "data"), null)) {
			Type type = data.sets.get(setElement.getLocalName());
			if (type == null) {
				throw new IllegalArgumentException("Unknown entity set in data file: " + setElement.getLocalName());
			}
			for (Element e : children(setElement, "e")) {
				Entity entity = new Entity(type);
				for (int i = 0; i < e.getAttributes().getLength(); i++) {
					Node a = e.getAttributes().item(i);
					entity.values.put(a.getNodeName(), a.getNodeValue());
				}
				for (Element v : children(e, "v")) {
					entity.values.put(v.getAttribute("n"), v.getTextContent().trim());
				}
				Element media = child(e, "media");
				if (media != null) {
					entity.mediaMime = media.getAttribute("type");
					String text = media.getTextContent().replaceAll("\\s", "");
					entity.media = "text".equals(media.getAttribute("encoding"))
							? media.getTextContent().trim().getBytes("UTF-8") : Base64.getDecoder().decode(text);
				}
				for (Prop p : type.props.values()) {
					String value = entity.values.get(p.name);
					if (value != null && "Edm.Binary".equals(p.type)) {
						entity.values.put(p.name, value.replaceAll("\\s", ""));
					}
				}
				type.entities.add(entity);
			}
		}
		return data;
	}

	/** Puts value in place of token in every stored property value (e.g. the server's own address). */
	void fillIn(String token, String value) {
		for (Type type : types.values()) {
			for (Entity entity : type.entities) {
				for (Map.Entry<String, String> field : entity.values.entrySet()) {
					field.setValue(field.getValue().replace(token, value));
				}
			}
		}
	}

	static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder();
	}

	private static String attr(Element e, String name, String fallback) {
		return e.hasAttribute(name) ? e.getAttribute(name) : fallback;
	}

	static Element child(Element parent, String localName) {
		List<Element> list = children(parent, localName);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The child elements of parent with the given local name (all children when name is null). */
	static List<Element> children(Element parent, String localName) {
		List<Element> result = new ArrayList<>();
		if (parent == null) {
			return result;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
				if (localName == null || localName.equals(name)) {
					result.add((Element) n);
				}
			}
		}
		return result;
	}

	// ~ Keys and navigation =======================================================================

	/** The key predicate of an entity without brackets: 'P1' or SearchName='A',SearchParameter='B'. */
	String keyPredicate(Entity e) {
		StringBuilder b = new StringBuilder();
		for (String key : e.type.keys) {
			if (b.length() > 0) {
				b.append(',');
			}
			if (e.type.keys.size() > 1) {
				b.append(key).append('=');
			}
			b.append(literal(e.type.props.get(key).type, e.get(key)));
		}
		return b.toString();
	}

	/** The path of an entity relative to the service root, e.g. PatientCollection('P1'). */
	String path(Entity e) {
		return e.type.set + "(" + keyPredicate(e) + ")";
	}

	/** What a "by" field of a target holds to point at this entity: its key (or key predicate). */
	String ref(Entity e) {
		return e.type.keys.size() == 1 ? e.get(e.type.keys.get(0)) : keyPredicate(e);
	}

	/**
	 * Only Edm.String and Edm.Guid values are quoted and all others are written bare. OData v2
	 * writes a Guid as guid'...', a DateTime as datetime'...' and an Int64 with an L suffix.
	 */
	static String literal(String edmType, String value) {
		boolean quoted = "Edm.String".equals(edmType) || "Edm.Guid".equals(edmType);
		return quoted ? "'" + (value == null ? "" : value.replace("'", "''")) + "'" : String.valueOf(value);
	}

	/** Finds the entity of a set with the given key predicate (the text between the brackets). */
	Entity find(Type type, String predicate) {
		Map<String, String> wanted = parsePredicate(type, predicate);
		if (wanted == null) {
			return null;
		}
		for (Entity e : type.entities) {
			boolean match = true;
			for (Map.Entry<String, String> w : wanted.entrySet()) {
				if (!w.getValue().equals(e.get(w.getKey()))) {
					match = false;
					break;
				}
			}
			if (match) {
				return e;
			}
		}
		return null;
	}

	/** Key name to value for a key predicate; null when it does not fit the type's key. */
	static Map<String, String> parsePredicate(Type type, String predicate) {
		Map<String, String> result = new LinkedHashMap<>();
		List<String> parts = splitOutsideQuotes(predicate, ',');
		if (parts.size() == 1 && type.keys.size() == 1 && !parts.get(0).matches("\\w+\\s*=.*")) {
			result.put(type.keys.get(0), unquote(parts.get(0).trim()));
			return result;
		}
		for (String part : parts) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				return null;
			}
			result.put(part.substring(0, eq).trim(), unquote(part.substring(eq + 1).trim()));
		}
		return result;
	}

	static String unquote(String literal) {
		if (literal.length() >= 2 && literal.startsWith("'") && literal.endsWith("'")) {
			return literal.substring(1, literal.length() - 1).replace("''", "'");
		}
		return literal;
	}

	static List<String> splitOutsideQuotes(String s, char separator) {
		List<String> parts = new ArrayList<>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (c == separator && !quoted) {
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(s.substring(start));
		return parts;
	}

	/** True when a field value (a single value or a space-separated list) contains the token. */
	static boolean contains(String fieldValue, String token) {
		if (fieldValue == null || token == null) {
			return false;
		}
		if (fieldValue.equals(token)) {
			return true;
		}
		for (String part : fieldValue.trim().split("\\s+")) {
			if (part.equals(token)) {
				return true;
			}
		}
		return false;
	}

	/** The targets of a navigation property of an entity, in the order of the target set. */
	List<Entity> navigate(Entity source, Nav nav) {
		Type target = types.get(nav.to);
		List<Entity> result = new ArrayList<>();
		if (nav.refs != null) {
			String refs = source.get(nav.refs);
			if (refs != null) {
				for (String key : refs.trim().split("\\s+")) {
					Entity e = find(target, "'" + key + "'");
					if (e != null) {
						result.add(e);
					}
				}
			}
		} else if (nav.by != null) {
			String ref = ref(source);
			for (Entity e : target.entities) {
				if (contains(e.get(nav.by), ref)) {
					result.add(e);
				}
			}
		}
		return result;
	}

	/** Links a (new) target entity to a source through a navigation property. */
	void link(Entity source, Nav nav, Entity target) {
		if (nav.refs != null) {
			String refs = source.get(nav.refs);
			String key = ref(target);
			if (!contains(refs, key)) {
				source.values.put(nav.refs, refs == null || refs.trim().isEmpty() ? key : refs.trim() + " " + key);
			}
		} else if (nav.by != null) {
			String current = target.get(nav.by);
			String ref = ref(source);
			if (!contains(current, ref)) {
				target.values.put(nav.by, current == null || current.trim().isEmpty() ? ref : current.trim() + " " + ref);
			}
		}
	}

	/** Removes the link between a source and a target of a navigation property. */
	void unlink(Entity source, Nav nav, Entity target) {
		String field = nav.refs != null ? nav.refs : nav.by;
		Entity holder = nav.refs != null ? source : target;
		String token = nav.refs != null ? ref(target) : ref(source);
		String current = holder.get(field);
		if (current == null) {
			return;
		}
		StringBuilder b = new StringBuilder();
		for (String part : current.trim().split("\\s+")) {
			if (!part.equals(token)) {
				b.append(b.length() > 0 ? " " : "").append(part);
			}
		}
		holder.values.put(field, b.toString());
	}

	// ~ $filter ===================================================================================

	/**
	 * Applies a filter of the form Field eq 'value' [and Field eq 'value' ...]. An entity that has
	 * no value at all for a field is not bound to it and passes (e.g. an allergy has no time
	 * interval); a field holding a space-separated list passes when the list holds the value.
	 */
	static List<Entity> filter(List<Entity> entities, String filter) {
		if (filter == null || filter.trim().isEmpty()) {
			return entities;
		}
		List<String[]> conditions = new ArrayList<>();
		for (String part : filter.trim().split("(?i)\\s+and\\s+")) {
			// Only "eq" conditions joined by "and" are read; any other operator OData v2 defines
			// (ne, gt, substringof and so on) ends in IllegalArgumentException here.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(\\w+)\\s+eq\\s+(.+?)\\s*$").matcher(part);
			if (!m.matches()) {
				throw new IllegalArgumentException("Unsupported $filter: " + filter);
			}
			conditions.add(new String[] { m.group(1), unquote(m.group(2)) });
		}
		List<Entity> result = new ArrayList<>();
		for (Entity e : entities) {
			boolean pass = true;
			for (String[] c : conditions) {
				String value = e.get(c[0]);
				// An entity with no value for the field passes, unlike OData v2, where a null
				// property never equals a literal.
				if (value != null && !contains(value, c[1])) {
					pass = false;
				}
			}
			if (pass) {
				result.add(e);
			}
		}
		return result;
	}

	// ~ Reading posted entries ====================================================================

	/** A posted Atom entry: its property values (null for m:null) and inline entries per link. */
	static final class Posted {
		final Map<String, String> values = new LinkedHashMap<>();
		final Map<String, List<Posted>> inline = new LinkedHashMap<>();
	}

	static Posted parseEntry(byte[] body) throws Exception {
		Document doc = builder().parse(new ByteArrayInputStream(body));
		Element entry = doc.getDocumentElement();
		if (!"entry".equals(entry.getLocalName())) {
			throw new IllegalArgumentException("The request body is not an Atom entry.");
		}
		return readEntry(entry);
	}

	private static Posted readEntry(Element entry) {
		Posted posted = new Posted();
		Element properties = child(entry, "properties");
		if (properties == null) {
			Element content = child(entry, "content");
			properties = content == null ? null : child(content, "properties");
		}
		for (Element p : children(properties, null)) {
			boolean isNull = "true".equals(p.getAttributeNS(NS_M, "null"));
			posted.values.put(p.getLocalName(), isNull ? null : p.getTextContent());
		}
		for (Element link : children(entry, "link")) {
			String rel = link.getAttribute("rel");
			Element inline = child(link, "inline");
			if (inline == null || rel.indexOf('/') < 0) {
				continue;
			}
			String nav = rel.substring(rel.lastIndexOf('/') + 1);
			List<Posted> list = new ArrayList<>();
			for (Element holder : children(inline, null)) {
				if ("feed".equals(holder.getLocalName())) {
					for (Element e : children(holder, "entry")) {
						list.add(readEntry(e));
					}
				} else if ("entry".equals(holder.getLocalName())) {
					list.add(readEntry(holder));
				}
			}
			posted.inline.put(nav, list);
		}
		return posted;
	}
}
