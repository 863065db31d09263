package com.sap.mobile.healthcare.odata;

import com.sap.mobile.healthcare.odata.metadata.EntityType;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * A OData collection as specified.
 * 
 */
public interface ODataCollection extends Serializable {

	/**
	 * Returns the URL of this collection.
	 * 
	 * @return The URL of this collection.
	 */
	String getId( );

	/**
	 * Returns the title of this collection. Not mandatory.
	 * 
	 * @return The title of this collection.
	 */
	String getTitle( );

	/**
	 * Returns a list of all links.
	 * 
	 * @return A list of all links.
	 */
	List<ODataLink> getLinks( );

	/**
	 * Entries held by this collection, including any added through addEntry or addEntries.
	 */
	List<ODataEntry> getEntries( );

	/**
	 * The entity type shared by the entries of this collection.
	 */
	EntityType getEntriesType( );

	/**
	 * Adds an {@link ODataEntry} to the collection
	 * 
	 * @param entry
	 *            The entry.
	 * @return true (as specified by {@link Collection#add})
	 */
	boolean addEntry( ODataEntry entry );

	/**
	 * Adds a collection of {@link ODataEntry} to the collection.
	 * 
	 * @param c
	 *            The entries.
	 * @return true (as specified by {@link Collection#addAll})
	 */
	boolean addEntries( Collection<ODataEntry> c );

}
