/*
 * Adds an Accept header preferring Atom and XML media types to each request that passes through
 * the HttpClient interceptor chain. The context is not used.
 */
package com.sap.mobile.healthcare.foundation.impl.http;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class RequestAcceptInterceptor implements HttpRequestInterceptor {

  /**
   * Indicates that Atom/XML responses are preferred from the backend.
   */
  @Override
  public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
    // addHeader appends rather than replaces, so a request that already has an Accept header ends
    // up with two.
    request.addHeader("Accept", "application/atom+xml, application/atomsvc+xml, " +
        "application/xml");
  }

}
