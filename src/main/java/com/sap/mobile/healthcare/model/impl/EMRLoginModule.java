package com.sap.mobile.healthcare.model.impl;

import com.sap.mobile.healthcare.foundation.CredentialsProvider;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.Foundation;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.requests.ReadEntryRequest;
import com.sap.mobile.healthcare.model.AbstractLoginModule;
import com.sap.mobile.healthcare.model.ModelProxy;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.LoginException;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

/**
 * LoginModule implementation of the EMR app's Model.<br>
 * <br>
 * This Implementation is very simple: A user is logged in, if the user's name and password
 * from the ClientApp are correct for the backend. This also sets these credentials within the
 * Foundation Layer (i.e. for later HTTP calls).
 */
class EMRLoginModule extends AbstractLoginModule implements CredentialsProvider {
	private static final String DOCTOR_COLLECTION_ID = "DoctorCollection";
	private static final long serialVersionUID = -7097697820844289765L;
	private static final String MSG_ERROR_LOGIN_FAILED_EXCEPTION = "Error! Login failed. See causing exception.";
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRLoginModule.class.getName());
	
	/** The foundation layer. */
	private Foundation foundationLayer;
	
	/**
	 * Instantiates a new EMR login module.
	 *
	 * @param model the model
	 * @param foundation the foundation
	 */
	public EMRLoginModule(ModelProxy model, Foundation foundation){
		super(model);
		this.foundationLayer = foundation;
	}
	
	/**
	 * {@inheritDoc}<p>
	 * Note: Additionally sets the login credentials in the Foundation Layer.
	 * 
	 * Note: This does NOT store the username or password within the LocalSettings.
	 * These values are only kept in memory.
	 *
	 */
	@Override
	public User login(String username, String password) throws LoginException {
		try {
			logger.info("Login called...");
			// Credentials are stored before the request is sent because the foundation layer pulls
			// them back from this provider while authenticating the read.
			this.username = username;
			this.password = password;
			// Registers this module as the credentials source; it must happen before sendRequest
			// or the request would run without the new credentials.
			foundationLayer.setCredentialsProvider(this);

            /* The Login/Authentication happens when invoking a ReadXXXRequest. */
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			// The username is used directly as the key of the doctor entry, so a login succeeds
			// only if an entry with that id exists.
			String doctorEntryId = username;
			ReadEntryRequest request = rb.readEntry(doctorEntryId, DOCTOR_COLLECTION_ID);
			Response<DataEntry> response = foundationLayer.sendRequest(request);
			DataEntry userData = response.getData();
                    
			// A response without data is treated as a failed login even though no exception was
			// raised by the backend.
			if (userData == null){
			    throw new LoginException("Error! Login request returned with a user data entry which is null. Login failed.");
			}
                    
			User user = EMRUser.MAPPING_STRATEGY.map(userData);
			logger.info("User loaded:");
			logger.info(user.toString());
			logger.info("Login Succeeded!");
			return user;
		} catch (AuthenticationException e) {
			// Every foundation failure is wrapped in the same LoginException, keeping the cause so
			// callers can tell authentication from connection or mapping errors.
			throw new LoginException(MSG_ERROR_LOGIN_FAILED_EXCEPTION, e);
		} catch (DataFormatException e) {
			throw new LoginException(MSG_ERROR_LOGIN_FAILED_EXCEPTION, e);
		} catch (RequestBuilderException e) {
			throw new LoginException(MSG_ERROR_LOGIN_FAILED_EXCEPTION, e);
		} catch (BackendConnectionException e) {
			throw new LoginException(MSG_ERROR_LOGIN_FAILED_EXCEPTION, e);
		} catch (MappingException e) {
			throw new LoginException(MSG_ERROR_LOGIN_FAILED_EXCEPTION, e);
		}
	}
	
	/**
	 * {@inheritDoc}<p>
	 * Note: In this implementation, "logging out" simply means resetting the Foundation Layer
	 * and removing the login credentials.
	 */
	@Override
	public void logout(User user) {
		// Reset comes first, then the credentials are cleared, so no later request can pick up the
		// old username or password. The user argument is not used.
		foundationLayer.reset();
		this.username = null;
		this.password = null;
		logger.info("Logout called...");
	}
	
	/******************************************************************************
	 * Implementation of CredentialsProvider:
	 ******************************************************************************/
	/** The username. */
	private String username;
	
	/** The password. */
	private String password;
	
	/**
	 * {@inheritDoc}<p>
	 * The implementation returns the supplied username.<p>
	 * Note: This does NOT store the username (or password) within the 
	 * LocalSettings. The value is only kept in memory until logout.
	 * 
	 */
	@Override
	public String getUsername() {
		return username;
	}
	
	/**
	 * {@inheritDoc}<p>
	 * The implementation returns the supplied password.<p>
	 * 
	 * IMPORTANT: All recommendations above apply. In addition, consider that this is very security-critical data.
	 * 
	 */
	@Override
	public String getPassword() {
		return password;
	}
}
