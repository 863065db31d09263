package com.sap.mobile.healthcare.foundation.impl.odata.requests;

import com.sap.mobile.healthcare.foundation.Response;

/**
 * Plain holder for the data of a request and the content length the server reported for it.
 * Instances are stored as cache content, so the data must be serializable as well.
 */
public class ResponseImpl<T> implements Response<T> {

	/**
	 * Cached instances are read back with this id, so changing it makes them fail to deserialize.
	 */
	private static final long serialVersionUID = -6548260871355410737L;

	/** The data returned; null when the response had no content. */
	private T data;
	/** The content length of the HTTP response, -1 when unknown. */
	private long contentLength;

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.Response#getData()
	 */
	@Override
	public T getData() {
		return data;
	}

	/**
	 * Sets the data returned.
	 * @param data the data, may be null
	 */
	public void setData(T data) {
		this.data = data;
	}

	/**
	 * @return the content length of the HTTP response, -1 when unknown
	 */
	public long getContentLength() {
		// Returns 0, not -1, if the length was never set.
		return contentLength;
	}

	/**
	 * Sets the content length of the HTTP response.
	 * @param contentLength the length in bytes, -1 when unknown
	 */
	public void setContentLength(long contentLength) {
		// Not checked: 0 means an empty response, which is different from -1 for unknown.
		this.contentLength = contentLength;
	}
}
