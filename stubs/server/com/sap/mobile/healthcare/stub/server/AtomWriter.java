/*
 * Stand-in for the hospital backend, which cannot be had: writes the OData v2 Atom/XML answers of
 * the stand-in server (service document, $metadata, feeds, entries, errors) from the entities in
 * memory. Written from what this app's parsers (odata.parser) read.
 */
package com.sap.mobile.healthcare.stub.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.sap.mobile.healthcare.stub.server.StubData.Entity;
import com.sap.mobile.healthcare.stub.server.StubData.Func;
import com.sap.mobile.healthcare.stub.server.StubData.Nav;
import com.sap.mobile.healthcare.stub.server.StubData.Prop;
import com.sap.mobile.healthcare.stub.server.StubData.Type;

/** Builds the XML documents of the stand-in server. */
final class AtomWriter {

	private static final String RELATED = "http://schemas.microsoft.com/ado/2007/08/dataservices/related/";
	private static final String SCHEME = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";
	private static final String NAMESPACES = " xmlns=\"" + StubData.NS_ATOM + "\" xmlns:m=\"" + StubData.NS_M
			+ "\" xmlns:d=\"" + StubData.NS_D + "\"";
	private static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	private final StubData data;
	private final String base;

	/** @param base the service root URL ending with "/" */
	AtomWriter(StubData data, String base) {
		this.data = data;
		this.base = base;
	}

	static String esc(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Every feed and entry gets the moment of writing as its updated time, because no change time
	 * is stored with an entity. Atom, by contrast, defines updated as the time of the entry's last
	 * significant change, so a client comparing these values sees every entry as changed on each
	 * read.
	 */
	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	String serviceDocument() {
		StringBuilder b = new StringBuilder(XML_DECL);
		b.append("<app:service xmlns:app=\"http://www.w3.org/2007/app\" xmlns:atom=\"").append(StubData.NS_ATOM)
				.append("\" xmlns:sap=\"http://www.sap.com/Protocols/SAPData\" xml:base=\"").append(esc(base)).append("\">");
		b.append("<app:workspace sap:semantics=\"data\"><atom:title type=\"text\">Data</atom:title>");
		for (Type t : data.types.values()) {
			b.append("<app:collection href=\"").append(esc(t.set)).append("\"><atom:title type=\"text\">")
					.append(esc(t.set)).append("</atom:title><sap:member-title>").append(esc(t.name))
					.append("</sap:member-title></app:collection>");
		}
		b.append("</app:workspace></app:service>");
		return b.toString();
	}

	String metadata() {
		String ns = data.namespace;
		StringBuilder b = new StringBuilder(XML_DECL);
		b.append("<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\" xmlns:m=\"")
				.append(StubData.NS_M).append("\" xmlns:sap=\"http://www.sap.com/Protocols/SAPData\">");
		b.append("<edmx:DataServices m:DataServiceVersion=\"2.0\">");
		b.append("<Schema Namespace=\"").append(ns).append("\" xml:lang=\"en\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">");
		for (Type t : data.types.values()) {
			b.append("<EntityType Name=\"").append(t.name).append('"');
			if (t.media) {
				b.append(" m:HasStream=\"true\"");
			}
			b.append("><Key>");
			for (String key : t.keys) {
				b.append("<PropertyRef Name=\"").append(key).append("\"/>");
			}
			b.append("</Key>");
			for (Prop p : t.props.values()) {
				b.append("<Property Name=\"").append(p.name).append("\" Type=\"").append(p.type)
						.append("\" Nullable=\"").append(p.nullable).append("\" sap:label=\"").append(esc(p.label)).append("\"/>");
			}
			for (Nav n : t.navs.values()) {
				String assoc = t.name + "_" + n.name;
				b.append("<NavigationProperty Name=\"").append(n.name).append("\" Relationship=\"").append(ns).append('.')
						.append(assoc).append("\" FromRole=\"FromRole_").append(assoc).append("\" ToRole=\"ToRole_")
						.append(assoc).append("\"/>");
			}
			b.append("</EntityType>");
		}
		for (Type t : data.types.values()) {
			for (Nav n : t.navs.values()) {
				String assoc = t.name + "_" + n.name;
				b.append("<Association Name=\"").append(assoc).append("\">");
				b.append("<End Type=\"").append(ns).append('.').append(t.name).append("\" Multiplicity=\"")
						.append(n.refs != null && n.many ? "*" : "1").append("\" Role=\"FromRole_").append(assoc).append("\"/>");
				b.append("<End Type=\"").append(ns).append('.').append(n.to).append("\" Multiplicity=\"")
						.append(n.many ? "*" : "0..1").append("\" Role=\"ToRole_").append(assoc).append("\"/>");
				b.append("</Association>");
			}
		}
		b.append("<EntityContainer Name=\"").append(data.containerName).append("\" m:IsDefaultEntityContainer=\"true\">");
		for (Type t : data.types.values()) {
			b.append("<EntitySet Name=\"").append(t.set).append("\" EntityType=\"").append(ns).append('.').append(t.name)
					.append("\" sap:creatable=\"").append(t.creatable).append("\" sap:updatable=\"").append(t.updatable)
					.append("\" sap:deletable=\"").append(t.deletable).append("\" sap:searchable=\"").append(t.searchable)
					.append("\" sap:pageable=\"false\" sap:content-version=\"1\"/>");
		}
		for (Type t : data.types.values()) {
			for (Nav n : t.navs.values()) {
				String assoc = t.name + "_" + n.name;
				Type target = data.types.get(n.to);
				b.append("<AssociationSet Name=\"").append(assoc).append("Set\" Association=\"").append(ns).append('.')
						.append(assoc).append("\" sap:creatable=\"").append(target.creatable)
						.append("\" sap:updatable=\"false\" sap:deletable=\"false\" sap:content-version=\"1\">");
				b.append("<End EntitySet=\"").append(t.set).append("\" Role=\"FromRole_").append(assoc).append("\"/>");
				b.append("<End EntitySet=\"").append(target.set).append("\" Role=\"ToRole_").append(assoc).append("\"/>");
				b.append("</AssociationSet>");
			}
		}
		for (Func f : data.functions.values()) {
			b.append("<FunctionImport Name=\"").append(f.name).append("\" ReturnType=\"")
					.append(f.collection ? "Collection(" + ns + "." + f.returnType + ")" : ns + "." + f.returnType)
					.append("\" EntitySet=\"").append(f.set).append("\" m:HttpMethod=\"").append(f.method).append("\">");
			for (Map.Entry<String, String> p : f.params.entrySet()) {
				b.append("<Parameter Name=\"").append(p.getKey()).append("\" Type=\"").append(p.getValue())
						.append("\" Mode=\"In\"/>");
			}
			b.append("</FunctionImport>");
		}
		b.append("</EntityContainer></Schema></edmx:DataServices></edmx:Edmx>");
		return b.toString();
	}

	/** A feed document; expand names the navigation properties to inline in each entry. */
	String feed(String path, List<Entity> entities, List<String> expand) {
		StringBuilder b = new StringBuilder(XML_DECL);
		appendFeed(b, path, entities, expand, true);
		return b.toString();
	}

	String entry(Entity e, List<String> expand) {
		StringBuilder b = new StringBuilder(XML_DECL);
		appendEntry(b, e, expand, true);
		return b.toString();
	}

	private void appendFeed(StringBuilder b, String path, List<Entity> entities, List<String> expand, boolean root) {
		b.append("<feed").append(root ? NAMESPACES + " xml:base=\"" + esc(base) + "\"" : "").append('>');
		b.append("<id>").append(esc(base + path)).append("</id>");
		b.append("<title type=\"text\">").append(esc(path)).append("</title>");
		b.append("<updated>").append(now()).append("</updated>");
		b.append("<link href=\"").append(esc(path)).append("\" rel=\"self\" title=\"").append(esc(path)).append("\"/>");
		for (Entity e : entities) {
			appendEntry(b, e, expand, false);
		}
		b.append("</feed>");
	}

	private void appendEntry(StringBuilder b, Entity e, List<String> expand, boolean root) {
		String path = data.path(e);
		String qualified = data.namespace + "." + e.type.name;
		b.append("<entry").append(root ? NAMESPACES + " xml:base=\"" + esc(base) + "\"" : "").append('>');
		b.append("<id>").append(esc(base + path)).append("</id>");
		b.append("<title type=\"text\">").append(esc(path)).append("</title>");
		b.append("<updated>").append(now()).append("</updated>");
		b.append("<category term=\"").append(qualified).append("\" scheme=\"").append(SCHEME).append("\"/>");
		b.append("<link href=\"").append(esc(path)).append("\" rel=\"self\" title=\"").append(e.type.name).append("\"/>");
		b.append("<link href=\"").append(esc(path)).append("\" rel=\"edit\" title=\"").append(e.type.name).append("\"/>");
		if (e.type.media) {
			b.append("<link href=\"").append(esc(path)).append("/$value\" rel=\"edit-media\" type=\"")
					.append(esc(mime(e))).append("\" title=\"").append(e.type.name).append("\"/>");
		}
		for (Nav n : e.type.navs.values()) {
			String navPath = path + "/" + n.name;
			b.append("<link href=\"").append(esc(navPath)).append("\" rel=\"").append(RELATED).append(n.name)
					.append("\" type=\"application/atom+xml;type=").append(n.many ? "feed" : "entry")
					.append("\" title=\"").append(n.name).append('"');
			if (expand != null && expand.contains(n.name)) {
				b.append("><m:inline>");
				List<Entity> targets = data.navigate(e, n);
				if (n.many) {
					appendFeed(b, navPath, targets, null, false);
				} else if (!targets.isEmpty()) {
					appendEntry(b, targets.get(0), null, false);
				}
				b.append("</m:inline></link>");
			} else {
				b.append("/>");
			}
		}
		StringBuilder props = new StringBuilder("<m:properties>");
		for (Prop p : e.type.props.values()) {
			String value = e.get(p.name);
			props.append("<d:").append(p.name);
			if (!"Edm.String".equals(p.type)) {
				props.append(" m:type=\"").append(p.type).append('"');
			}
			if (value == null) {
				props.append(" m:null=\"true\"/>");
			} else {
				props.append('>').append(esc(value)).append("</d:").append(p.name).append('>');
			}
		}
		props.append("</m:properties>");
		if (e.type.media) {
			b.append("<content type=\"").append(esc(mime(e))).append("\" src=\"").append(esc(path)).append("/$value\"/>");
			b.append(props);
		} else {
			b.append("<content type=\"application/xml\">").append(props).append("</content>");
		}
		b.append("</entry>");
	}

	private static String mime(Entity e) {
		return e.mediaMime != null ? e.mediaMime : "application/octet-stream";
	}

	/** The OData error document, sent with Content-Type application/xml. */
	static String error(String code, String message) {
		return XML_DECL + "<error xmlns=\"" + StubData.NS_M + "\"><code>" + esc(code) + "</code><message xml:lang=\"en\">"
				+ esc(message) + "</message><innererror><transactionid>" + Long.toHexString(System.nanoTime())
				+ "</transactionid><errordetails><errordetail><code>" + esc(code) + "</code><message>" + esc(message)
				+ "</message><severity>error</severity></errordetail></errordetails></innererror></error>";
	}
}
