/*
 * Declares the client entry point to the backend. A caller obtains a RequestBuilder, builds a
 * typed request and passes it to the sendRequest overload for that type. The overload returns a
 * Response typed by what comes back: a DataEntry, a list of them, a Blob or Void. The credentials
 * provider and the optional cache and compatibility controls are reached through the same object.
 */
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

public interface Foundation extends Serializable {
	/**
	 * Takes the source of a username and password.
	 */
	public void setCredentialsProvider(CredentialsProvider credentialsProvider);

	/**
	 * Every sendRequest overload declares the same three checked exceptions, covering connection,
	 * authentication and data-format failures. Create returns the new entry, while update, delete
	 * and create-binary return Response<Void>, so those give the caller no data back.
	 */
	public Response<DataEntry> sendRequest(CreateEntryRequest request)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException;

	public Response<Void> sendRequest(UpdateEntryRequest request)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException;

	public Response<Void> sendRequest(DeleteEntryRequest request)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException;

	/**
	 * A single-entry read yields one DataEntry, while ReadEntriesRequest and FunctionRequest both
	 * yield a list.
	 */
	public Response<DataEntry> sendRequest(ReadEntryRequest request)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException;

	public Response<List<DataEntry>> sendRequest(ReadEntriesRequest request)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException;

	/**
	 * Raw and binary reads both yield a Blob holding bytes and a mime type.
	 */
	public Response<Blob> sendRequest(ReadRawRequest request)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException;
	
	
	public Response<Blob> sendRequest(ReadBinaryRequest readBinaryRequest) throws BackendConnectionException, AuthenticationException, DataFormatException;

	public Response<Void> sendRequest(CreateBinaryRequest request)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException;

	public Response<List<DataEntry>> sendRequest(FunctionRequest request)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException;

	public RequestBuilder getRequestBuilder() throws RequestBuilderException;

	/**
	 * Cache and compatibility controls are optional: each getter declares its own unsupported
	 * exception, so callers must handle the case where no control is available.
	 */
	public CacheControl getCacheControl()
			throws CacheControlUnsupportedException;

	public CompatibilityControl getCompatibilityControl()
			throws CompatibilityControlUnsupportedException;

	/**
	 * Terminates the connection to the client and shuts down all resource
	 * used by the client Foundation Service must not be used after invoking
	 * shutdown()
	 */
	public void shutdown();

	/**
	 * Resets the client
	 */
	public void reset();

}
