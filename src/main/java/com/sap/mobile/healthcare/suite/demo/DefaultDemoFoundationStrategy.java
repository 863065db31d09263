/*
 * Handles write requests (create entry, update, delete, create binary) locally by returning a
 * newly constructed ResponseImpl without calling the parent. All read-style requests (entry,
 * entries, function, raw, binary read) go unchanged to ODataFoundationStrategy. The cache and
 * context given at construction are only handed to the parent, so any reads see whatever the
 * parent does with them, while writes never reach it.
 */
package com.sap.mobile.healthcare.suite.demo;

import android.content.Context;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.foundation.Blob;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.impl.ODataFoundationStrategy;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.ResponseImpl;
import com.sap.mobile.healthcare.foundation.requests.CreateBinaryRequest;
import com.sap.mobile.healthcare.foundation.requests.CreateEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.DeleteEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.FunctionRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadBinaryRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadRawRequest;
import com.sap.mobile.healthcare.foundation.requests.UpdateEntryRequest;

import java.util.List;

public class DefaultDemoFoundationStrategy extends ODataFoundationStrategy {
	/**
	 * Fixed Java serialization version id; changing it makes previously serialized instances of
	 * this class fail to deserialize.
	 */
	private static final long serialVersionUID = -4169073968652965344L;

	public DefaultDemoFoundationStrategy(Cache cache,
			 Context applicationContex) {
		// Both arguments go straight to the parent; this class keeps no state of its own.
		super(cache, applicationContex);
	}
	
	// for creates, updates and deletes, we always return a new response object
	// rather than looking in the store.

	@Override
	public Response<DataEntry> sendRequest(CreateEntryRequest r)
			throws BackendConnectionException, 
			AuthenticationException, DataFormatException {
		// Request r is never forwarded or stored, so a create has no effect anywhere; the caller
		// gets a response with no DataEntry set here, only what the no-arg constructor leaves in
		// it.
		ResponseImpl<DataEntry> tmpResponse = new ResponseImpl<DataEntry>();
		return tmpResponse;
	}

	@Override
	public Response<DataEntry> sendRequest(ReadEntryRequest r)
			throws BackendConnectionException,
			AuthenticationException, DataFormatException {
		// Plain delegation to the parent.
		return super.sendRequest(r);
	}

	@Override
	public Response<List<DataEntry>> sendRequest(ReadEntriesRequest r)
			throws BackendConnectionException,
			AuthenticationException, DataFormatException {
		// Plain delegation to the parent, with the same exceptions passed through.
		return super.sendRequest(r);	
	}

	@Override
	public Response<Void> sendRequest(UpdateEntryRequest r)
			throws BackendConnectionException, AuthenticationException, 
			DataFormatException {
		// The update in r is dropped; the Void response only signals completion to the caller.
		ResponseImpl<Void> tmpResponse = new ResponseImpl<Void>();
		return tmpResponse;
	}

	@Override
	public Response<Void> sendRequest(DeleteEntryRequest r)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException {
		// The delete in r is dropped; nothing is removed, so later reads still return the entry if
		// the parent had it.
		ResponseImpl<Void> tmpResponse = new ResponseImpl<Void>();
		return tmpResponse;
	}

	@Override
	public Response<List<DataEntry>> sendRequest(FunctionRequest r)
			throws BackendConnectionException,
			AuthenticationException, DataFormatException {
		// Function calls are treated like reads and go through the parent.
		return super.sendRequest(r);
	}

	@Override
	public Response<Blob> sendRequest(ReadRawRequest r)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException {
		// Raw reads go through the parent unchanged.
		return super.sendRequest(r);
	}

	@Override
	public Response<Blob> sendRequest(ReadBinaryRequest r)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException {
		// Binary reads go through the parent unchanged.
		return super.sendRequest(r);
	}

	@Override
	public Response<Void> sendRequest(CreateBinaryRequest r)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException {
		// The binary upload in r is discarded; only an empty Void response comes back.
		ResponseImpl<Void> tmpResponse = new ResponseImpl<Void>();
		return tmpResponse;
	}

}
