/*
 * Turns a log record into one console line of source class, method and message, followed by the
 * thrown exception's stack trace when there is one, and ends with a newline.
 */
package com.sap.mobile.healthcare.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SAPAndroidConsoleFormatter extends Formatter {

	public SAPAndroidConsoleFormatter() {
		super();
	}

	@Override
	public String format( LogRecord rec )
	{
		final StringBuffer b = new StringBuffer();

		b.append(
				rec.getSourceClassName() )
		.append(".").append(
				rec.getSourceMethodName() )
		.append(" - ").append(
				rec.getMessage() );

		// Example: a record from Foo.bar with message "x" and no exception gives "Foo.bar - x"
		// plus a newline.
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
