/*
 * Holds a byte array together with its MIME type as a mutable Binary entity, and supplies a nested
 * factory so generic code can create instances through EntityFactory without naming this class.
 */
package com.sap.mobile.healthcare.model.impl.base.entities;

import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.base.entities.Binary;

public class EMRBinary implements Binary {

	private static final long serialVersionUID = 2592765392440213032L;
	
	private byte[] data;
	private String mimeType;

	@Override
	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Binary:").append("\n");
		b.append("-- mimeType: ").append(mimeType).append("\n");
		// Appending the array itself prints its type and identity hash, not the bytes it holds.
		b.append("-- data:     ").append(data).append("\n");
		return b.toString();
	}
	
	public static final class Factory implements EntityFactory<Binary> {
		@Override
		public Binary newEntityInstance() {
			return new EMRBinary();
		}
	}

}
