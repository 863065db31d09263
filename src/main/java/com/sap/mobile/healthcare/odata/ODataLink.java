package com.sap.mobile.healthcare.odata;

import java.io.Serializable;

/**
 * An OData link as specified.
 * 
 */
public interface ODataLink extends Serializable {

	/**
	 * Returns the relation of the link.
	 * 
	 * @return The relation of the link.
	 */
	String getRel( );

	/**
	 * Returns the target URL of the link.
	 * 
	 * @return The target URL of the link.
	 */
	String getHref( );

	/**
	 * Returns the title of the link. Not mandatory.
	 * 
	 * @return The title of the link.
	 */
	String getTitle( );

	/**
	 * Returns the content type of the link. Not mandatory.
	 * 
	 * @return The content type of the link.
	 */
	String getContentType( );

	/**
	 * Returns true if this links is the self link of its containing entry or
	 * collection.
	 * 
	 * @return True if this links is the self link of its containing entry or
	 *         collection.
	 */
	boolean isSelfLink( );
}
