package com.sap.mobile.healthcare.foundation;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds the properties and configuration settings for a client foundation object
 *
 */
public class FoundationProperties implements Serializable{
	/** Serial id; */
	private static final long serialVersionUID = 5411854021827708091L;
	/** Backend Uri String; */
	private String backendUri;
	/** Client id string; */
	private String clientId;
	/** Properties map; */
	private HashMap<String, Object> properties;

	/**
	 * creates a FoundationPropertes object with the backendURI
	 * 
	 * @param backendUri
	 *            the backend URL
	 */
	public FoundationProperties (String backendUri)
	{
		// The map is created before the null check, so the properties map is never null, even when
		// the checks below throw.
		properties = new HashMap<String, Object>();
		// The backend URI is required; a null value is rejected here and in setBackendUri, so
		// getBackendUri never returns null.
		if (backendUri == null){
			throw new IllegalArgumentException("Error! Backend URI may not be null");
		}
		this.backendUri = backendUri;
	}

	/**
	 * Sets backend URI
	 * @param backendUri the backendUri
	 */
	public void setBackendUri (String backendUri) {
		if (backendUri == null){
			throw new IllegalArgumentException("Error! Backend URI may not be null");
		}
		this.backendUri = backendUri;
	}

	/**
	 * Sets the clientId
	 * @param clientId the clientId
	 */
	public void setClientId (String clientId) {
		// Null is rejected, but clientId stays null until this setter is called, so getClientId
		// may still return null.
		if (clientId == null){
			throw new IllegalArgumentException("Error! Client Id may not be null");
		}
		this.clientId = clientId;
	}
	/**
	 * Returns the backend URI
	 * @return backendUri the backed URI
	 */
	public String getBackendUri () {
		return this.backendUri;
	}
	/**
	 * Returns the clientId
	 * @return clientId the clientId
	 */
	public String getClientId () {
		return this.clientId;
	}

	/**
	 * Sets the property
	 * @param propertyName the property name
	 * @param propertyValue the property value
	 */
	public void setProperty (String propertyName, Object propertyValue)
	{
		// A null value may be stored; the two-argument getProperty then treats it the same as an
		// absent key.
		this.properties.put(propertyName, propertyValue);
	}

	/**
	 * Returns the property 
	 * @param propertyName the property name
	 * @return propertyValue the property value
	 */
	public Object getProperty (String propertyName)
	{
		return this.properties.get(propertyName);
	}

	/**
	 * Return the property 
	 * @param propertyName the property name
	 * @param defaultObject the default object to return if the value is null
	 * @return propertyValue the object who is a valid non-null object
	 */
	public Object getProperty (String propertyName, Object defaultObject)
	{
		// A stored null falls through to the default, so the result is only null when
		// defaultObject is null.
		Object returnValue = this.properties.get(propertyName);
		if (returnValue != null)
		{
			return returnValue;
		}
		return defaultObject;
	}
}
