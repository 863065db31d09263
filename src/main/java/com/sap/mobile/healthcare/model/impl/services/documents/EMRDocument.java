package com.sap.mobile.healthcare.model.impl.services.documents;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.documents.Document;

import java.util.Date;
import java.util.Set;

/**
 * The Class EMRDocument. This class represents a document in the data model.
 */
public class EMRDocument extends EMREntity implements Document {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 3211093744713179045L;

	/** The Constant for Entity Type. */
	public static final String ENTITY_TYPE = "MOBILE_EMR.Document";

	/** The Constant for OData attribute ID. */
	private static final String K_ID = "Id";

	/** The Constant for OData attribute Type. */
	private static final String K_TYPE = "Type";

	/** The Constant for OData attribute Title. */
	private static final String K_TITLE = "Title";

	/** The Constant for OData attribute Short Text. */
	private static final String K_SHORT_TEXT = "ShortText";

	/** The Constant for OData attribute Text. */
	private static final String K_TEXT = "Text";

	/** The Constant for OData attribute Service Department. */
	private static final String K_SERVICE_DEPARTMENT = "ServiceDepartment";

	/** The Constant for OData attribute Document Creator. */
	private static final String K_DOCUMENT_CREATOR = "DocumentCreator";

	/** The Constant for OData attribute Status. */
	private static final String K_STATUS = "Status";

	/** The Constant for OData attribute Timestamp. */
	private static final String K_TIMESTAMP = "Timestamp";

	/**
	 * Returns a mapping strategy object that provides functionality to create an EMRDocument instance from a passed data entry and also to
	 * retrieve a data entry from an EMRDocument instance.
	 */
	public static final MappingStrategy<EMRDocument> MAPPING_STRATEGY = new MappingStrategy<EMRDocument>() {

		// Builds a document from a data entry; every attribute is copied as it stands, so a
		// missing attribute simply leaves its field at whatever the entry's getter returns.
		@Override
		public EMRDocument map(DataEntry entry) {
			EMRDocument doc = new EMRDocument();
			doc.setId(entry.getString(K_ID));
			doc.setType(entry.getString(K_TYPE));
			doc.setTitle(entry.getString(K_TITLE));
			doc.setShortText(entry.getString(K_SHORT_TEXT));
			doc.setText(entry.getString(K_TEXT));
			doc.setServiceDepartment(entry.getString(K_SERVICE_DEPARTMENT));
			doc.setDocumentCreator(entry.getString(K_DOCUMENT_CREATOR));
			doc.setStatus(entry.getString(K_STATUS));
			// The timestamp is the only attribute read as a date; all the others are read as
			// strings.
			doc.setTimestamp(entry.getDate(K_TIMESTAMP));
			// Association links such as self are copied as well, because the services later use
			// them to build follow-up requests; without them getBinary would have no link to read
			// from.
			Set<String> associationKeys = entry.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = entry.getAssociation(key);
				doc.setAssociation(key, assoc);
			}
			return doc;
		}

		// Reverse mapping; it must write the same attribute keys that the reading map uses so that
		// a document survives a round trip unchanged.
		@Override
		public DataEntry map(EMRDocument doc, DataEntry.Factory factory) {
			DataEntry entry = factory.newDataEntry(EMRDocument.ENTITY_TYPE);
			entry.setString(K_ID, doc.getId());
			entry.setString(K_TYPE, doc.getType());
			entry.setString(K_TITLE, doc.getTitle());
			entry.setString(K_SHORT_TEXT, doc.getShortText());
			entry.setString(K_TEXT, doc.getText());
			entry.setString(K_SERVICE_DEPARTMENT, doc.getServiceDepartment());
			entry.setString(K_DOCUMENT_CREATOR, doc.getDocumentCreator());
			entry.setString(K_STATUS, doc.getStatus());
			entry.setDate(K_TIMESTAMP, doc.getTimestamp());

			// Associations are added back onto the entry so that the links are kept for a document
			// written through the factory.
			Set<String> associationKeys = doc.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = doc.getAssociation(key);
				entry.addAssociation(key, assoc);
			}
			return entry;
		}

		// Resolves an OData attribute name to the matching property value; this allows values to
		// be looked up by name, for example when filtering or sorting.
		@Override
		public Object getEntityAttribute(EMRDocument doc, String oDataAttributeName) {
			// The name must match one of the K_ constants exactly, including case; "title" does
			// not match "Title".
			Object value;
			if (K_ID.equals(oDataAttributeName)) {
				value = doc.getId();
			} else if (K_TYPE.equals(oDataAttributeName)) {
				value = doc.getType();
			} else if (K_TITLE.equals(oDataAttributeName)) {
				value = doc.getTitle();
			} else if (K_SHORT_TEXT.equals(oDataAttributeName)) {
				value = doc.getShortText();
			} else if (K_TEXT.equals(oDataAttributeName)) {
				value = doc.getText();
			} else if (K_SERVICE_DEPARTMENT.equals(oDataAttributeName)) {
				value = doc.getServiceDepartment();
			} else if (K_DOCUMENT_CREATOR.equals(oDataAttributeName)) {
				value = doc.getDocumentCreator();
			} else if (K_STATUS.equals(oDataAttributeName)) {
				value = doc.getStatus();
			} else if (K_TIMESTAMP.equals(oDataAttributeName)) {
				value = doc.getTimestamp();
			} else {
				// An unknown name fails loudly rather than returning null, so a null result always
				// means the property itself is unset.
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName + "' cannot be mapped to an entity property.");
			}
			return value;
		}
	};

	/** The id. */
	private String id;

	/** The type. */
	private String type;

	/** The title. */
	private String title;

	/** The short text. */
	private String shortText;

	/** The text. */
	private String text;

	/** The service department. */
	private String serviceDepartment;

	/** The document creator. */
	private String documentCreator;

	/** The status. */
	private String status;

	/** The timestamp. */
	private Date timestamp;

	/**
	 * Instantiates a new EMR document.
	 */
	public EMRDocument() {
		super();
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 * @see com.sap.mobile.healthcare.model.services.documents.Document#getId()
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 * @see com.sap.mobile.healthcare.model.services.documents.Document#getType()
	 */
	@Override
	public String getType() {
		return type;
	}

	/**
	 * Gets the qualified type.
	 *
	 * @return the qualified type
	 * @see com.sap.mobile.healthcare.model.services.documents.Document#getQualifiedType()
	 */
	@Override
	public DocumentType getQualifiedType() {
		// The type is parsed on every call rather than stored, so it always reflects the current
		// type string.
		return DocumentType.fromString(type);
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 * @see com.sap.mobile.healthcare.model.services.documents.Document#getTitle()
	 */
	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * Gets the short text.
	 *
	 * @return the short text
	 * @see com.sap.mobile.healthcare.model.services.documents.Document#getShortText()
	 */
	@Override
	public String getShortText() {
		return shortText;
	}

	/**
	 * Gets the text.
	 *
	 * @return the text
	 * @see com.sap.mobile.healthcare.model.services.documents.Document#getText()
	 */
	@Override
	public String getText() {
		return text;
	}

	/**
	 * Gets the service department.
	 *
	 * @return the service department
	 * @see com.sap.mobile.healthcare.model.services.documents.Document#getServiceDepartment()
	 */
	@Override
	public String getServiceDepartment() {
		return serviceDepartment;
	}

	/**
	 * Gets the document creator.
	 *
	 * @return the document creator
	 * @see com.sap.mobile.healthcare.model.services.documents.Document#getDocumentCreator()
	 */
	@Override
	public String getDocumentCreator() {
		return documentCreator;
	}

	/**
	 * Gets the status.
	 *
	 * @return the status
	 * @see com.sap.mobile.healthcare.model.services.documents.Document#getStatus()
	 */
	@Override
	public String getStatus() {
		return status;
	}

	/**
	 * Gets the timestamp.
	 *
	 * @return the timestamp
	 * @see com.sap.mobile.healthcare.model.services.documents.Document#getTimestamp()
	 */
	@Override
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Sets the id.
	 *
	 * @param id
	 *            the new id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Sets the type.
	 *
	 * @param type
	 *            the new type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Sets the title.
	 *
	 * @param title
	 *            the new title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Sets the short text.
	 *
	 * @param shortText
	 *            the new short text
	 */
	public void setShortText(String shortText) {
		this.shortText = shortText;
	}

	/**
	 * Sets the text.
	 *
	 * @param text
	 *            the new text
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Sets the service department.
	 *
	 * @param serviceDepartment
	 *            the new service department
	 */
	public void setServiceDepartment(String serviceDepartment) {
		this.serviceDepartment = serviceDepartment;
	}

	/**
	 * Sets the document creator.
	 *
	 * @param documentCreator
	 *            the new document creator
	 */
	public void setDocumentCreator(String documentCreator) {
		this.documentCreator = documentCreator;
	}

	/**
	 * Sets the status.
	 *
	 * @param status
	 *            the new status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Sets the timestamp.
	 *
	 * @param timestamp
	 *            the new timestamp
	 */
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Null fields are printed as "null" by StringBuilder.append, so a partly filled document
		// can still be printed.
		StringBuilder b = new StringBuilder();
		b.append("Document:\n");
		b.append("-- Id:                 ").append(id).append("\n");
		b.append("-- Type:               ").append(type).append("\n");
		b.append("-- Title:              ").append(title).append("\n");
		b.append("-- Short Text:         ").append(shortText).append("\n");
		b.append("-- Text:               ").append(text).append("\n");
		b.append("-- Service Department: ").append(serviceDepartment).append("\n");
		b.append("-- Document Creator:   ").append(documentCreator).append("\n");
		b.append("-- Status:             ").append(status).append("\n");
		b.append("-- Timestamp:          ").append(timestamp).append("\n");

		return b.toString();
	}

}
