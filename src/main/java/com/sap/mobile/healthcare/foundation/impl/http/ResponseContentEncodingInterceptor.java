package com.sap.mobile.healthcare.foundation.impl.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;

/**
 * Interceptor to decompress responses the backend server sent gzip compressed (header
 * "Content-Encoding: gzip", asked for by {@link RequestAcceptEncodingInterceptor}). The entity
 * is replaced by one that reads the decompressed content; its length is then unknown (-1).
 */
public class ResponseContentEncodingInterceptor implements HttpResponseInterceptor{

  private static final String ENCODING_GZIP = "gzip";
  /**
   * x-gzip is the older alias of gzip and is decompressed the same way.
   */
  private static final String ENCODING_X_GZIP = "x-gzip";

  @Override
  public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
    HttpEntity entity = response.getEntity();
    // An empty body (e.g. 204) has nothing to decompress.
    if (entity == null || entity.getContentLength() == 0L) {
      return;
    }
    // The entity's own encoding wins, and the response header is the fallback for entities that
    // carry none.
    Header encoding = entity.getContentEncoding();
    if (encoding == null) {
      encoding = response.getFirstHeader("Content-Encoding");
    }
    if (encoding == null || encoding.getValue() == null) {
      return;
    }
    // Only a single token is recognised: a list such as "gzip, br" is passed on undecoded.
    String value = encoding.getValue().trim();
    if (ENCODING_GZIP.equalsIgnoreCase(value) || ENCODING_X_GZIP.equalsIgnoreCase(value)) {
      response.setEntity(new GzipDecompressingEntity(entity));
      // The content handed on is no longer encoded.
      response.removeHeaders("Content-Encoding");
      // The old length counted compressed bytes and would be wrong for the decompressed stream.
      response.removeHeaders("Content-Length");
    }
  }

  /**
   * Entity that reads the gunzipped content of the wrapped entity.
   */
  private static class GzipDecompressingEntity extends HttpEntityWrapper {

    /** The stream handed out by getContent, created once. */
    private InputStream content;

    GzipDecompressingEntity(HttpEntity wrapped) {
      super(wrapped);
    }

    @Override
    public InputStream getContent() throws IOException {
      if (content == null) {
        // Created once and cached, so repeated calls share one stream and the wrapped content is
        // read only once.
        content = new GZIPInputStream(wrappedEntity.getContent());
      }
      return content;
    }

    @Override
    public long getContentLength() {
      return -1L;
    }

    @Override
    public Header getContentEncoding() {
      // Null, so no consumer tries to decode the already decompressed content again.
      return null;
    }

    @Override
    public boolean isRepeatable() {
      // The gzip stream is used up as it is read, so the content cannot be read a second time.
      return false;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
      InputStream in = getContent();
      try {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
          outstream.write(buffer, 0, read);
        }
      } finally {
        // Closing the gzip stream also closes the wrapped entity's stream.
        in.close();
      }
    }
  }

}
