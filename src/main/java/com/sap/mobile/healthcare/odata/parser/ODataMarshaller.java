package com.sap.mobile.healthcare.odata.parser;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.impl.ODataCollectionImpl;
import com.sap.mobile.healthcare.odata.impl.ODataEntryImpl;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.exceptions.ODataParserException;
import com.sap.mobile.healthcare.odata.parser.marshallers.ODataCollectionMarshaller;
import com.sap.mobile.healthcare.odata.parser.marshallers.ODataEntryMarshaller;

import java.io.Serializable;

/**
 * This class can be used to create XML strings (OData specification conform
 * Atom coded) from {@link ODataEntry} and {@link ODataCollection} instances.
 * <p>
 * This class supports writing out OData entries and OData collections.
 * </p>
 * 
 */
public class ODataMarshaller implements Serializable
{
	// /////////////////////////////////////////////////////////////////////////////////////////
	// Generated variables.
	// /////////////////////////////////////////////////////////////////////////////////////////

	private static final long serialVersionUID = 6078441461309932508L;

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Variables.
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The {@link Schema} instance for the marshaller to utilize.
	 */
	private Schema schema;

	/**
	 * The {@link ServiceDocument} instance for the marshaller to utilize.
	 */
	private ServiceDocument serviceDocument;

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Constructors.
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new {@link ODataMarshaller} instance.
	 * 
	 * 
	 * @param schema
	 *            The {@link Schema} instance to utilize for marshalling (must
	 *            not be <code>NULL</code>).
	 * @param serviceDocument
	 *            The {@link ServiceDocument} instance to utilize for
	 *            marshalling (must not be <code>NULL</code>).
	 * 
	 * @throws IllegalArgumentException
	 *             One of the arguments is <code>NULL</code>.
	 */
	public ODataMarshaller(Schema schema, ServiceDocument serviceDocument)
	{
		// Both arguments are checked once here because each marshal call passes them on to a new
		// per-call marshaller without checking again.
		if (schema == null)
			throw new IllegalArgumentException("Schema must not be null!");

		if (serviceDocument == null)
			throw new IllegalArgumentException("Service Document must not be null!");

		this.schema = schema;
		this.serviceDocument = serviceDocument;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Public Interface.
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns an XML document string representation for the given
	 * {@link ODataCollection} instance. In summary, the returned XML document
	 * string portrays the passed in collection instance.
	 * <p>
	 * Example XML markup for output:
	 * 
	 * <pre>
	 * &lt;?xml version="1.0" encoding="utf-8"?&gt;
	 * &lt;feed xmlns:d="http://schemas.microsoft.com/ado/2007/08/dataservices"
	 *       xmlns:m="http://schemas.microsoft.com/ado/2007/08/dataservices/metadata"
	 *       xmlns="http://www.w3.org/2005/Atom"&gt;
	 * 	&lt;id&gt;http://services.odata.org/Northwind/Northwind.svc/Orders&lt;/id&gt;
	 * 	&lt;title type="text"&gt;Orders&lt;/title&gt;
	 * &lt;/feed&gt;
	 * </pre>
	 * 
	 * </p>
	 * 
	 * 
	 * @param collection
	 *            The {@link ODataCollection} instance to write out (must not be
	 *            <code>NULL</code>).
	 * 
	 * @return The given OData collection instance marshalled as XML string (one
	 *         XML document string).
	 * 
	 * @throws IllegalArgumentException
	 *             The given <em>collection</em> parameter is <code>NULL</code>
	 *             or refers to an unsupported OData collection implementation.
	 * 
	 * @throws ODataParserException
	 *             Marshalling the collection failed.
	 */
	public String marshalCollection(ODataCollection collection)
			throws ODataParserException
	{
		if (collection == null)
			throw new IllegalArgumentException("Collection must not be null!");

		// The concrete marshaller accepts only the implementation class, so other ODataCollection
		// implementations are refused before any output is produced.
		if (!(collection instanceof ODataCollectionImpl))
			throw new IllegalArgumentException("Unsupported ODataCollection implementation!");

		// A fresh marshaller is built for every call, so no document state carries over between
		// calls on this instance.
		ODataCollectionMarshaller marshaller = new ODataCollectionMarshaller(schema, serviceDocument);
		// The document must be started before marshal and ended before getXML; reordering these
		// calls would leave the XML incomplete.
		marshaller.startDocument();
		marshaller.marshal((ODataCollectionImpl) collection);
		marshaller.endDocument();
		return marshaller.getXML();
	}

	/**
	 * Returns an XML document string representation for the given
	 * {@link ODataEntry} instance. In summary, the returned XML document string
	 * portrays the passed in entry instance.
	 * <p>
	 * <u>Example XML markup</u>:
	 * 
	 * <pre>
	 * &lt;?xml version="1.0" encoding="utf-8"?&gt;
	 * &lt;entry xmlns:d="http://schemas.microsoft.com/ado/2007/08/dataservices"
	 *        xmlns:m="http://schemas.microsoft.com/ado/2007/08/dataservices/metadata"
	 *        xmlns="http://www.w3.org/2005/Atom"&gt;
	 * 	&lt;category scheme="http://schemas.microsoft.com/ado/2007/08/dataservices/scheme"
	 *            term="ODataSample.Order" /&gt;
	 * 	&lt;id&gt;http://services.odata.org/Northwind/Northwind.svc/Orders(123)&lt;/id&gt;
	 * 	&lt;title type="text"&gt;Order&lt;/title&gt;
	 * 	&lt;updated&gt;2010-01-01T01:00:00Z&lt;/updated&gt;
	 * 	&lt;author&gt;
	 * 		&lt;name /&gt;
	 *  &lt;/author&gt;
	 * &lt;content type="application/xml"&gt;
	 * 	&lt;m:properties xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
	 *                  xmlns:xsd="http://www.w3.org/2001/XMLSchema"&gt;
	 * 		&lt;d:RequiredDate xsi:type="Edm.DateTime"&gt;2009-01-30T01:00:00Z&lt;/d:RequiredDate&gt;
	 *   &lt;/m:properties&gt;
	 * &lt;/content&gt;
	 * &lt;/entry&gt;
	 * </pre>
	 * 
	 * </p>
	 * 
	 * 
	 * @param entryData
	 *            The {@link ODataEntry} instance to write out (must not be
	 *            <code>NULL</code>).
	 * 
	 * @return The given OData entry instance marshalled as XML string (one
	 *         XML document string).
	 * 
	 * @throws IllegalArgumentException
	 *             The given <em>entryData</em> parameter is <code>NULL</code> or
	 *             refers to an unsupported OData object implementation.
	 * @throws ODataParserException
	 *             Marshalling the entry failed.
	 */
	public String marshalEntry(ODataEntry entryData)
			throws ODataParserException
	{
		if (entryData == null)
			throw new IllegalArgumentException("Entry must not be null!");

		if (!(entryData instanceof ODataEntryImpl))
			throw new IllegalArgumentException("Unsupported ODataEntry implementation!");

		// As with collections, a new marshaller per call keeps separate entries from sharing
		// output.
		ODataEntryMarshaller marshaller = new ODataEntryMarshaller(schema, serviceDocument);
		marshaller.startDocument();
		// The cast is safe only because of the instanceof check above.
		marshaller.marshal((ODataEntryImpl) entryData);
		marshaller.endDocument();
		return marshaller.getXML();
	}
}
