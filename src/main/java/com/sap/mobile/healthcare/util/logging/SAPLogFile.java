package com.sap.mobile.healthcare.util.logging;

import java.io.IOException;

/**
 * A log file that can be read back whole, with its type, mime type, name and size.
 */
public interface SAPLogFile {
	public enum SAPLogFileType {
		LOG ("LOG"),
		TRACE ("TRACE"),
		/**
		 * The server name differs from the constant name for performance logs.
		 */
		PERFORMANCE_LOG ("PERF_LOG")
		;
		
		private final String serverName;
		private SAPLogFileType(String serverName) {
			this.serverName = serverName;
		}
		public String getServerName() {
			return serverName;
		}
		
	}
	/**
	 * Return the type of this log file
	 * @return
	 */
	public SAPLogFileType getType();
	
	/**
	 * loads and returns the content of the file as a byte array
	 * @return
	 */
	public byte[] getContent() throws IOException;
	
	/**
	 * Return the mime type of the file
	 * @return
	 */
	public String getMimeType();
	/**
	 * Return the original filename of the file on the device
	 * @return
	 */
	public String getFileName();
	
	/**
	 * Return the size of the file in byte
	 * @return
	 */
	public long getSize();
}
