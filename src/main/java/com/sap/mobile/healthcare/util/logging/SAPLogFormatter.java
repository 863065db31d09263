/*
 * Formats a log record as one file entry with its sequence number, timestamp, level, thread id,
 * source class and method, then the message, and puts any exception's stack trace on the following
 * lines.
 */
package com.sap.mobile.healthcare.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SAPLogFormatter extends Formatter {

	public SAPLogFormatter()
	{
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public String format( LogRecord rec )
	{
		StringBuffer b = new StringBuffer();

		// Example: record 7 at INFO on thread 3 from Foo.bar with message "x" becomes "#7 <date>:
		// INFO\t - (ThreadID=3) Foo.bar - x".
		b.append("#").append(
				rec.getSequenceNumber() )
		.append(" ").append(
				new Date(rec.getMillis()).toString() )
		.append(": ").append(
				rec.getLevel() )
		.append("\t - ").append(
				"(ThreadID=").append( rec.getThreadID()).append(") ")
		.append(
				rec.getSourceClassName() )
		.append(".").append(
				rec.getSourceMethodName() )
		.append(" - ").append(
				rec.getMessage() );

		Throwable t = rec.getThrown();
		if (t != null) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			t.printStackTrace(writer);
			writer.flush();
			String stackTrace = stringWriter.toString();
			b.append("\n").append( stackTrace );
		}

		b.append("\n");

		return b.toString();
	}

}
