package com.sap.mobile.healthcare.foundation.impl;

import com.sap.mobile.healthcare.foundation.CredentialsProvider;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * HTTP Credentials Provider implementation.
 * Supplies credentials taken from a foundation layer {@link CredentialsProvider}.
 */
public class HttpCredentialsProviderImpl extends BasicCredentialsProvider {

	/**
	 * Credentials are never logged; only the fact of the call is.
	 */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(HttpCredentialsProviderImpl.class);

	private CredentialsProvider foundationCredentialsProvider;

	/**
	 * Constructor. Creates a new instance using the specified foundation layer Credentials Provider.
	 * @param credentialsProvider the source of the username and password; must not be null
	 */
	public HttpCredentialsProviderImpl(CredentialsProvider credentialsProvider) {

		if (credentialsProvider == null) {
			// Rejected at construction so that getCredentials never has to handle a missing
			// source.
			throw new NullPointerException("Error! Foundation Layer Credentials Provider cannot be null.");
		}

		this.foundationCredentialsProvider = credentialsProvider;

	}

	/**
	 * Returns the credentials that will be used to complete credentials requests, where the {@link AuthScope} instance
	 * is the authentication context that will be used to complete the credentials request. <br>
	 *
	 * Given an authentication context, this method creates a {@link UsernamePasswordCredentials} instance that
	 * can be used to authenticate against an HTTP (or HTTPS) endpoint.<br>
	 *
	 * Currently, this method supports only the Basic authentication scheme to be specified in
	 * {@link AuthScope} {@link AuthScope#getScheme()}.
	 *
	 * @param authscope <br>
	 *                  <tt>Note: Only {@link AuthScope#getScheme()} is used to determine the appropriate credentials
	 *                          to return from the Credentials Provider.</tt>
	 * @return The {@link Credentials} that will be used to complete the credentials request.
	 */
	@Override
	public synchronized Credentials getCredentials(AuthScope authscope) {

		logger.debug("HTTP Credentials Provider called!");

		// Supply no credentials if the specified AuthScheme is not supported
		if (!(authscope.getScheme().equalsIgnoreCase("BASIC"))) {
			return null;
		}

		logger.debug("HTTP Credentials Provider returning username and password credentials for BASIC authentication.");

		// The credentials are read from the foundation provider on each call, so changes there
		// take effect on the next request.
		return new UsernamePasswordCredentials(foundationCredentialsProvider.getUsername(),
				foundationCredentialsProvider.getPassword());
	}
}
