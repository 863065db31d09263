package com.sap.mobile.healthcare.model.base.entities;

/**
 * 
 * 
 * User represents a schematic input type for abstract mapping to various data
 * sources such as ATNA feed or OData service.
 * 
 * 
 */
public interface User extends Entity {
	public String getName();

	public String getTitle();

	public String getLastName();

	public String getFirstName();

	public String getMiddleName();

	public String getLogin();
	
	/**
	 * Identifier of the user in the dictation system.
	 */
	public String getNuanceId();
}
