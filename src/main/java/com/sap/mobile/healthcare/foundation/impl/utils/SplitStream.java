/*
 * Wraps another InputStream and hands back each byte unchanged while copying it, cast to a char,
 * into a buffer. When the wrapped stream reports end of input, the collected text goes to the
 * debug log and the buffer is dropped. Only the single-byte read() is overridden.
 */
package com.sap.mobile.healthcare.foundation.impl.utils;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.io.InputStream;

public class SplitStream extends InputStream {

    private final static SAPLogger logger = SAPLogger.getCategoryLogger(SplitStream.class);

    private InputStream is;

    private StringBuilder sb;

    public SplitStream(InputStream is){
        if (is == null) {
            throw new IllegalArgumentException("Error! Input Stream may not be null.");
        }
        this.is = is;
    }


    @Override
    public int read() throws IOException {

        // The buffer is made lazily, so the first read after an end-of-stream reset starts a new
        // one.
        if (sb == null) {
            sb = new StringBuilder();
        }

        int ch = is.read();
        if (ch != -1) {
            sb.append((char)ch);
        } else {
            logger.debug("Processing OData from HTTP response");
            logger.debug("Response Contents: " + sb.toString());
            sb=null;
        }
        return ch;
    }
}
