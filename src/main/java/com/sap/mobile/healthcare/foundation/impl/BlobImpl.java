/*
 * Holds a byte array together with a MIME type string as a plain mutable pair. The nested factory
 * returns empty instances, whose two fields stay null until the setters are called.
 */
package com.sap.mobile.healthcare.foundation.impl;

import com.sap.mobile.healthcare.foundation.Blob;

public class BlobImpl implements Blob {

	private static final long serialVersionUID = 7138515282980180695L;
	
	private byte[] binaryData;
	private String mimeType;
	
	/**
	 * Package-visible, so callers get instances through the Blob.Factory interface rather than the
	 * constructor.
	 */
	static class BlobFactory implements Blob.Factory {

		@Override
		public Blob createBlob() {
			return new BlobImpl();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.Blob#getBinaryData()
	 */
	@Override
	public byte[] getBinaryData() {
		return binaryData;
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.Blob#getMimeType()
	 */
	@Override
	public String getMimeType() {
		return mimeType;
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.Blob#setBinaryData(byte[])
	 */
	@Override
	public void setBinaryData(final byte[] data) {
		// Stores the caller's array reference itself, so later writes to that array show through
		// getBinaryData.
		this.binaryData = data;
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.Blob#setMimeType(java.lang.String)
	 */
	@Override
	public void setMimeType(final String type) {
		this.mimeType = type;
	}
}
