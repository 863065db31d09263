package com.sap.mobile.healthcare.foundation;

import java.io.Serializable;

/**
 * Basic data abstraction associated with a raw data entry. 
 * 
 */
public interface Blob extends Serializable {

	/**
	 * Returns the raw array of bytes represented by the Blob
	 * @return binaryData the byte array
	 */
	public  byte[] getBinaryData();
	/**
	 * Sets the raw array of bytes for the Blob
	 * @param binaryData the byte array
	 */
	public void setBinaryData(byte[] binaryData);

	/**
	 * Returns the mime type
	 * @return mimeType the mime type
	 */
	public String getMimeType();

	/**
	 * Sets the mime type
	 * @param mimeType the mime type
	 */
	public void setMimeType(String mimeType);

	/**
	 * Supplies empty Blob instances whose bytes and mime type are set afterwards through the
	 * setters.
	 */
	public interface Factory {
		/**
		 * Creates a new Blob abstraction 
		 * @return blob the Blob abstraction
		 */
		Blob createBlob();
	}

}
