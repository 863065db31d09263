/*
 * Wraps a FoundationStrategy and forwards each request, request-builder lookup and control lookup
 * to it. It keeps the properties and the credentials provider so they can be applied again
 * whenever the strategy is replaced or reset. Construction needs non-null properties and a
 * non-null strategy, and initialises that strategy with the properties. Replacing the strategy
 * shuts the old one down, then initialises the new one with the stored properties and hands it the
 * stored credentials provider. shutdown clears all three fields, after which getCacheControl and
 * getCompatibilityControl throw their unsupported exceptions.
 */
package com.sap.mobile.healthcare.foundation.defaults;

import com.sap.mobile.healthcare.foundation.Blob;
import com.sap.mobile.healthcare.foundation.CacheControl;
import com.sap.mobile.healthcare.foundation.CompatibilityControl;
import com.sap.mobile.healthcare.foundation.CredentialsProvider;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.Foundation;
import com.sap.mobile.healthcare.foundation.FoundationProperties;
import com.sap.mobile.healthcare.foundation.FoundationStrategy;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.CacheControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.CompatibilityControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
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

import java.util.List;

/**
 * <p>Default implementation for the {@link Foundation} Mediator.
 * Delegates all calls to a FoundationStrategy instance.</p>
 */
public class DefaultFoundationImpl implements Foundation {

	/** generated serial version UID. */
	private static final long serialVersionUID = 6881260492302902466L;

	/** The set Foundation Properties. */
	private FoundationProperties foundationProperties;
	
	/** The FoundationStrategy to be used as implementation of the Foundation interface. */
	private FoundationStrategy foundationStrategy;
	
	/** The credentialsProvider used for the setup of the Foundation. */
	private CredentialsProvider credentialsProvider;
	
	/**
	 * Default Constructor. Initializes a new instance of the {@link DefaultFoundationImpl}.
	 * 
	 * @param foundationProperties {@link FoundationProperties} to be used (May not be null!).
	 * @param implementationStrategy {@link FoundationStrategy} to be used (May not be null!).
	 */
	public DefaultFoundationImpl(FoundationProperties foundationProperties, FoundationStrategy implementationStrategy) {
		super();
		// Both arguments are checked before any field is assigned, so a failed construction never
		// leaves a half-set instance or an uninitialised strategy behind.
		if (foundationProperties == null) {
			throw new IllegalArgumentException("Error! Foundation Properties may not be null.");
		}
		if (implementationStrategy == null) {
			throw new IllegalArgumentException("Error! Foundation Strategy may not be null.");
		}
		
		this.foundationProperties = foundationProperties;
		this.foundationStrategy = implementationStrategy;
		// No credentials provider is passed here because the field is still null during
		// construction; it reaches the strategy only through setCredentialsProvider.
		this.foundationStrategy.initialise(foundationProperties);
	}

	/**
	 * Sets the FoundationStrategy to be used as implementation of the Foundation interface.
	 * 
	 * @param implementationStrategy The FoundationStrategy to be used.
	 */
	public void setFoundationStrategy(FoundationStrategy implementationStrategy) {
		if (implementationStrategy == null) {
			throw new IllegalArgumentException("Error! Foundation Strategy may not be null.");
		}
		
		// The old strategy is shut down before the new one is installed, and the null check covers
		// an instance whose strategy was already cleared by shutdown.
		if (this.foundationStrategy != null) {
			this.foundationStrategy.shutdown();
			this.foundationStrategy = null;
		}
		this.foundationStrategy = implementationStrategy;
		// The new strategy is initialised with the kept properties first and only then given the
		// kept credentials provider, which is null if none has been set yet.
		this.foundationStrategy.initialise(this.foundationProperties);
		this.foundationStrategy.setCredentialsProvider(this.credentialsProvider);
	}
	
	/**
	 * Updates the currently set FoundationProperties with new ones.
	 * 
	 * @param foundationProperties The new foundation properties to be set.
	 */
	public void setFoundationProperties(FoundationProperties foundationProperties) {
		if (this.foundationProperties == null) {
			throw new IllegalArgumentException("Error! Foundation Properties may not be null");
		}
		
		this.foundationProperties = foundationProperties;
		// The existing strategy is reset with the new properties rather than initialised again, so
		// the strategy instance stays the same.
		this.foundationStrategy.reset(foundationProperties);
		// The credentials provider is handed over again after the reset, keeping the same order as
		// setFoundationStrategy and reset.
		this.foundationStrategy.setCredentialsProvider(this.credentialsProvider);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.Foundation#getRequestBuilder()
	 */
	@Override
	public RequestBuilder getRequestBuilder() throws RequestBuilderException {
		// Pure delegation, so any RequestBuilderException comes straight from the strategy.
		return this.foundationStrategy.getRequestBuilder();
	}

	/**
	 * Each sendRequest overload forwards to the strategy overload for the same request type and
	 * returns its Response unchanged, and exceptions propagate as thrown. Which overload runs
	 * depends on the static type of the argument.
	 */
	@Override
	public Response<DataEntry> sendRequest(CreateEntryRequest request)
			throws BackendConnectionException, AuthenticationException, DataFormatException {
		return this.foundationStrategy.sendRequest(request);
	}

	
	@Override
	public Response<DataEntry> sendRequest(ReadEntryRequest request)
			throws BackendConnectionException, AuthenticationException, DataFormatException {
		return this.foundationStrategy.sendRequest(request);
	}

	
	@Override
	public Response<List<DataEntry>> sendRequest(ReadEntriesRequest request)
			throws BackendConnectionException, AuthenticationException, DataFormatException {
		return this.foundationStrategy.sendRequest(request);
	}

	
	@Override
	public Response<Void> sendRequest(UpdateEntryRequest request)
			throws BackendConnectionException, AuthenticationException, DataFormatException {
		return this.foundationStrategy.sendRequest(request);
	}

	
	@Override
	public Response<Void> sendRequest(DeleteEntryRequest request)
			throws BackendConnectionException, AuthenticationException, DataFormatException {
		return this.foundationStrategy.sendRequest(request);
	}

	
	@Override
	public Response<List<DataEntry>> sendRequest(FunctionRequest request)
			throws BackendConnectionException, AuthenticationException, DataFormatException {
		return this.foundationStrategy.sendRequest(request);
	}

	

	@Override
	public Response<Blob> sendRequest(ReadRawRequest request)
			throws BackendConnectionException, AuthenticationException, DataFormatException {
		return this.foundationStrategy.sendRequest(request);
	}

	
	@Override
	public Response<Blob> sendRequest(ReadBinaryRequest request)
			throws BackendConnectionException, AuthenticationException, DataFormatException {
		return this.foundationStrategy.sendRequest(request);
	}

	
	@Override
	public Response<Void> sendRequest(CreateBinaryRequest request)
			throws BackendConnectionException, AuthenticationException, DataFormatException {
		return this.foundationStrategy.sendRequest(request);
	}

	
	@Override
	public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
		// The provider is stored as well as forwarded, so later strategy swaps, property updates
		// and resets can pass it on again.
		this.credentialsProvider = credentialsProvider;
		this.foundationStrategy.setCredentialsProvider(credentialsProvider);		
	}
	
	@Override
	public void reset() {
		// Reuses the stored properties, then restores the stored credentials provider in the same
		// order as setFoundationProperties.
		this.foundationStrategy.reset(this.foundationProperties);	
		this.foundationStrategy.setCredentialsProvider(this.credentialsProvider);
	}

	
	@Override
	public void shutdown() {		
		// The null check lets shutdown run twice, and on the second call only the already-null
		// fields are cleared again.
		if (this.foundationStrategy != null) {
			this.foundationStrategy.shutdown();
		}
		// Clearing properties and provider as well means a strategy set later through
		// setFoundationStrategy is initialised with null properties and a null provider.
		this.foundationStrategy = null;
		this.foundationProperties = null;
		this.credentialsProvider = null;
	}
	
	@Override
	public CacheControl getCacheControl() throws CacheControlUnsupportedException {
		// The strategy is null only after shutdown, because the constructor and
		// setFoundationStrategy reject null, and that state is reported as a checked exception
		// instead of a NullPointerException.
		if (this.foundationStrategy == null) {
			throw new CacheControlUnsupportedException(
					"Error! No Foundation Strategy set to get CacheControl interface from.");
		}
		return this.foundationStrategy.getCacheControl();
	}
	
	@Override
	public CompatibilityControl getCompatibilityControl() throws CompatibilityControlUnsupportedException {
		// The guard is the same as in getCacheControl, but it throws the compatibility exception
		// type.
		if (this.foundationStrategy == null) {
			throw new CompatibilityControlUnsupportedException(
					"Error! No Foundation Strategy set to get CompatibilityControl interface from.");
		}
		return this.foundationStrategy.getCompatibilityControl();
	}
}
