package com.sap.mobile.healthcare.model.impl.services.todos;

import com.sap.mobile.healthcare.foundation.CacheControl;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.CacheControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.CompatibilityControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.requests.CreateEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.foundation.requests.UpdateEntryRequest;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.PatientDataInvalidation;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.services.attachments.EMRAttachmentUpload;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.impl.utils.FilterBuilder;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.model.services.todos.Todo;
import com.sap.mobile.healthcare.model.services.todos.TodoCategory;
import com.sap.mobile.healthcare.model.services.todos.TodosService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the EMR specific implementation of the TodosService interface. 
 */
public class EMRTodosService extends EMRFoundationBasedService implements TodosService, PatientDataInvalidation
{

	/**
	 * Serialization identity of this service; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = -620891569433065073L;
	
	/**
	 * Entry-set name used both to read categories and to ask the compatibility control whether
	 * categories exist at all.
	 */
	private static final String K_TODO_CATEGORY_COLLECTION = "TodoCategoryCollection";
	/**
	 * Association on a to-do that carries new attachments; used inline when creating and in the
	 * upload availability check.
	 */
	private static final String K_ATTACHMENT_UPLOADS_ASSOCIATION = "AttachmentUploads";
	
	/**
	 * Association on the patient entry that leads to that patient's to-dos; reads, creates and
	 * every per-patient cache invalidation go through it.
	 */
	private static final String K_TODOS_ASSOCIATION = "Todos";
	/**
	 * Entry-set name used only for the to-do availability check.
	 */
	private static final String K_TODOS_COLLECTION = "TodoCollection";
	/**
	 * Association on a to-do holding its attachments; expanded on read, stripped before update
	 * when inline, and checked for download availability.
	 */
	private static final String K_ATTACHMENT_DOWNLOADS_ASSOCIATION = "Attachments";
	
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRTodosService.class);
	
	
	@Override
	public List<Todo> getTodosIncludingAttachments(Patient patient, TimeInterval ti) throws ServiceException
	{
		try
		{
			// These checks sit inside the try, but IllegalArgumentException is not among the
			// caught types, so it reaches the caller unwrapped.
			if (patient == null)
			{
				throw new IllegalArgumentException("Error! Patient instance must not be null.");
			}
			
			if (!(patient instanceof EMRPatient))
			{
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			
			EMRPatient emrPatient = (EMRPatient)patient;
		
			// Reading through the patient's association scopes the request to this patient rather
			// than the whole to-do collection.
			DataEntry.Association followedAssociation = emrPatient.getAssociation(K_TODOS_ASSOCIATION);
			
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			
			ReadEntriesRequest request;
			
			// A null interval means no filter, so every to-do of the patient is requested.
			if (ti != null)
			{
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(ti);
				
				request = rb.readEntries(followedAssociation).filter(timeIntervalFilter).expand(K_ATTACHMENT_DOWNLOADS_ASSOCIATION);
			}
			else
			{
				request = rb.readEntries(followedAssociation).expand(K_ATTACHMENT_DOWNLOADS_ASSOCIATION);
			}

			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			
			List<DataEntry> dataEntries = response.getData();
			
			// Null response data comes back as null, not as an empty list, so callers must handle
			// both.
			return (dataEntries == null) ? null : EntryListMapper.map(dataEntries, EMRTodo.MAPPING_STRATEGY);
		}
		catch(BackendConnectionException e)
		{
			// All five checked foundation exceptions are wrapped the same way, keeping the
			// original as cause.
			throw new ServiceExceptionImpl(e);
		}
		catch (RequestBuilderException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (MappingException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (DataFormatException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (AuthenticationException e)
		{
			throw new ServiceExceptionImpl(e);
		}
	}
	
	/**
	 * Convenience overload that passes a null interval, so no time filter is applied.
	 */
	@Override
	public List<Todo> getTodosIncludingAttachments(Patient patient) throws ServiceException
	{
		return getTodosIncludingAttachments(patient, null);
	}

	/**
	 * Same flow as getTodosIncludingAttachments but without the expand, so attachments are not
	 * loaded with the to-dos.
	 */
	@Override
	public List<Todo> getTodos(Patient patient, TimeInterval ti) throws ServiceException
	{
		try
		{
			if (patient == null)
			{
				throw new IllegalArgumentException("Error! Patient instance must not be null.");
			}
			
			if (!(patient instanceof EMRPatient))
			{
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			
			EMRPatient emrPatient = (EMRPatient)patient;
		
			DataEntry.Association followedAssociation = emrPatient.getAssociation(K_TODOS_ASSOCIATION);
			
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			
			ReadEntriesRequest request;
			
			if (ti != null)
			{
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(ti);
				
				// No expand here, which keeps the response smaller than the attachment-including
				// variant.
				request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
			}
			else
			{
				request = rb.readEntries(followedAssociation);
			}

			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			
			List<DataEntry> dataEntries = response.getData();
			
			return (dataEntries == null) ? null : EntryListMapper.map(dataEntries, EMRTodo.MAPPING_STRATEGY);
		}
		catch(BackendConnectionException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (RequestBuilderException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (MappingException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (DataFormatException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (AuthenticationException e)
		{
			throw new ServiceExceptionImpl(e);
		}
	}
	
	/**
	 * Convenience overload that reads all of the patient's to-dos without a time filter.
	 */
	@Override
	public List<Todo> getTodos(Patient patient) throws ServiceException
	{
		return getTodos(patient, null);
	}
	
	@Override
	public Todo createTodo(Todo todo, Patient patient) throws ServiceException
	{
		try
		{
			if (patient == null)
			{
				throw new IllegalArgumentException("Error! Patient instance must not be null.");
			}
			
			if (!(patient instanceof EMRPatient))
			{
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			
			// The patient is validated before the to-do, so a call with both null reports the
			// patient.
			if (todo == null)
			{
				throw new IllegalArgumentException("Error! Todo instance must not be null.");
			}
			
			if (!(todo instanceof EMRTodo))
			{
				throw new IllegalArgumentException("Error! Unsupported Todo implementation.");
			}
			
			EMRPatient emrPatient = (EMRPatient)patient;
			EMRTodo todoImpl = (EMRTodo)todo;
			
			DataEntry.Association todosAssociation = emrPatient.getAssociation(K_TODOS_ASSOCIATION);
			
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			
			DataEntry.Factory dataEntryFactory = rb.getDataEntryFactory();
			// The factory comes from the same request builder that builds the create request.
			DataEntry todoDataEntry = EMRTodo.MAPPING_STRATEGY.map(todoImpl, dataEntryFactory);
			
			CreateEntryRequest request = rb.createEntry(todosAssociation, todoDataEntry);
			
			Response<DataEntry> createResponse = foundationLayer.sendRequest(request);
			
			DataEntry createdEntry = createResponse.getData();
			
			// The returned to-do is a fresh mapping of the created entry, not the instance passed
			// in.
			EMRTodo createdTodo = EMRTodo.MAPPING_STRATEGY.map(createdEntry);
			
			
			
			// Invalidation runs only after a successful send; a failed send throws first and
			// leaves the cache alone.
			if (todosAssociation != null)
			{
				try
				{
					CacheControl cacheControl = foundationLayer.getCacheControl();
					cacheControl.invalidateCacheForAsscociation(todosAssociation);
				}
				catch(CacheControlUnsupportedException e)
				{
					// Logged rather than thrown because the create has already been sent, so the
					// method still returns the created to-do.
					logger.error("Could not retrieve cache control from Foundation Layer. Cannot invalidate cache for entity creation. Creation may have succeeded on the server but might not be reflected on the client.");
				}
			}
			
			return createdTodo;
		}
		catch (BackendConnectionException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (AuthenticationException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (RequestBuilderException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (MappingException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (DataFormatException e)
		{
			throw new ServiceExceptionImpl(e);
		}
	}
	
	/**
	 * Creates a to-do and its attachments in one request by copying each Attachment into an
	 * EMRAttachmentUpload and sending them inline under the AttachmentUploads association.
	 */
	@Override
	public Todo createTodo(Todo todo, List<Attachment> attachments, Patient patient) throws ServiceException
	{
		try
		{
			if (patient == null)
			{
				throw new IllegalArgumentException("Error! Patient instance must not be null.");
			}
			
			if (!(patient instanceof EMRPatient))
			{
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			
			if (todo == null)
			{
				throw new IllegalArgumentException("Error! Todo instance must not be null.");
			}
			
			if (!(todo instanceof EMRTodo))
			{
				throw new IllegalArgumentException("Error! Unsupported Todo implementation.");
			}
			
			EMRPatient emrPatient = (EMRPatient)patient;
			EMRTodo todoImpl = (EMRTodo)todo;
			
			DataEntry.Association todosAssociation = emrPatient.getAssociation(K_TODOS_ASSOCIATION);
			
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			
			// Sized to the attachment count; an empty list yields an empty inline list and a to-do
			// with no uploads.
			List<EMRAttachmentUpload> attachmentUploads = new ArrayList<EMRAttachmentUpload>(attachments.size());
			
			for (Attachment attachment : attachments)
			{
				// The copy is needed because the upload mapping strategy works on
				// EMRAttachmentUpload, not on any Attachment implementation; only id, name and
				// data are carried over.
				EMRAttachmentUpload attachmentUpload = new EMRAttachmentUpload();
				attachmentUpload.setId(attachment.getId());
				attachmentUpload.setName(attachment.getName());
				attachmentUpload.setData(attachment.getData());
				
				attachmentUploads.add(attachmentUpload);
			}
			
			DataEntry.Factory dataEntryFactory = rb.getDataEntryFactory();
			DataEntry todoDataEntry = EMRTodo.MAPPING_STRATEGY.map(todoImpl, dataEntryFactory);
			// Attachments are mapped with the same factory as the to-do entry, so both belong to
			// one request.
			List<DataEntry> attachementsEntries = EntryListMapper.map(attachmentUploads, EMRAttachmentUpload.MAPPING_STRATEGY, dataEntryFactory);
			
			CreateEntryRequest request = rb.createEntry(todosAssociation, todoDataEntry);
			// The inline entries must be attached before the request is sent for the attachments
			// to be created with the to-do.
			request.inline(K_ATTACHMENT_UPLOADS_ASSOCIATION, attachementsEntries);
			
			// Response data is read directly; the created entry is then mapped back like in the
			// single-argument create.
			DataEntry createdEntry = foundationLayer.sendRequest(request).getData();
			
			EMRTodo createdTodo = EMRTodo.MAPPING_STRATEGY.map(createdEntry);
			
			// Only the patient's to-do list is invalidated, after the send has returned.
			if (todosAssociation != null)
			{
				try
				{
					CacheControl cacheControl = foundationLayer.getCacheControl();
					cacheControl.invalidateCacheForAsscociation(todosAssociation);
				}
				catch(CacheControlUnsupportedException e)
				{
					logger.error("Could not retrieve cache control from Foundation Layer. Cannot invalidate cache for entity creation. Creation may have succeeded on the server but might not be reflected on the client.");
				}
			}
			
			return createdTodo;
		}
		catch (BackendConnectionException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (AuthenticationException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (RequestBuilderException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (MappingException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (DataFormatException e)
		{
			throw new ServiceExceptionImpl(e);
		}
	}
	
	/**
	 * Reads the whole category entry set, which is not tied to any patient; null response data is
	 * returned as null.
	 */
	@Override
	public List<TodoCategory> getCategories() throws ServiceException
	{
		try
		{
			ReadEntriesRequest request = foundationLayer.getRequestBuilder().readEntries(K_TODO_CATEGORY_COLLECTION);
			
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			
			List<DataEntry> responseData = response.getData();
			
			return (responseData == null) ? null : EntryListMapper.map(responseData, EMRTodoCategory.MAPPING_STRATEGY);
		}
		catch (BackendConnectionException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (AuthenticationException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (RequestBuilderException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (DataFormatException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (MappingException e)
		{
			throw new ServiceExceptionImpl(e);
		}
	}
	
	@Override
	public void updateTodo(Todo todo, Patient patient) throws ServiceException
	{
		try
		{
			if (todo == null)
			{
				throw new IllegalArgumentException("Error! Todo must not be null.");
			}
			
			if (patient == null)
			{
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			
			if (!(todo instanceof EMRTodo))
			{
				throw new IllegalArgumentException("Error! Unsupported Todo implementation.");
			}
			
			if (!(patient instanceof EMRPatient))
			{
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			
			EMRTodo todoImpl = (EMRTodo) todo;
			EMRPatient patientImpl = (EMRPatient) patient;
			
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			
			DataEntry.Factory factory = rb.getDataEntryFactory();
			
			DataEntry todoEntry = EMRTodo.MAPPING_STRATEGY.map(todoImpl, factory);
			
			// remove the attachments association from the entry if it has inline entries
			DataEntry.Association attachmentsAssociation = todoImpl.getAssociation(K_ATTACHMENT_DOWNLOADS_ASSOCIATION);
			// The check reads the association on the source to-do, while the removal acts on the
			// mapped entry that is actually sent.
			if(attachmentsAssociation != null && attachmentsAssociation.hasInlineEntries())
			{
				todoEntry.removeAssociation(K_ATTACHMENT_DOWNLOADS_ASSOCIATION);
			}
			
			UpdateEntryRequest request = rb.updateEntry(todoEntry, false);
			
			// The response is not used; the update counts as successful when no exception is
			// thrown.
			foundationLayer.sendRequest(request);
			
			try
			{
				// Looking up the association inside this inner try means only
				// CacheControlUnsupportedException is swallowed here; the update has already been
				// sent.
				DataEntry.Association todoAssociation = patientImpl.getAssociation(K_TODOS_ASSOCIATION);
				
				if(todoAssociation != null)
				{
					CacheControl cacheControl = foundationLayer.getCacheControl();
					cacheControl.invalidateCacheForAsscociation(todoAssociation);
				}
			}
			catch(CacheControlUnsupportedException e)
			{
				// Logged and not rethrown, so the caller sees success even if the cached list may
				// still show old values.
				logger.error("Could not retrieve cache control from Foundation Layer. Cannot invalidate cache for entity update. Updates may have succeeded on the server but might not be reflected on the client.");
			}
			
		}
		catch (BackendConnectionException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (AuthenticationException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (RequestBuilderException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (MappingException e)
		{
			throw new ServiceExceptionImpl(e);
		}
		catch (DataFormatException e)
		{
			throw new ServiceExceptionImpl(e);
		}
	}

	/**
	 * Asks the compatibility control whether the backend exposes the category entry set; an
	 * unsupported compatibility control becomes a ServiceException instead of a false answer.
	 */
	@Override
	public boolean categoriesAvailable() throws ServiceException
	{
		try
		{
			return foundationLayer.getCompatibilityControl().isEntrySetSupported(K_TODO_CATEGORY_COLLECTION);
		}
		catch (CompatibilityControlUnsupportedException e)
		{
			throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
		}
	}

	/**
	 * Same check as categoriesAvailable, applied to the to-do entry set.
	 */
	@Override
	public boolean todosAvailable() throws ServiceException
	{
		try
		{
			return foundationLayer.getCompatibilityControl().isEntrySetSupported(K_TODOS_COLLECTION);
		}
		catch (CompatibilityControlUnsupportedException e)
		{
			throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
		}
	}

	/**
	 * Checks that the Attachments association exists on the to-do entity type, which
	 * getTodosIncludingAttachments relies on when it expands.
	 */
	@Override
	public boolean attachmentsDownloadAvailable() throws ServiceException
	{
		try
		{
			return foundationLayer.getCompatibilityControl().isAssociationAvailable("MOBILE_EMR.Todo", K_ATTACHMENT_DOWNLOADS_ASSOCIATION);
		}
		catch (CompatibilityControlUnsupportedException e)
		{
			throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
		}
	}

	/**
	 * Checks the AttachmentUploads association that the attachment-taking createTodo sends inline.
	 */
	@Override
	public boolean attachmentsUploadAvailable() throws ServiceException
	{
		try
		{
			return foundationLayer.getCompatibilityControl().isAssociationAvailable("MOBILE_EMR.Todo", K_ATTACHMENT_UPLOADS_ASSOCIATION);
		}
		catch (CompatibilityControlUnsupportedException e)
		{
			throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
		}
	}
	
	/**
	 * Invalidates only the given patient's cached to-dos; categories are untouched and a missing
	 * association leaves nothing to invalidate.
	 */
	@Override
	public void invalidateData(EMRPatient patient)
	{
		try
		{
			// A null patient throws an unchecked exception that the catch below does not handle.
			if(patient == null)
			{
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			
			// The cache control is fetched first, so if it is unsupported the method logs and
			// returns without reading the association.
			CacheControl cacheControl = foundationLayer.getCacheControl();
			
			DataEntry.Association todosAssociation = patient.getAssociation(K_TODOS_ASSOCIATION);
			
			if(todosAssociation != null)
			{
				cacheControl.invalidateCacheForAsscociation(todosAssociation);
			}
		}
		catch(CacheControlUnsupportedException e)
		{
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation",e);
		}
		
	}
	
	/**
	 * Invalidates cached to-dos and categories by entity type for every patient at once, unlike
	 * invalidateData which works on one patient's association.
	 */
	@Override
	public void invalidateDataForAllPatients()
	{
		try
		{
			// Both invalidations depend on this call; if it fails, neither entity type is
			// invalidated and the error is only logged.
			CacheControl cacheControl = foundationLayer.getCacheControl();
			cacheControl.invalidateCache("MOBILE_EMR.Todo");
			cacheControl.invalidateCache("MOBILE_EMR.TodoCategory");
		}
		catch (CacheControlUnsupportedException e)
		{
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation",e);
		}
	}
}
