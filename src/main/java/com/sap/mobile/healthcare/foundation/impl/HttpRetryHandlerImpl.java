/*
 * Rejects every retry the Apache HttpClient asks about. Each call logs a warning and returns
 * false, whatever the exception or execution count, so a request that hit an I/O error fails
 * instead of being re-sent.
 */
package com.sap.mobile.healthcare.foundation.impl;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP Retry Handler implementation.
 * Logs a warning and never retries the request.
 */
public class HttpRetryHandlerImpl implements HttpRequestRetryHandler {

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(HttpRetryHandlerImpl.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		logger.warn("Warning! Http Retry Handler was called. It seems there is a problem with the connection.");
		return false;
	}

}
