package com.sap.mobile.healthcare.model.impl.services.texttemplates;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.CacheControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.CompatibilityControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.PatientDataInvalidation;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.services.texttemplates.TextTemplate;
import com.sap.mobile.healthcare.model.services.texttemplates.TextTemplateService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * Reads text templates from one entry set, split by the EntityType filter, and purges them from
 * the cache on any patient invalidation.
 */
public class EMRTextTemplateService extends EMRFoundationBasedService implements TextTemplateService, PatientDataInvalidation
{

	///////////////////////////////////////////////////////////////
	//// Constant definitions
	///////////////////////////////////////////////////////////////
	private static final long serialVersionUID = -3685151295626821466L;
	//The OData Entry Set name of text templates 
	private static final String K_TEXT_TEMPLATE_COLLECTION = "TextTemplateCollection";
	//OData Filter for retrieving ProgressNote text templates
	private static final String K_TEXT_TEMPLATES_FOR_PROGRESSNOTES_FILTER = "EntityType eq 'ProgressNote'";
	//OData Filter for retrieving To-Do text templates
	private static final String K_TEXT_TEMPLATES_FOR_TODO_FILTER = "EntityType eq 'Todo'";
	//Logger
	private final static SAPLogger logger = SAPLogger.getCategoryLogger(EMRTextTemplateService.class);
	
	
	///////////////////////////////////////////////////////////////
	//// TextTemplateService API for ProgressNotes
	///////////////////////////////////////////////////////////////
	@Override
	public List<TextTemplate> getProgressNoteTextTemplates() throws ServiceException
	{
		// Every checked failure from building, sending or mapping the request is rethrown wrapped
		// in ServiceExceptionImpl, so callers only handle ServiceException.
		try
		{
			//Create an OData Read entries request and execute it
			ReadEntriesRequest request
				= foundationLayer.getRequestBuilder().readEntries(K_TEXT_TEMPLATE_COLLECTION).filter(K_TEXT_TEMPLATES_FOR_PROGRESSNOTES_FILTER);
			// The filter restricts results to templates whose EntityType is ProgressNote; the same
			// collection also holds To-Do templates.
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			//Map the received list of data entries to a list of TextTemplate objects
			List<DataEntry> dataEntries = response.getData();
			//In case no data is available return a null.
			return dataEntries == null ? null : EntryListMapper.map(dataEntries, EMRTextTemplate.MAPPING_STRATEGY);
			
		}
		catch (BackendConnectionException e)
		{
			//Trap general backend error
			throw new ServiceExceptionImpl(e);
		}
		catch (AuthenticationException e)
		{
			//Trap authentication error
			throw new ServiceExceptionImpl(e);
		}
		catch (RequestBuilderException e)
		{
			//Trap foundation layer error
			throw new ServiceExceptionImpl(e);
		}
		catch (DataFormatException e)
		{
			//Trap data deserialization error
			throw new ServiceExceptionImpl(e);
		}
		catch (MappingException e)
		{
			//Trap internal mapping error
			throw new ServiceExceptionImpl(e);
		}
	}

	///////////////////////////////////////////////////////////////
	//// TextTemplateService API for To-Dos
	///////////////////////////////////////////////////////////////
	@Override
	public List<TextTemplate> getTodoTextTemplates() throws ServiceException
	{
		// Same flow as the progress note read, differing only in the filter value.
		try
		{
			//Create an OData Read entries request and execute it
			ReadEntriesRequest request
				= foundationLayer.getRequestBuilder().readEntries(K_TEXT_TEMPLATE_COLLECTION).filter(K_TEXT_TEMPLATES_FOR_TODO_FILTER);
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			//Map the received list of data entries to a list of TextTemplate objects
			List<DataEntry> dataEntries = response.getData();
			//In case no data is available return a null.
			return dataEntries == null ? null : EntryListMapper.map(dataEntries, EMRTextTemplate.MAPPING_STRATEGY);
			
		}
		catch (BackendConnectionException e)
		{
			//Trap general backend error
			throw new ServiceExceptionImpl(e);
		}
		catch (AuthenticationException e)
		{
			//Trap authentication error
			throw new ServiceExceptionImpl(e);
		}
		catch (RequestBuilderException e)
		{
			//Trap foundation layer error
			throw new ServiceExceptionImpl(e);
		}
		catch (DataFormatException e)
		{
			//Trap data deserialization error
			throw new ServiceExceptionImpl(e);
		}
		catch (MappingException e)
		{
			//Trap internal mapping error
			throw new ServiceExceptionImpl(e);
		}

	}
	
	
	///////////////////////////////////////////////////////////////
	//// TextTemplateService API
	///////////////////////////////////////////////////////////////

	@Override
	public boolean textTemplatesAvailable() throws ServiceException
	{
		// Checks whether the backend offers the template entry set, so callers can hide the
		// feature instead of failing on a read.
		boolean available;
		try
		{
			available = foundationLayer.getCompatibilityControl().isEntrySetSupported(K_TEXT_TEMPLATE_COLLECTION);
		}
		catch (CompatibilityControlUnsupportedException e)
		{
			// Without compatibility control the answer is unknown, so it is reported as an error
			// rather than assumed false.
			throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
		}
		return available;
	}
	
	///////////////////////////////////////////////////////////////
	//// PatientDataInvalidation implementation
	///////////////////////////////////////////////////////////////
	@Override
	public void invalidateData(EMRPatient p)
	{
		//Text templates are not patient specific, so all data is purged
		invalidateDataForAllPatients();
	}

	/**
	 * Drops all cached text template entries at once; invalidateData for a single patient routes
	 * here too.
	 */
	@Override
	public void invalidateDataForAllPatients()
	{
		//Purge the entry type from the foundation layer cache
		try
		{
			// The cache key is EMRTextTemplate.ENTITY_TYPE, so it must match the type used when
			// entries are created.
			foundationLayer.getCacheControl().invalidateCache(EMRTextTemplate.ENTITY_TYPE);
		}
		catch (CacheControlUnsupportedException e)
		{
			// A missing cache control is only logged, so invalidation never fails the caller.
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}
}
