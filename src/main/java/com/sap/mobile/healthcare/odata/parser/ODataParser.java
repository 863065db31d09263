/*
 * Turns OData XML (service documents, schemas, collections, single entries and errors) into model
 * objects. Every method runs the same sequence: create a fresh XmlParser and a root handler,
 * register the handler, turn on namespace prefix removal, parse the whole input, then read the
 * result from the handler. The class has no fields and each call builds its own parser and
 * handler, so one instance can serve many calls. The InputStream and Reader overloads differ only
 * in what is passed to parse. Collections and single entries use the same root handler built from
 * the schema and entity set name; only the getter read after parsing differs.
 */
package com.sap.mobile.healthcare.odata.parser;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.ODataError;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.handlers.ODataRootErrorHandler;
import com.sap.mobile.healthcare.odata.parser.handlers.ODataRootHandler;
import com.sap.mobile.healthcare.odata.parser.metadata.handlers.RootSchemaHandler;
import com.sap.mobile.healthcare.odata.parser.metadata.handlers.RootServiceDocumentHandler;
import com.sap.mobile.healthcare.xml.XmlParser;

import java.io.InputStream;
import java.io.Reader;

public class ODataParser {
	
	public ServiceDocument parseServiceDocument(InputStream is) {
		XmlParser xmlParser = new XmlParser();
		RootServiceDocumentHandler serviceDocumentHandler = new RootServiceDocumentHandler();
		xmlParser.setContentHandler(serviceDocumentHandler);
		// The handlers compare tags with bare names such as "feed", "entry" and "properties", so
		// this flag is set before parsing.
		xmlParser.setRemoveNamespacePrefix(true);
		// Parsing runs to the end of the input before the handler is asked for its result, so the
		// getter reports whatever the callbacks built.
		xmlParser.parse(is);
		return serviceDocumentHandler.getServiceDocument();
	}

	public ServiceDocument parseServiceDocument(Reader r) {
		XmlParser xmlParser = new XmlParser();
		RootServiceDocumentHandler serviceDocumentHandler = new RootServiceDocumentHandler();
		xmlParser.setContentHandler(serviceDocumentHandler);
		xmlParser.setRemoveNamespacePrefix(true);
		xmlParser.parse(r);
		return serviceDocumentHandler.getServiceDocument();
	}
	
	/**
	 * Mirrors service document parsing, with a schema handler in place of the service document
	 * handler.
	 */
	public Schema parseSchema(InputStream is) {
		XmlParser xmlParser = new XmlParser();
		RootSchemaHandler schemaHandler = new RootSchemaHandler();
		xmlParser.setContentHandler(schemaHandler);
		xmlParser.setRemoveNamespacePrefix(true);
		xmlParser.parse(is);
		return schemaHandler.getSchema();
	}

	public Schema parseSchema(Reader r) {
		XmlParser xmlParser = new XmlParser();
		RootSchemaHandler schemaHandler = new RootSchemaHandler();
		xmlParser.setContentHandler(schemaHandler);
		xmlParser.setRemoveNamespacePrefix(true);
		xmlParser.parse(r);
		return schemaHandler.getSchema();
	}
	
	public ODataCollection parseODataCollection(InputStream is, Schema metadata, 
			String entitySetName) {
		XmlParser xmlParser = new XmlParser();
		// The schema and entity set name go to the root handler; the nested handlers use the
		// schema to resolve entity types from category terms and self links.
		ODataRootHandler oDataRootHandler = new ODataRootHandler(metadata, entitySetName);
		xmlParser.setContentHandler(oDataRootHandler);
		xmlParser.setRemoveNamespacePrefix(true);
		xmlParser.parse(is);
		return oDataRootHandler.getODataCollection();
	}

	public ODataCollection parseODataCollection(Reader r, Schema metadata, 
			String entitySetName) {
		XmlParser xmlParser = new XmlParser();
		ODataRootHandler oDataRootHandler = new ODataRootHandler(metadata, entitySetName);
		xmlParser.setContentHandler(oDataRootHandler);
		xmlParser.setRemoveNamespacePrefix(true);
		xmlParser.parse(r);
		return oDataRootHandler.getODataCollection();
	}

	public ODataEntry parseODataEntry(InputStream is, Schema metadata, 
			String entitySetName) {
		XmlParser xmlParser = new XmlParser();
		ODataRootHandler oDataRootHandler = new ODataRootHandler(metadata, entitySetName);
		xmlParser.setContentHandler(oDataRootHandler);
		xmlParser.setRemoveNamespacePrefix(true);
		xmlParser.parse(is);
		// Same root handler as for collections, but here the single-entry result is read.
		return oDataRootHandler.getODataEntry();
	}

	public ODataEntry parseODataEntry(Reader r, Schema metadata, 
			String entitySetName) {
		XmlParser xmlParser = new XmlParser();
		ODataRootHandler oDataRootHandler = new ODataRootHandler(metadata, entitySetName);
		xmlParser.setContentHandler(oDataRootHandler);
		xmlParser.setRemoveNamespacePrefix(true);
		xmlParser.parse(r);
		return oDataRootHandler.getODataEntry();
	}

	public ODataError parseODataError(InputStream is) {
		XmlParser xmlParser = new XmlParser();
		// The error root handler is built without a schema.
		ODataRootErrorHandler oDataRootHandler = new ODataRootErrorHandler();
		xmlParser.setContentHandler(oDataRootHandler);
		xmlParser.setRemoveNamespacePrefix(true);
		xmlParser.parse(is);
		return oDataRootHandler.getODataError();
	}

	public ODataError parseODataError(Reader r) {
		XmlParser xmlParser = new XmlParser();
		ODataRootErrorHandler oDataRootHandler = new ODataRootErrorHandler();
		xmlParser.setContentHandler(oDataRootHandler);
		xmlParser.setRemoveNamespacePrefix(true);
		xmlParser.parse(r);
		return oDataRootHandler.getODataError();
	}
}
