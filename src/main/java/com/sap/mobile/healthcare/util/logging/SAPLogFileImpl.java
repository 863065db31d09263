/*
 * Presents a file on the device as an SAPLogFile. Type and mime type are fixed at construction,
 * while name, size and content are read from the file each time they are requested, and the
 * content is loaded fully into memory.
 */
package com.sap.mobile.healthcare.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class SAPLogFileImpl implements SAPLogFile {
	private final SAPLogFileType type;
	private final String mimeType;
	private final File file;
	
	
	SAPLogFileImpl( final SAPLogFileType type, final String mimeType, final File file) {
		this.type = type;
		this.mimeType = mimeType;
		this.file = file;
	}
	
	public SAPLogFileType getType() {
		return type;
	}
	public byte[] getContent() throws IOException{
		return readFile(file);
	}
	
	public String getMimeType() {
		return mimeType;
	}
	
	public String getFileName() {
		return file.getName();
	}
	
	/**
	 * Helper method to load the content of a file as byte array
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private static byte[] readFile( final File file) throws IOException{
		// The input stream is opened before the try block, so a missing file throws from here with
		// nothing left to close. After that, both streams are closed in the finally block even
		// when a read fails.
		final FileInputStream fis =  new FileInputStream(file);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			final byte[] buf = new byte[4096];
			int cbread = 0;
			while ((cbread = fis.read(buf)) != -1)
				bos.write(buf, 0, cbread);
			bos.flush();
			return bos.toByteArray();
			
		} finally {
			bos.close();
			fis.close();
		}
	}
	
	public long getSize() {
		return file.length();
	}
	
	@Override
	public String toString() {
		return "SAPLogFileImpl [type=" + getType() + "; name=" + getFileName() + "]";
	}
	
}
