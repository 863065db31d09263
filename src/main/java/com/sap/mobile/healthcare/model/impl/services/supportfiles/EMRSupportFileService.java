/*
 * Creates a support file on the backend through the inherited foundationLayer. The given
 * SupportFile is mapped with EMRSupportFile.MAPPING_STRATEGY into a DataEntry built by the request
 * builder's factory. That entry is sent as a create request to the SupportFileCollection entry
 * set, and the entry the backend returns is mapped back into a new EMRSupportFile.
 */
package com.sap.mobile.healthcare.model.impl.services.supportfiles;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.requests.CreateEntryRequest;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.services.supportfiles.SupportFile;
import com.sap.mobile.healthcare.model.services.supportfiles.SupportFileService;

public class EMRSupportFileService extends EMRFoundationBasedService implements SupportFileService{
	

	private static final long serialVersionUID = -5882505752981563778L;
	
	/**
	 * Entry set that create requests target; the entries themselves carry the type
	 * MOBILE_EMR.SupportFile, set by the mapping strategy.
	 */
	private static final String K_ENTITY_TYPE = "SupportFileCollection";

	@Override
	public SupportFile createSupportFile(SupportFile aSupportFile) throws ServiceException {
		
			try {
				
				// A null argument or another implementation raises IllegalArgumentException, which
				// the catch below does not wrap.
				if(aSupportFile == null) 
						throw new IllegalArgumentException("Error! SupportFile must not be null.");
				
				if(!(aSupportFile instanceof EMRSupportFile)) 
						throw new IllegalArgumentException("Error! Unsupported SupportFile implementation.");
				
				EMRSupportFile supportFileImpl = (EMRSupportFile)aSupportFile;
				RequestBuilder rb = this.foundationLayer.getRequestBuilder();
		        // The entry is built with the factory of the same request builder that creates the
		        // request.
		        DataEntry.Factory dataEntryFactory = rb.getDataEntryFactory();
		        DataEntry supportFileDataEntry = EMRSupportFile.MAPPING_STRATEGY.map(supportFileImpl, dataEntryFactory);
		        CreateEntryRequest request = rb.createEntry(supportFileDataEntry, K_ENTITY_TYPE);
				Response<DataEntry> createResponse = this.foundationLayer.sendRequest(request);
				DataEntry createdEntry = createResponse.getData();
				// The caller's object is not updated; the result is mapped from the backend's
				// reply, so anything the backend changed or added appears only in the returned
				// instance.
				EMRSupportFile createdSupportFile = EMRSupportFile.MAPPING_STRATEGY.map(createdEntry);
				return createdSupportFile;
			} catch (BackendConnectionException | AuthenticationException | RequestBuilderException | MappingException |  DataFormatException e) {
		       throw new ServiceExceptionImpl(e);
			}
		
	}
	
}
