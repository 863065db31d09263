package com.sap.mobile.healthcare.model.impl;

import com.sap.mobile.healthcare.foundation.Foundation;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.LoginModule;
import com.sap.mobile.healthcare.model.ModelCacheControl;
import com.sap.mobile.healthcare.model.ModelProxy;
import com.sap.mobile.healthcare.model.ModelServiceStrategy;
import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.base.entities.Entity;
import com.sap.mobile.healthcare.model.exceptions.EntityFactoryUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The ModelServiceStrategy is a pretty simple one in this example implementation:
 * <ul>
 * <li>It provides an instance of the LoginModule implementation</li>
 * <li>Offers registration of Service implementations, which are passed a Foundation Layer object
 * and then instantiated when another component requests it ("getService").</li>
 * </ul>
 * <p>
 * Note: The Strategy does not offer to register the LoginModule, because it simply 
 * provides an instance of it if "getLoginModule" is invoked.
 * <p>
 * 
 * @see     ModelServiceStrategy
 * @see     EMRLoginModule
 */
public class EMRModelServiceStrategy implements ModelServiceStrategy {
	private static final long serialVersionUID = 3570614209740038507L;
		
	/**
	 * Maps a service interface to the concrete class to instantiate; registering the same
	 * interface again replaces the earlier entry.
	 */
	private HashMap
	<Class<? extends Service>, Class<? extends EMRFoundationBasedService>> serviceRegistry =
	new HashMap<Class<? extends Service>, Class<? extends EMRFoundationBasedService>>();
	
	/**
	 * Maps an entity class to its factory class; factories are created by reflection and need a
	 * public no-argument constructor.
	 */
	private HashMap<Class<? extends Entity>, Class<? extends EntityFactory<? extends Entity>>> entityFactoryRegistry = 
	new HashMap<Class<? extends Entity>, Class<? extends EntityFactory<? extends Entity>>>();
	
	/** The foundation layer. */
	private Foundation foundationLayer;
	
	/**
	 * Instantiates a new EMR model service strategy.
	 *
	 * @param foundationLayer the foundation layer
	 */
	public EMRModelServiceStrategy(Foundation foundationLayer){
		this.foundationLayer = foundationLayer;
	}
	
	/**
	 * Gets the login module.
	 *
	 * @param model the model
	 * @return the login module
	 */
	@Override
	public LoginModule getLoginModule(ModelProxy model) {
		return new EMRLoginModule(model, foundationLayer);
	}
	
	/**
	 * Registers a Service interface with the implementation.<br>
	 * Note: If a Service implementation was already registered for the given Service, it is
	 * overridden.
	 *
	 * @param <T> the generic type
	 * @param <S> the generic type
	 * @param serviceClass the service class
	 * @param implementationClass the implementation class
	 */
	public <T extends Service, S extends EMRFoundationBasedService> void registerService(Class<T> serviceClass, Class<S> implementationClass){
		serviceRegistry.put(serviceClass, implementationClass);
	}
	
	/**
	 * Registers a Entity-Factory implementation to be used for the given entity class.
	 *
	 * @param <T> the generic type
	 * @param <S> the generic type
	 * @param entityClass the entity class
	 * @param entityFactoryClass the entity factory implementation class. Must implement the EntityFactory interface
	 */
	public <T extends Entity, S extends EntityFactory<T>> void registerEntityFactory(Class<T> entityClass, Class<S> entityFactoryClass){
		entityFactoryRegistry.put(entityClass, entityFactoryClass);
	}
	
	/**
	 * The cast to Factory is unchecked because the map loses the link between entity type and
	 * factory type; registerEntityFactory keeps them consistent when it is the only writer.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Entity, Factory extends EntityFactory<T>> Factory getEntityFactory(
		Class<T> entityClass) throws EntityFactoryUnavailableException {
	    
		try {
			Class<? extends EntityFactory<? extends Entity>> entityBuilderImplClass = entityFactoryRegistry.get(entityClass);
			if (entityBuilderImplClass == null){
				// An unregistered entity class gives a checked exception; a null entityClass would
				// fail with a NullPointerException inside the message instead.
				throw new EntityFactoryUnavailableException("Error! There is no entity builder registered for this entity class (" + entityClass.getName() + ").");
			}
			return (Factory)entityBuilderImplClass.newInstance();
		} catch (InstantiationException e) {
			// The reflective cause is not attached here, unlike in getService.
			throw new EntityFactoryUnavailableException("Error! Could not instantiate Entity BinaryFactory implementation.");
		} catch (IllegalAccessException e) {
			throw new EntityFactoryUnavailableException("Error! Could not instantiate Entity BinaryFactory implementation.");
		}
	}
	
	/**
	 * {@inheritDoc}<p>
	 * This is the main method used to pass out service instances. The strategy stores registered
	 * implementations, and creates a new instance of the corresponding implementation on every call.<p>
	 * Note: This implementation of the strategy requires a non-null Foundation Layer.<p>
	 *
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Service> T getService(Class<T> serviceClass, ModelProxy model) throws ServiceUnavailableException {
		try {
			// A missing foundation layer is a setup error and is thrown unchecked, not as
			// ServiceUnavailableException.
			if (foundationLayer == null)
				throw new RuntimeException("Error! Foundation Layer instance is null.");
			
			Class<? extends EMRFoundationBasedService> serviceImplClass = serviceRegistry.get(serviceClass);
			if (serviceImplClass == null)
				throw new ServiceUnavailableException("Error! The Service you requested (" + serviceClass.getName() + ") is not available / registered.");
			
			// A new instance on every call; services keep no state between lookups unless it is
			// held outside the instance.
			EMRFoundationBasedService serviceInstance = serviceImplClass.newInstance();
			// The foundation layer and model are injected after creation because reflective
			// construction uses only the no-argument constructor.
			serviceInstance.setFoundationLayer(foundationLayer);
			serviceInstance.setModel(model);
			return (T)serviceInstance;
		} catch (InstantiationException e) {
			throw new ServiceUnavailableException("Error! Could not instantiate service implementation.", e);
		} catch (IllegalAccessException e) {
			throw new ServiceUnavailableException("Error! Could not instantiate service implementation.", e);
		}
	}
	

	/**
	 * {@inheritDoc}<p>
	 * Returns a new instance of {@link EMRModelCacheControl}
	 *
	 * @param model the model
	 * @return the cache control
	 */
	@Override
	public ModelCacheControl getCacheControl(ModelProxy model) {
		// A new cache control each time; it holds this strategy so it sees registrations made
		// later.
		EMRModelCacheControl modelCacheControl = new EMRModelCacheControl(model, this);
		return modelCacheControl;
	}
	
	/**
	 * Creates a new instance of every registered Service implementation, each
	 * set up with the Foundation Layer and the given model.
	 *
	 * @param model the model
	 * @return the all services
	 * @throws ServiceUnavailableException the service unavailable exception
	 */
	public List<Service> getAllServices(ModelProxy model) throws ServiceUnavailableException 	{
		try {
			// Iteration order of a HashMap's values is unspecified, so services come back in no
			// defined order.
			Collection<Class<? extends EMRFoundationBasedService>> serviceClasses = serviceRegistry.values();
			ArrayList<Service> returnServices = new ArrayList<Service>(serviceClasses.size());
			for (Class<? extends EMRFoundationBasedService> serviceClass : serviceClasses){
				// One failing implementation aborts the whole list, so no partial result is
				// returned.
				EMRFoundationBasedService service = serviceClass.newInstance();
				service.setFoundationLayer(foundationLayer);
				service.setModel(model);
				returnServices.add(service);
			}
			return returnServices;
		} catch (InstantiationException e) {
			throw new ServiceUnavailableException("Error! Could not instantiate service implementation.", e);
		} catch (IllegalAccessException e) {
			throw new ServiceUnavailableException("Error! Could not instantiate service implementation.", e);
		}
	}
}
