package com.sap.mobile.healthcare.foundation.impl.http;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Interceptor to append accept-language header in outgoing header request to backend server. The
 * language used is indicated by a "languageLocaleString" parameter passed into the interceptor.
 */
public class RequestAcceptLanguageInterceptor implements HttpRequestInterceptor{

  /**
   * Sent exactly as given, with no format check.
   */
  private String languageLocaleString;
  
  public RequestAcceptLanguageInterceptor(String languageLocaleString) {
    this.languageLocaleString = languageLocaleString;
  }
  
  @Override
  public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
    // The header is appended on each request; a null string still adds the header, with a null
    // value.
    request.addHeader("Accept-Language", this.languageLocaleString);    
  }

}
