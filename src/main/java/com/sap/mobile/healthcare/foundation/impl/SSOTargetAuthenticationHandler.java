/*
 * Hooks into HttpClient's target authentication. Whenever the base handler reports a challenge, a
 * GET to the configured SSO URI is first sent through the same client and context. Cookies set by
 * that response go into the context's cookie store, which later requests on that context share.
 * The base handler's decision is returned unchanged, so normal challenge handling goes on whether
 * or not the SSO call worked. At FINE level the logs show cookie names and response headers but
 * hide cookie values.
 */
package com.sap.mobile.healthcare.foundation.impl;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultTargetAuthenticationHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Custom TargetAuthenticationHandler to support SSO authentication.
 */
public class SSOTargetAuthenticationHandler extends DefaultTargetAuthenticationHandler {

  private final static SAPLogger logger = 
      SAPLogger.getCategoryLogger(SSOTargetAuthenticationHandler.class);

  private String ssoUri;
  private HttpContext httpContext;
  private DefaultHttpClient httpClient;

  /**
   * The client and context given here must be the ones used for the main requests; otherwise the
   * SSO cookies would land in a different cookie store.
   */
  public SSOTargetAuthenticationHandler(String ssoUri, DefaultHttpClient httpClient, HttpContext httpContext){
    this.ssoUri = ssoUri;
    this.httpContext = httpContext;
    this.httpClient = httpClient;
  }

  @Override
  public boolean isAuthenticationRequested(final HttpResponse response, final HttpContext context) {
    // The base class treats a 401 response as a challenge, and only then is the SSO server
    // contacted.
    boolean authRequired = super.isAuthenticationRequested(response, context);
    if (logger.isLoggable(Level.FINE))
      logger.debug("SSO Authentication Handler called. authRequired: " + authRequired);
    if(authRequired) {
      authenticateAgainstSSOServer();
    }
    return authRequired;
  }

  private void authenticateAgainstSSOServer() {
    try {
      logger.debug("Cookie Store contents BEFORE authentication to SSO server:");
      logCookieStore();


      logger.debug("Authenticating to SSO Server...");
      HttpGet httpGet = new HttpGet(ssoUri);

      // Runs on the shared context, so the cookie store it updates is the one the pending request
      // uses. The response status is only logged, never checked.
      HttpResponse response =  httpClient.execute(httpGet, httpContext);

      logger.debug("...authentication to SSO Server done. Should have the cookie now!");

      logResponse(response);

      CSRFProtectionProtocolHandler.consumeBody(response);

      logger.debug("Cookie Store contents AFTER authentication to SSO server:");
      logCookieStore();

    } catch (ClientProtocolException e) {
      // Failures are logged and not rethrown, and the caller still gets the base handler's answer.
      logger.error("Error! Could not authenticate to SSO Server. " +
          "This will fail overall authentication.", e);
    } catch (IOException e) {
      logger.error("Error! Could not authenticate to SSO Server. " +
          "This will fail overall authentication.", e);
    }
  }

  private void logResponse(HttpResponse response) {
    if (logger.isLoggable(Level.FINE)) {
      logger.debug("HTTP Response from Identity Provider:");
      logger.debug("-- Status:           " + String.valueOf(response.getStatusLine()));
      logger.debug("-- Protocol Version: " + String.valueOf(response.getProtocolVersion()));
      logger.debug("-- Locale:           " + String.valueOf(response.getLocale()));
      Header[] responseHeaders = response.getAllHeaders();
      for (Header header : responseHeaders) {
        logger.debug("-- Header:   ");
        logger.debug("----- Name:  " + header.getName());
        // Session cookies must not end up in the log
        if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
          logger.debug("----- Value: <hidden>");
        } else {
          logger.debug("----- Value: " + header.getValue());
        }
      }
    }

  }

  private void logCookieStore() {
    if(logger.isLoggable(Level.FINE)) {
      // Expects a cookie store under ClientContext.COOKIE_STORE in the context whenever FINE
      // logging is on. The store is only read here, never created.
      CookieStore cookieStore = (CookieStore) httpContext.getAttribute(ClientContext.COOKIE_STORE);
      List<Cookie> cookies = cookieStore.getCookies();
      for (Cookie cookie : cookies) {
        // Only the name is logged, the value is a session secret
        logger.debug("Cookie: " + cookie.getName());
      }

    }

  }


}
