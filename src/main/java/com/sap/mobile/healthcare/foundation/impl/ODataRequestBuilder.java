/*
 * Acts as a factory for OData request objects. It keeps the backend URI, client id, service
 * document and schema from its constructor and passes all four, unchanged, to the constructor of
 * every request object it builds, adding only the arguments of the call. No method caches its
 * result; each call returns a fresh request or factory. The entry factory also gets the schema and
 * service document, while the blob and key factories take no arguments. Nothing here checks input
 * or contacts the backend.
 */
package com.sap.mobile.healthcare.foundation.impl;

import com.sap.mobile.healthcare.foundation.Blob;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.Key;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.CreateBinaryRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.CreateEntryRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.DeleteEntryRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.FunctionRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.ReadBinaryRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.ReadEntriesRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.ReadEntryRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.ReadRawRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.UpdateEntryRequestImpl;
import com.sap.mobile.healthcare.foundation.requests.CreateBinaryRequest;
import com.sap.mobile.healthcare.foundation.requests.CreateEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.DeleteEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.FunctionRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadBinaryRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadRawRequest;
import com.sap.mobile.healthcare.foundation.requests.UpdateEntryRequest;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;

public class ODataRequestBuilder implements RequestBuilder {

  private static final long serialVersionUID = 1438563074825594401L;

  private String backendUri;

  private String clientId;

  private ServiceDocument serviceDocument;

  private Schema schema;

  /**
   * The four values are stored as given and never reassigned in this class, so every request built
   * later shares the same schema, service document, URI and client id; null arguments are not
   * rejected here.
   */
  public ODataRequestBuilder(String backendUri, String clientId,
      ServiceDocument serviceDocument, Schema schema) {
    this.backendUri = backendUri;
    this.clientId = clientId;
    this.serviceDocument = serviceDocument;
    this.schema = schema;
  }

  @Override
  public CreateEntryRequest createEntry(DataEntry dataEntry, String collectionName) {
    return new CreateEntryRequestImpl(schema, serviceDocument,
        backendUri, clientId, dataEntry, collectionName);
  }

  /**
   * The association is passed ahead of the entry, in the same order as this method's parameters.
   */
  @Override
  public CreateEntryRequest createEntry(com.sap.mobile.healthcare.foundation.DataEntry.Association relationship, DataEntry entry)
      throws RequestBuilderException {
    return new CreateEntryRequestImpl(schema, serviceDocument,
        backendUri, clientId, relationship, entry);
  }


  /**
   * The collection name goes to the constructor before the entity reference, the reverse of this
   * method's parameter order. Both are strings, so swapping them here would compile and silently
   * address the wrong resource.
   */
  @Override
  public ReadEntryRequest readEntry(String entityReference, String collectionName)
      throws RequestBuilderException {
    return new ReadEntryRequestImpl(schema, serviceDocument,
        backendUri, clientId, collectionName, entityReference);
  }

  /**
   * Same argument order as the string overload, with a key object in place of the entity
   * reference.
   */
  @Override
  public ReadEntryRequest readEntry(com.sap.mobile.healthcare.foundation.Key key, String collectionName) {
    return new ReadEntryRequestImpl(schema, serviceDocument,
        backendUri, clientId, collectionName, key);
  }

  @Override
  public ReadEntriesRequest readEntries(String collectionName) {
    return new ReadEntriesRequestImpl(schema,
        serviceDocument, backendUri, clientId, collectionName);
  }

  @Override
  public ReadEntriesRequest readEntries(com.sap.mobile.healthcare.foundation.DataEntry.Association associationSetName)
      throws RequestBuilderException {
    return new ReadEntriesRequestImpl(schema,
        serviceDocument, backendUri, clientId, associationSetName);
  }


  @Override
  public UpdateEntryRequest updateEntry(DataEntry entry, boolean incremental) {
    return new UpdateEntryRequestImpl(schema, serviceDocument,
        backendUri, clientId, entry, incremental);
  }

  /**
   * The constructor takes target entry, entry, association and then the incremental flag, while
   * callers pass the association first. Keep this reordering if either signature changes.
   */
  @Override
  public UpdateEntryRequest updateEntry(com.sap.mobile.healthcare.foundation.DataEntry.Association associationSetName,
      String targetEntry, DataEntry entry, boolean incremental) throws RequestBuilderException {
    return new UpdateEntryRequestImpl(schema, serviceDocument,
        backendUri, clientId, targetEntry, entry, associationSetName, incremental);
  }
    
  /**
   * The reordering matches the string-target overload above, with a key in place of the target
   * entry string.
   */
  @Override
  public UpdateEntryRequest updateEntry(com.sap.mobile.healthcare.foundation.DataEntry.Association associationSetName,
      com.sap.mobile.healthcare.foundation.Key key, DataEntry entry, boolean incremental) throws RequestBuilderException {
    return new UpdateEntryRequestImpl(schema, serviceDocument,
    backendUri, clientId, key, entry, associationSetName, incremental);
  }

  @Override
  public DeleteEntryRequest deleteEntry(DataEntry entry) {
    return new DeleteEntryRequestImpl(schema,
        serviceDocument, backendUri, clientId, entry);
  }

  @Override
  public FunctionRequest callFunction(String functionImportName) {
    return new FunctionRequestImpl(schema,
        serviceDocument, backendUri, clientId, functionImportName);
  }

  /**
   * The entity set name and key are passed in the reverse of this method's parameter order.
   */
  @Override
  public ReadRawRequest readBinary(Key key, String entitySetName) throws RequestBuilderException {
    return new ReadRawRequestImpl(schema, serviceDocument,
        backendUri, clientId, entitySetName, key);
  }

  @Override
  public ReadRawRequest readBinary(DataEntry entry) throws RequestBuilderException {
    return new ReadRawRequestImpl(schema, serviceDocument,
        backendUri, clientId, entry);
  }

  @Override
  public ReadRawRequest readBinary(DataEntry.Association association) throws RequestBuilderException {
    return new ReadRawRequestImpl(schema, serviceDocument,
        backendUri, clientId, association);
  }

  /**
   * Unlike the other readBinary overloads, a plain URL yields a ReadBinaryRequest rather than a
   * ReadRawRequest.
   */
  @Override
  public ReadBinaryRequest readBinary(String binaryUrl) throws RequestBuilderException {
    return new ReadBinaryRequestImpl(schema, serviceDocument,
        backendUri, clientId, binaryUrl);
  }

  @Override
  public CreateBinaryRequest createBinary(Blob blobEntity, String targetEntityUrl)
      throws RequestBuilderException {
    return new CreateBinaryRequestImpl(schema, serviceDocument,
        backendUri, clientId, blobEntity, targetEntityUrl);
  }

  /**
   * A new factory on each call; it is given no schema or service document, unlike
   * getDataEntryFactory.
   */
  @Override
  public Blob.Factory getBlobFactory() {
    return new BlobImpl.BlobFactory();
  }

  /**
   * The entry factory receives the same schema and service document objects that are handed to
   * every request built here.
   */
  @Override
  public com.sap.mobile.healthcare.foundation.DataEntry.Factory getDataEntryFactory() {
    return new DataEntryImpl.DataEntryFactory(schema,
        serviceDocument);
  }

  @Override
  public com.sap.mobile.healthcare.foundation.Key.Factory getKeyFactory() {
    return new KeyImpl.KeyFactory();
  }
}
