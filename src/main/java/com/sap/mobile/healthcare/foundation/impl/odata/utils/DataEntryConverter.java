package com.sap.mobile.healthcare.foundation.impl.odata.utils;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.impl.DataEntryImpl;
import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.ODataMarshaller;
import com.sap.mobile.healthcare.odata.parser.ODataParser;
import com.sap.mobile.healthcare.odata.parser.exceptions.ODataParserException;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Core OData class to convert between the SAP HC specific abstract model of entries and OData XML.
 * 
 */
public class DataEntryConverter implements Serializable {

	
	/** Class version. */
	private static final long serialVersionUID = 3580518191985811948L;
	/** Logger for this class. */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(DataEntryConverter.class);
	
	/**
	 * Turns OData XML into a DataEntry object.
	 * 
	 * @param schema The metadata.
	 * @param serviceDocument The service definition.
	 * @param oDataXML The OData XML.
	 * @param targetEntityTypeHint Information on the target entity type.
	 * @return The resulting DataEntry.
	 */
	public static DataEntry getDataEntry(Schema schema, ServiceDocument serviceDocument, InputStream oDataXML, String targetEntityTypeHint) {
		
		// A new parser is created on each call, so no parser state is shared between calls. The
		// hint tells the parser which entity type to expect.
		ODataParser parser = new ODataParser();
		ODataEntry oDataEntry = parser.parseODataEntry(oDataXML, schema, targetEntityTypeHint);
		return ODataEntryConverter.convert(oDataEntry, schema, serviceDocument);
	}
	
	/**
	 * Turns OData XML into a List of DataEntry objects.
	 * 
	 * @param schema The metadata.
	 * @param serviceDocument The service definition.
	 * @param oDataXML The OData XML.
	 * @param targetEntityTypeHint Information on the target entity type.
	 * @return The list of resulting DataEntries.
	 */
	public static List<DataEntry> getDataEntries(Schema schema, ServiceDocument serviceDocument, InputStream oDataXML, String targetEntityTypeHint) {
		
		ODataParser parser = new ODataParser();
		// The whole collection is parsed before conversion starts, so an empty feed gives an empty
		// list and no conversion call.
		ODataCollection oDataEntriesCollection = parser.parseODataCollection(oDataXML, schema, targetEntityTypeHint);
		List<ODataEntry> oDataEntries = oDataEntriesCollection.getEntries();
		// The list is presized to the entry count and keeps the feed order.
		List<DataEntry> responseData = new ArrayList<DataEntry>(oDataEntries.size());
		
		for(ODataEntry entry : oDataEntries) {
			DataEntry dataEntry = ODataEntryConverter.convert(entry, schema, serviceDocument);
			responseData.add(dataEntry);
		}
		
		return responseData;
	}
	
	/**
	 * Turns a DataEntry object into OData XML.
	 * 
	 * @param schema The metadata.
	 * @param serviceDocument The service definition.
	 * @param entry The DataEntry to convert.
	 * @return The OData XML.
	 * @throws DataFormatException
	 */
	public static String getODataXML(Schema schema, ServiceDocument serviceDocument, DataEntry entry) throws DataFormatException {
		
		// Only DataEntryImpl is accepted, because ODataEntryConverter casts to it. This turns that
		// case into a checked DataFormatException instead of an IllegalArgumentException.
		if(!(entry instanceof DataEntryImpl)) {
			throw new DataFormatException("Error! Unsupported Data Entry implementation.");
		}
		
		try {
			ODataEntry oDataEntry = ODataEntryConverter.convert(entry, schema, serviceDocument);
			ODataMarshaller marshaller = new ODataMarshaller(schema, serviceDocument);
			return marshaller.marshalEntry(oDataEntry);
		} catch (ODataParserException e) {
			throw new DataFormatException("Error while marshalling DataEntry.", e);
		}
	}
}
