/*
 * Turns entries, keys, associations and type names into the typed request objects that
 * Foundation.sendRequest accepts. It also hands out the DataEntry, Key and Blob factories used to
 * build those inputs. Every builder method can throw RequestBuilderException; the three factory
 * getters cannot.
 */
package com.sap.mobile.healthcare.foundation;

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

public interface RequestBuilder  extends Serializable {
	/**
	 * An entry is created either from a type name or under an association; the association form
	 * takes no type string.
	 */
	public CreateEntryRequest createEntry(DataEntry data, String uiEntryType)
			throws RequestBuilderException;

	public CreateEntryRequest createEntry(DataEntry.Association association, DataEntry data)
			throws RequestBuilderException;

	/**
	 * The partial flag travels with every update. The association overloads choose the target
	 * either by Key or by type name.
	 */
	public UpdateEntryRequest updateEntry(DataEntry data, boolean partial)
			throws RequestBuilderException;
	public UpdateEntryRequest updateEntry(DataEntry.Association association, Key key, DataEntry data, boolean partial) throws RequestBuilderException;
		
	public UpdateEntryRequest updateEntry(DataEntry.Association association, String uiEntryType, DataEntry data, boolean partial) throws RequestBuilderException;

	/**
	 * Delete takes the whole DataEntry, so no separate key is supplied.
	 */
	public DeleteEntryRequest deleteEntry(DataEntry foundationEntry)
			throws RequestBuilderException;

	/**
	 * A single entry is read either by a Key, which can hold several typed parts, or by an entity
	 * type plus one string key.
	 */
	public ReadEntryRequest readEntry(Key key, String uiEntryType)
			throws RequestBuilderException;
	
	public ReadEntryRequest readEntry(String entityType, String key)
			throws RequestBuilderException;

	public ReadEntriesRequest readEntries(String uiEntryType)
			throws RequestBuilderException;
	
	public ReadEntriesRequest readEntries(DataEntry.Association associationType)
			throws RequestBuilderException;

	public FunctionRequest callFunction(String functionName)
			throws RequestBuilderException;

	public DataEntry.Factory getDataEntryFactory();

	public Key.Factory getKeyFactory();

	/**
	 * Only this type-name form returns ReadBinaryRequest. The DataEntry, Key and association forms
	 * return ReadRawRequest, and Foundation answers both with a Blob.
	 */
	public ReadBinaryRequest readBinary(String binaryEntryType) throws RequestBuilderException;

	public ReadRawRequest readBinary(DataEntry binaryEntry) throws RequestBuilderException;

	public ReadRawRequest readBinary(Key key, String entryType) throws RequestBuilderException;
	
	/**
	 * Pairs a Blob, typically made with getBlobFactory, with an entry type; sending the request
	 * returns no data.
	 */
	public CreateBinaryRequest createBinary(Blob blob, String entryType) throws RequestBuilderException;

	public Blob.Factory getBlobFactory();

	public ReadRawRequest readBinary(DataEntry.Association binaryAssociationEntry) throws RequestBuilderException;

}
