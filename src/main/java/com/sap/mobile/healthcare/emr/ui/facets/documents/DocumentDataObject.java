package com.sap.mobile.healthcare.emr.ui.facets.documents;

import com.sap.mobile.healthcare.model.services.documents.Document;

import java.io.Serializable;

/**
 * Data Object which contains all information needed to open a document in an external reader application.
 * 
 */
public class DocumentDataObject implements Serializable {

	/**
	 * Keep this fixed so already-serialized intent extras still deserialize.
	 */
	private static final long serialVersionUID = -6710788225343343234L;

	/**
	 * Intent extra key that DocumentActivity reads this object from.
	 */
	public static final String DOCUMENT_DATA_OBJECT = "documentDataObject";

	/** The external viewer which is used to open Documents **/
	private String externalViewerAppID;

	/** The Document which will be opened. **/
	private Document document;

	/**
	 * A null or empty externalViewerAppID lets the system pick a viewer.
	 */
	public DocumentDataObject(String externalViewerAppID, Document document) {
		this.externalViewerAppID = externalViewerAppID;
		this.document = document;
	}

	public String getExternalViewerAppID() {
		return externalViewerAppID;
	}

	public Document getDocument() {
		return document;
	}

}
