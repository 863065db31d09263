/*
 * Mutable holder for the HTTP client, HTTP context, CSRF protocol handler and cache used for
 * requests, with a plain getter and setter for each. It creates none of these objects itself.
 */
package com.sap.mobile.healthcare.foundation.impl;

import com.sap.mobile.healthcare.caching.Cache;

import java.io.Serializable;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * RequestContext encapsulates the Request Level Context Model.
 */
public class RequestContext implements Serializable {

  private static final long serialVersionUID = 5701914120637198128L;

  private HttpClient httpClient;
  private HttpContext httpContext;
  private CSRFProtectionProtocolHandler csrfProtocolHandler;
  private Cache cache;
  
  /**
   * Drops all four references at once. Until the setters are called again, every getter returns
   * null, so callers must fill the context again before reusing it.
   */
  public void invalidate() {
    this.httpClient = null;
    this.httpContext = null;
    this.csrfProtocolHandler = null;
    this.cache = null;
  }

  public HttpClient getHttpClient() {
    return httpClient;
  }

  public HttpContext getHttpContext() {
    return httpContext;
  }

  public CSRFProtectionProtocolHandler getCsrfProtocolHandler() {
    return csrfProtocolHandler;
  }

  public void setHttpClient(HttpClient httpClient) {
    this.httpClient = httpClient;
  }

  public void setHttpContext(HttpContext httpContext) {
    this.httpContext = httpContext;
  }

  public void setCsrfProtocolHandler(CSRFProtectionProtocolHandler csrfProtocolHandler) {
    this.csrfProtocolHandler = csrfProtocolHandler;
  }

  public Cache getCache() {
    return cache;
  }

  public void setCache(Cache cache) {
    this.cache = cache;
  }

}
