package com.sap.mobile.healthcare.odata;

/**
 * A media link entry.
 * 
 */
public interface ODataMediaLinkEntry extends ODataEntry {

	/**
	 * Returns the mime type of the resource.
	 * 
	 * @return The mime type of the resource.
	 */
	String getMediaResourceMimeType( );

	/**
	 * Returns the URI the resource resides at.
	 * 
	 * @return The URI the resource resides at.
	 */
	String getMediaResourceURI( );

}
