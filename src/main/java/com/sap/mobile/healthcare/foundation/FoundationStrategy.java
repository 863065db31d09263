package com.sap.mobile.healthcare.foundation;

import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.CacheControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.CompatibilityControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.requests.CreateBinaryRequest;
import com.sap.mobile.healthcare.foundation.requests.CreateEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.DeleteEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.FunctionRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadBinaryRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadRawRequest;
import com.sap.mobile.healthcare.foundation.requests.UpdateEntryRequest;

import java.io.Serializable;
import java.util.List;

/**
 * An abstract factory that sends and receives requests
 *
 */
public interface FoundationStrategy extends Serializable {

	/**
	 * 	Initializes the Foundation Strategy with properties object
	 * @param foundationProperties the Foundation Properties
	 */
	public void initialise(FoundationProperties foundationProperties);

	/**
	 * resets the foundation strategy and reloads the foundation properties
	 * @param foundationProperties the foundation properties
	 */
	public void reset(FoundationProperties foundationProperties);

	/**
	 * 
	 * Sets the Foundation CredentialsProvider
	 * @param cp the credentials provider
	 */
	public void setCredentialsProvider(CredentialsProvider cp);

	/**
	 * Sends a create entry request
	 * @param commandRequest the create entry request
	 * @return the response containing the created DataEntry
	 * @throws BackendConnectionException
	 * @throws AuthenticationException
	 * @throws DataFormatException
	 */
	public Response<DataEntry> sendRequest(CreateEntryRequest commandRequest)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException;

	/**
	 * Updates the DataEntry
	 * @param updateEntryRequest the update entry request
	 * @return the empty response
	 * @throws DataFormatException
	 * @throws AuthenticationException
	 * @throws BackendConnectionException
	 */

	public Response<Void> sendRequest(UpdateEntryRequest updateEntryRequest)
			throws BackendConnectionException, DataFormatException,
			AuthenticationException;

	/**
	 * Deletes the DataEntry
	 * @param request the delete entry request
	 * @return the empty response
	 * @throws DataFormatException
	 * @throws AuthenticationException
	 * @throws BackendConnectionException
	 */

	public Response<Void> sendRequest(DeleteEntryRequest request) throws BackendConnectionException, DataFormatException,
			AuthenticationException;

	/**
	 * sends a dataEntry request
	 * @param request the dataEntry request
	 * @return dataEntry the dataEntry that was queried
	 * @throws BackendConnectionException
	 * @throws AuthenticationException 
	 * @throws DataFormatException 
	 */
	public Response<DataEntry> sendRequest(ReadEntryRequest request) throws BackendConnectionException, AuthenticationException, DataFormatException;

	/**
	 * Sends a read entries request
	 * @param request the read entries request
	 * @return entries the list of dataEntries
	 */
	public Response<List<DataEntry>> sendRequest(ReadEntriesRequest request) throws BackendConnectionException,
			AuthenticationException, DataFormatException;

	/**
	 * Sends a read raw request
	 * @param request the request
	 * @return the binary data
	 */
	public Response<Blob> sendRequest(ReadRawRequest request)
			 throws BackendConnectionException, AuthenticationException,
			DataFormatException;
	
	
	/**
	 * Reads binary content addressed by a binary entry type, unlike the ReadRawRequest overload;
	 * both return the content as a Blob.
	 */
	public Response<Blob> sendRequest(ReadBinaryRequest readBinaryRequest)
					 throws BackendConnectionException, AuthenticationException,
					DataFormatException;
	
	/**
	 * Sends a create binary request
	 * @param request the request
	 * @return the empty response
	 */
	public Response<Void> sendRequest(CreateBinaryRequest request)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException;
	

	/**
	 * Sends a function request
	 * @param request the function request
	 * @return dataEntries the list of dataEntries
	 * @throws DataFormatException
	 * @throws AuthenticationException
	 * @throws BackendConnectionException
	 */
	public Response<List<DataEntry>> sendRequest(FunctionRequest request) throws BackendConnectionException, AuthenticationException,
			DataFormatException;

	/**
	 * Returns the request builder
	 * @return requestBuilder The request builder
	 */
	public RequestBuilder getRequestBuilder()
			throws RequestBuilderException;

	/**
	 * Gets the Cache Control API.
	 * 
	 * @return the Cache Control API
	 * @throws CacheControlUnsupportedException
	 *             if the Cache Control API is a currently unsupported operation
	 */
	CacheControl getCacheControl() throws CacheControlUnsupportedException;

	/**
	 * Gets the Compatibility Control API.
	 * 
	 * @return the Compatibility Control API
	 * @throws CompatibilityControlUnsupportedException
	 *             if the Compatibility Control API is unsupported
	 */
	CompatibilityControl getCompatibilityControl()
			throws CompatibilityControlUnsupportedException;

	/**
	 * Terminates the connection to the client and shuts down all resource used by the client
	 * Foundation Service must not be used after invoking shutdown()
	 */
	void shutdown();

}
