/*
 * Default model that serves as both the public Model and the ModelProxy handed to its strategy.
 * login asks the strategy's login module for a User, then creates a new model session and user
 * session for it. logout calls the module's logout only while a user session exists, then
 * invalidates and discards both sessions. Service lookup and the session getters throw
 * InvalidSessionException while no session exists, whereas entity factories and cache control are
 * served with no session check. The session classes are HashMaps whose accessors throw once
 * invalidated, so references kept past logout stop working.
 */
package com.sap.mobile.healthcare.model.defaults;

import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.ModelCacheControl;
import com.sap.mobile.healthcare.model.ModelProperties;
import com.sap.mobile.healthcare.model.ModelProxy;
import com.sap.mobile.healthcare.model.ModelServiceStrategy;
import com.sap.mobile.healthcare.model.ModelSession;
import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.UserSession;
import com.sap.mobile.healthcare.model.base.entities.Entity;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.CacheControlUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.EntityFactoryUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.InvalidSessionException;
import com.sap.mobile.healthcare.model.exceptions.LoginException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;

import java.util.HashMap;

public class DefaultModelImpl implements Model,ModelProxy {

	private static final String SESSION_INVALID = "Session is no longer valid. Make sure you are logged in.";

	private static final long serialVersionUID = -4187179968453042716L;

	/**
	 * Set by login and cleared by invalidate; it is the user passed to the login module's logout.
	 */
	protected User currentUser;
	protected ModelSessionImpl modelSession;
	protected UserSessionImpl userSession;
	protected ModelProperties modelProperties;
	protected ModelServiceStrategy modelServiceStrategy;

	public DefaultModelImpl(ModelProperties props,ModelServiceStrategy strategy){
		modelProperties = props;
		this.modelServiceStrategy = strategy;
	}

	@Override
	public ModelSession getModelSession() {
		// modelSession is null both before the first login and after logout.
		if(modelSession == null)
			throw new InvalidSessionException(SESSION_INVALID);
		return modelSession;
	}

	@Override
	public UserSession getUserSession() {
		if(userSession == null)
			throw new InvalidSessionException(SESSION_INVALID);
		return userSession;
	}

	@Override
	public ModelProperties getModelProperties() {
		return modelProperties;
	}

	public void setModelServiceStrategy(ModelServiceStrategy strategy){
		this.modelServiceStrategy = strategy;
	}

	@Override
	public <T extends Service> T getService(Class<T> serviceClass) throws ServiceUnavailableException, InvalidSessionException {
		// Only the model session is checked; createSessions and invalidate always set and clear
		// both sessions together, so the two are null at the same times.
		if(modelSession == null)
			throw new InvalidSessionException(SESSION_INVALID);
		return modelServiceStrategy.getService(serviceClass,this);
	}

	@Override
	public <T extends Entity> EntityFactory<T> getEntityFactory(Class<T> entityClass) throws EntityFactoryUnavailableException{
		// Unlike getService this needs no login; the only case reported is a missing strategy.
		if(modelServiceStrategy == null){
			throw new EntityFactoryUnavailableException("Error! Entity Factory could not be returned since Model Service Strategy is null.");
		} else {
			return modelServiceStrategy.getEntityFactory(entityClass);
		}
	}

	/**
	 * Each login replaces both sessions with new empty ones; the earlier session objects are not
	 * invalidated, so references to them keep working.
	 */
	private void createSessions(User user){
		this.modelSession = new ModelSessionImpl(user);
		this.userSession = new UserSessionImpl(user);
	}

	/**
	 * Each session is marked invalid before it is cleared, so a caller still holding it gets
	 * InvalidSessionException rather than empty results. The fields are then set to null so the
	 * model's own getters throw too.
	 */
	private void invalidate(){
		if(modelSession != null){
			modelSession.valid= false;
			modelSession.user = null;
			modelSession.clear();
			modelSession = null;
		}
		if(userSession != null){
			userSession.valid= false;
			userSession.user = null;
			userSession.clear();
			userSession = null;
		}
		currentUser = null;
	}


	public void setModelProperties(ModelProperties props) {
		this.modelProperties = props;
	}

	@Override
	public void login(String name, String password) throws LoginException{
		// If the login module throws LoginException, the assignment and createSessions are
		// skipped, so any earlier user and sessions stay in place.
		this.currentUser  = modelServiceStrategy.getLoginModule(this).login(name, password);
		createSessions(this.currentUser);
	}

	@Override
	public void logout(){
		// Without a user session nobody is logged in, so the module's logout is skipped;
		// invalidate still runs and resets currentUser.
		if(userSession != null)
			modelServiceStrategy.getLoginModule(this).logout(currentUser);
		invalidate();
	}

	@Override
	public ModelCacheControl getCacheControl() throws CacheControlUnavailableException {
		return modelServiceStrategy.getCacheControl(this);
	}

	/**
	 * A public class with a private constructor, so only DefaultModelImpl creates it; getUser,
	 * getId, get and put throw once invalidate has set valid to false, while isValid keeps
	 * answering.
	 */
	public static class ModelSessionImpl extends HashMap<String, Object> implements ModelSession {

		private static final long serialVersionUID = 3146899558979116022L;
		/**
		 * Every model session reports this same fixed id.
		 */
		private String id = "5";
		private User user;
		private boolean valid;

		private ModelSessionImpl(User user) {
			this.user = user;
			this.valid =true;
		}

		@Override
		public User getUser() {
			if(!valid)
				throw new InvalidSessionException(SESSION_INVALID);
			return user;
		}
		@Override
		public String getId() {
			if(!valid)
				throw new InvalidSessionException(SESSION_INVALID);
			return id;
		}
		@Override
		public Object get(String key) {
			if(!valid)
				throw new InvalidSessionException(SESSION_INVALID);
			return super.get(key);
		}

		@Override
		public Object put(String key, Object value) {
			if(!valid)
				throw new InvalidSessionException(SESSION_INVALID);
			return super.put(key, value);
		}

		@Override
		public boolean isValid() {
			return valid;
		}
	}
	/**
	 * Private, unlike ModelSessionImpl, so callers see it only as UserSession; remove is checked
	 * for validity along with get and put.
	 */
	private static class UserSessionImpl extends HashMap<String, Object> implements UserSession {

		private static final long serialVersionUID = -2704272816417526494L;
		private User user;
		private String id;
		private boolean valid;
		private UserSessionImpl(User user) {
			this.user = user;
			// Every user session reports this same fixed id.
			this.id ="6";
			this.valid = true;
		}

		@Override
		public User getUser() {
			if(!valid)
				throw new InvalidSessionException(SESSION_INVALID);
			return user;
		}
		@Override
		public String getId() {
			if(!valid)
				throw new InvalidSessionException(SESSION_INVALID);
			return id;
		}
		@Override
		public Object get(String key) {
			if(!valid)
				throw new InvalidSessionException(SESSION_INVALID);
			return super.get(key);
		}

		@Override
		public Object put(String key, Object value) {
			if(!valid)
				throw new InvalidSessionException(SESSION_INVALID);
			return super.put(key, value);
		}

		@Override
		public Object remove(String key) {
			if(!valid)
				throw new InvalidSessionException(SESSION_INVALID);
			return super.remove(key);
		}


		@Override
		public boolean isValid() {
			return valid;
		}
	}
}
