package com.sap.mobile.healthcare.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats records as "Class.method - message", plus the stack trace when one is attached.
 */
public class SAPAndroidConsoleFormatter extends Formatter {

	/**
	 * One buffer shared by all instances and threads; each call clears it first, and concurrent
	 * calls can mix their output.
	 */
	private static final StringBuffer b = new StringBuffer();

	public SAPAndroidConsoleFormatter() {
		super();
	}

	@Override
	public String format( LogRecord rec )
	{
		b.delete( 0, b.length() );

		b.append(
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
