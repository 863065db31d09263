package com.sap.mobile.healthcare.util.logging;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A handler that forwards log records to Android's log, tagged with the application package name.
 * SEVERE maps to error, WARNING to warning, INFO to info, FINE to debug and FINER/FINEST to verbose.
 */
public class SAPAndroidConsoleHandler extends Handler
{
	/**
	 * Used as the Android log tag for every record.
	 */
	private String appPackageName;

	public SAPAndroidConsoleHandler( Context appContext )
	{
		if ( appContext == null )
		{
			throw new IllegalArgumentException( "Error! Application Context may not be null." );
		}

		this.appPackageName = appContext.getPackageName();
	}

	@Override
	public void close() throws SecurityException
	{
	}

	@Override
	public void flush()
	{
	}

	/**
	 * Shared static buffer used only when no formatter is set; concurrent publishes lock it while
	 * building their text.
	 */
	private static final StringBuffer b = new StringBuffer();
	@Override
	public void publish( LogRecord record )
	{
		String message = null;

		Formatter formatter = this.getFormatter();

		if ( formatter != null )
		{
			message = formatter.format( record );
		}
		else synchronized ( b )
		{
			b.delete(0, b.length());
			b.append( record.getMessage() );

			Throwable t = record.getThrown();
			if (t != null) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter writer = new PrintWriter(stringWriter);
				t.printStackTrace(writer);
				writer.flush();
				String stackTrace = stringWriter.toString();
				b.append("\n").append( stackTrace );
			}

			message = b.toString();
		}

		// Assumes a handler level has been set; a null level would throw here.
		java.util.logging.Level logLevel = getLevel();

		Level recordLevel = record.getLevel();

		// Records below the handler level are dropped. Levels other than the six listed, such as
		// CONFIG, are never written even when they pass this check.
		if ( logLevel.intValue() <= recordLevel.intValue() )
		{
			if ( record.getLevel() == java.util.logging.Level.SEVERE )
			{
				Log.e( this.appPackageName, message );
			}
			else if ( record.getLevel() == java.util.logging.Level.WARNING )
			{
				Log.w( this.appPackageName, message );
			}
			else if ( record.getLevel() == java.util.logging.Level.INFO )
			{
				Log.i( this.appPackageName, message );
			}
			else if ( record.getLevel() == java.util.logging.Level.FINE )
			{
				Log.d( this.appPackageName, message );
			}
			else if ( record.getLevel() == java.util.logging.Level.FINER )
			{
				Log.v( this.appPackageName, message );
			}
			else if ( record.getLevel() == java.util.logging.Level.FINEST )
			{
				Log.v( this.appPackageName, message );
			}
		}
	}

}
