/*
 * Request for creating binary content, given as a Blob that can be Base64-encoded.
 */
package com.sap.mobile.healthcare.foundation.requests;

import com.sap.mobile.healthcare.foundation.Blob;

public interface CreateBinaryRequest extends Request {
    public void setBase64Encode(boolean base64Encode);
    public void setData(Blob data);
}
