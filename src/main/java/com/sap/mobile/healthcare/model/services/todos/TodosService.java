package com.sap.mobile.healthcare.model.services.todos;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.List;

/**
 * Each availability check guards the group of calls that follows it, so callers can test support
 * before calling.
 */
public interface TodosService extends Service {
	boolean todosAvailable( ) throws ServiceException;
	List<Todo> getTodos( final Patient _patient ) throws ServiceException;
	/**
	 * The overload taking a TimeInterval limits results to that interval.
	 */
	List<Todo> getTodos( final Patient _patient, final TimeInterval _timeInterval ) throws ServiceException;

	boolean attachmentsDownloadAvailable( ) throws ServiceException;
	List<Todo> getTodosIncludingAttachments( final Patient _patient ) throws ServiceException;
	List<Todo> getTodosIncludingAttachments( final Patient _patient, final TimeInterval _timeInterval ) throws ServiceException;

	void updateTodo( final Todo _todo, final Patient _patient ) throws ServiceException;

	boolean categoriesAvailable( ) throws ServiceException;
	List<TodoCategory> getCategories( ) throws ServiceException;

	boolean attachmentsUploadAvailable( ) throws ServiceException;
	Todo createTodo( final Todo _todo, final Patient _patient ) throws ServiceException;
	Todo createTodo( final Todo _todo, final List<Attachment> _attachments, final Patient _patient ) throws ServiceException;
}
