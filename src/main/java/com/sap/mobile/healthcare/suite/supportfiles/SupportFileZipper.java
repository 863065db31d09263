package com.sap.mobile.healthcare.suite.supportfiles;

import com.sap.mobile.healthcare.util.logging.SAPLogFile;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Class SupportFileZipper provides functionality for packing {@link SAPLogFile}s into zip file
 * which can then be uploaded to the server.
 */
class SupportFileZipper {
	/** The logger. */
	private static final SAPLogger logger = SAPLogger.getLocationLogger(SupportFileZipper.class);

	/**
	 * Transforms a the given {@link SAPLogFile} into a zip file (represented as byte[]).
	 *
	 * @param logFile the log file to transform
	 * @return the zipped bytes of the log file, or null if the log file has no content
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	static byte[] zip(SAPLogFile logFile) throws IOException {
		// Returns null rather than an empty archive when the log has no content; callers treat
		// null as "skip this file".
		byte[] zippedFile;

		byte[] fileContent = logFile.getContent();
		if(fileContent == null || fileContent.length == 0) {
			zippedFile = null;
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zipOut = new ZipOutputStream(bos);
			try {
				// The archive holds exactly one entry, named after the log file.
				ZipEntry entry = new ZipEntry(logFile.getFileName());
				zipOut.putNextEntry(entry);
				zipOut.write(fileContent);
				zipOut.flush();
				zipOut.closeEntry();
			} finally {
				// The zip stream is closed before reading the bytes because closing writes the
				// central directory; without it the array would not be a complete zip file.
				closeSave(zipOut);
				closeSave(bos);
			}

			// Reading after close is valid because ByteArrayOutputStream keeps its buffer after
			// close.
			zippedFile = bos.toByteArray();
		}
		return zippedFile;
	}

	/**
	 * Closes a stream and does not re-throw any occurring exceptions.
	 *
	 * @param out the stream to be closed
	 */
	private static final void closeSave(OutputStream out) {
		// Close failures are logged and swallowed so they do not hide an exception already thrown
		// from the try block.
		if(out != null) {
			try {
				out.close();
			} catch (Exception e) {
				logger.warn("Error while closing stream. This might only be a follow up problem, check support file for root cause", e);
			}
		}
	}
}
