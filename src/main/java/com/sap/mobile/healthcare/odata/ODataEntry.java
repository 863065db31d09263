package com.sap.mobile.healthcare.odata;

import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.properties.ODataProperty;

import java.io.Serializable;
import java.util.Collection;

/**
 * A OData entry as specified.
 * 
 */
public interface ODataEntry extends Serializable {

	/**
	 * Returns the id of this entry.
	 * 
	 * @return The id of this entry.
	 */
	String getId( );

	/**
	 * Returns the title of this entry. Not mandatory.
	 * 
	 * @return The title of this entry.
	 */
	String getTitle( );

	/**
	 * Returns the encapsulated properties.
	 * 
	 * @return The encapsulated properties.
	 */
	Collection<ODataProperty> getProperties( );

	/**
	 * Tells if this is a media link entry.
	 * 
	 * @return If this is a media link entry.
	 */
	boolean isMediaLinkEntry( );

	/**
	 * Converts this into a media link entry.
	 * 
	 * @return The media link entry.
	 */
	ODataMediaLinkEntry convertToMediaLinkEntry( );

	/**
	 * Gets the entity type of this entry.
	 * 
	 * @return The entity type of this entry.
	 */
	EntityType getEntityType( );

	/**
	 * Gets a list of all properties that mark this entry as unique.
	 * 
	 * @return A list of all properties that mark this entry as unique.
	 */
	Collection<ODataProperty> getKeyProperties( );

	/**
	 * Gets the collection of links.
	 * 
	 * @return The collection of links.
	 */
	Collection<ODataEntryLink> getLinks( );

	/**
	 * Looks up a single property of this entry by its name.
	 */
	ODataProperty getProperty( String name );

}
