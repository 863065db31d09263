package com.sap.mobile.healthcare.suite.demo.services;

import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.services.todos.EMRTodo;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.attachments.AttachmentService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.model.services.todos.Todo;
import com.sap.mobile.healthcare.model.services.todos.TodoCategory;
import com.sap.mobile.healthcare.model.services.todos.TodosService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DemoTodosService extends DemoService<TodosService>
	implements TodosService
{

	private static final long serialVersionUID = -4525296334406999164L;
	
	
	private Map<String,Map<String,Todo>> updatedTodos = new HashMap<>();
	
	private Map<String,List<Todo>> createdTodosListMap = new HashMap<>();
	
	private AttachmentService attachmentService;
	
	
	public DemoTodosService(TodosService service, AttachmentService attachmentService) {
		super(service);		
		this.attachmentService = attachmentService;
	}

	@Override
	public List<Todo> getTodos(Patient p, TimeInterval timeInterval) throws ServiceException {
		
		List<Todo> serverTodos = service.getTodos(p,timeInterval);
		List<Todo> serverTodosCopy = new ArrayList<>(serverTodos.size());
		Map<String,Todo> updatedPatientTodos = updatedTodos.get(p.getId());
		if (updatedPatientTodos != null) {
			for (Todo serverTodo : serverTodos) {
				Todo updatedServerTodo = updatedPatientTodos.get(serverTodo.getId());
				if (updatedServerTodo != null) {
					serverTodosCopy.add(updatedServerTodo);
				} else {
					serverTodosCopy.add(serverTodo);
				}
			}
			serverTodos = serverTodosCopy;
		}
		List<Todo> createdTodosList = createdTodosListMap.get(p.getId());
		if (createdTodosList != null) {
			List<Todo> createdTodosListCopy = new ArrayList<>(createdTodosList.size());			
			// The stored created list is only read here. Substitution goes into a fresh copy, so
			// updates are not written back into it.
			if (updatedPatientTodos != null) {
				for (Todo createdTodo : createdTodosList) {
					Todo updatedCreatedTodo = updatedPatientTodos.get(createdTodo.getId());
					if (updatedCreatedTodo != null) {
						createdTodosListCopy.add(updatedCreatedTodo);
					} else {
						createdTodosListCopy.add(createdTodo);
					}
				}
				createdTodosList = createdTodosListCopy;
			}
		}
		int createdSize = (createdTodosList != null) ? createdTodosList.size() : 0;
		int i = (serverTodos != null) ? serverTodos.size() : 0;
		List<Todo> allTodos = new ArrayList<>(createdSize + i);
		if (createdTodosList != null) {
			allTodos.addAll(createdTodosList);
		}
		if (serverTodos != null) {
			allTodos.addAll(serverTodos);
		}
		return allTodos;
	}

	@Override
	public List<Todo> getTodos(Patient p) throws ServiceException {
		return getTodos(p, null);
	}

	@Override
	public Todo createTodo(Todo todo, Patient patient) throws ServiceException {
		String todoId = UUID.randomUUID().toString();
		todo.setId(todoId);
		todo.setCreatorName(DEMO_USER_NAME);
		todo.setCreatorRole(DEMO_USER_ROLE);		
		List<Todo> createdTodosList = createdTodosListMap.get(patient.getId());
		if (createdTodosList == null) {
			createdTodosList = new ArrayList<>();		
			createdTodosListMap.put(patient.getId(), createdTodosList);
		}
		createdTodosList.add(0, todo);
		return todo;
	}
	
	
	@Override
	public Todo createTodo(Todo todo, List<Attachment> attachments, Patient patient) throws ServiceException{
		Todo createdTodo = createTodo(todo, patient);
		((EMRTodo)createdTodo).setHasAttachment(true);
		((EMRTodo)createdTodo).setAttachments(attachments);
		for (Attachment attachment : attachments) {
			attachmentService.createAttachment(attachment, createdTodo);
		}
		
		return createdTodo;
	}

	@Override
	public void updateTodo(Todo todo, Patient patient) throws ServiceException {
		Map<String,Todo> updatedPatientTodos = updatedTodos.get(patient.getId());
		if (updatedPatientTodos == null) {
			updatedPatientTodos = new HashMap<>();
			updatedTodos.put(patient.getId(), updatedPatientTodos);
		}
		// Compares the status string with the enum constant's toString, so a null status throws
		// NullPointerException here.
		if (todo.getStatus().equals(Todo.Status.COMPLETED.toString())) {
			todo.setCompleterName(DEMO_USER_NAME);
			todo.setCompletedOn(Calendar.getInstance().getTime());
		}
		// Putting the same id again replaces the earlier update, so only the latest update shows.
		updatedPatientTodos.put(todo.getId(), todo);
	}

	@Override
	public List<TodoCategory> getCategories() throws ServiceException {
		return service.getCategories();		
	}

	@Override
	public boolean categoriesAvailable() throws ServiceException {
		return service.categoriesAvailable();
	}

	/**
	 * Uses the same merge as getTodos, but starts from the wrapped service's attachment-including
	 * fetch.
	 */
	@Override
	public List<Todo> getTodosIncludingAttachments(Patient p, TimeInterval timeInterval)
			throws ServiceException {
		
		List<Todo> serverTodos = service.getTodosIncludingAttachments(p,timeInterval);
		List<Todo> serverTodosCopy = new ArrayList<>(serverTodos.size());
		Map<String,Todo> updatedPatientTodos = updatedTodos.get(p.getId());
		if (updatedPatientTodos != null) {
			for (Todo serverTodo : serverTodos) {
				Todo updatedServerTodo = updatedPatientTodos.get(serverTodo.getId());
				if (updatedServerTodo != null) {
					serverTodosCopy.add(updatedServerTodo);
				} else {
					serverTodosCopy.add(serverTodo);
				}
			}
			serverTodos = serverTodosCopy;
		}
		List<Todo> createdTodosList = createdTodosListMap.get(p.getId());
		if (createdTodosList != null) {
			List<Todo> createdTodosListCopy = new ArrayList<>(createdTodosList.size());			
			if (updatedPatientTodos != null) {
				for (Todo createdTodo : createdTodosList) {
					Todo updatedCreatedTodo = updatedPatientTodos.get(createdTodo.getId());
					if (updatedCreatedTodo != null) {
						createdTodosListCopy.add(updatedCreatedTodo);
					} else {
						createdTodosListCopy.add(createdTodo);
					}
				}
				createdTodosList = createdTodosListCopy;
			}
		}
		int createdSize = (createdTodosList != null) ? createdTodosList.size() : 0;
		int i = (serverTodos != null) ? serverTodos.size() : 0;
		List<Todo> allTodos = new ArrayList<>(createdSize + i);
		if (createdTodosList != null) {
			allTodos.addAll(createdTodosList);
		}
		if (serverTodos != null) {
			allTodos.addAll(serverTodos);
		}
		return allTodos;
	}

	/**
	 * Passes a null interval, and the wrapped service decides what null means.
	 */
	@Override
	public List<Todo> getTodosIncludingAttachments(Patient p)
			throws ServiceException {
		return getTodosIncludingAttachments(p, null);
	}

	@Override
	public boolean todosAvailable() throws ServiceException {
		return service.todosAvailable();
	}

	@Override
	public boolean attachmentsDownloadAvailable() throws ServiceException {
		return service.attachmentsDownloadAvailable();
	}

	@Override
	public boolean attachmentsUploadAvailable() throws ServiceException {
		return service.attachmentsUploadAvailable();
	}

}
