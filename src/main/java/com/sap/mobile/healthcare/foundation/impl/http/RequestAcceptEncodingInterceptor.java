package com.sap.mobile.healthcare.foundation.impl.http;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Interceptor to append the accept-encoding header to outgoing requests, so that the backend
 * server may send its responses gzip compressed. {@link ResponseContentEncodingInterceptor}
 * decompresses them.
 */
public class RequestAcceptEncodingInterceptor implements HttpRequestInterceptor{

  /**
   * containsHeader compares header names ignoring case, so a caller's "accept-encoding" also
   * counts as present.
   */
  private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
  private static final String ENCODING_GZIP = "gzip";

  @Override
  public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
    // A header already set by the caller is kept.
    if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
      // The check above means no Accept-Encoding header exists yet, so adding one sends exactly
      // one.
      request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
    }
  }

}
