package com.sap.mobile.healthcare.odata;

import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.NavigationProperty;

import java.util.List;

/**
 * A link that may has content, it's so called inline content.
 * 
 */
public interface ODataEntryLink extends ODataLink {

	/**
	 * Returns the navigation property this link belongs to.
	 * 
	 * @return The navigation property.
	 */
	NavigationProperty getNavigationProperty( );

	/**
	 * Returns the entity type this link belongs to.
	 * 
	 * @return The entity type.
	 */
	EntityType getSourceType( );

	/**
	 * Returns the target entity type of this link.
	 * 
	 * @return The target entity type.
	 */
	EntityType getTargetType( );

	/**
	 * Returns true if this is a edit link.
	 * 
	 * @return True if this is a edit link.
	 */
	boolean isEditLink( );

	/**
	 * Returns true if this is a edit media link.
	 * 
	 * @return True if this is a edit media link.
	 */
	boolean isEditMediaLink( );

	/**
	 * Returns the inline content entries of this link.
	 * 
	 * @return The inline content of this link.
	 */
	List<ODataEntry> getInlineEntries( );

	/**
	 * Adds the specified inline entry to this link.
	 */
	boolean addInlineEntry( ODataEntry inlineEntry );

	/**
	 * Tells if this link has inline content.
	 * 
	 * @return If this link has inline content.
	 */
	boolean hasInlineEntries( );

}
