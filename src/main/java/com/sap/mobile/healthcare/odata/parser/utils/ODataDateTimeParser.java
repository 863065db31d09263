/*
 * Parses and formats OData Edm.DateTime text in UTC. processEdmDateTimeFormat looks at the input
 * and picks one of three per-thread formatters: with milliseconds, with seconds only, or with
 * minutes only. It also trims fraction digits beyond three, and parseEdmDateTime then parses the
 * trimmed text with the chosen formatter. The offset subclass reuses the same helper before adding
 * its zone handling. Formatting always uses the millisecond pattern, so the output has three
 * fraction digits and no zone suffix.
 */
package com.sap.mobile.healthcare.odata.parser.utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ODataDateTimeParser implements Serializable {

	private static final long serialVersionUID = 5107208742404323876L;

	/**
	 * Each formatter is set to UTC, so input without a zone is read as UTC and formatted output
	 * shows UTC time.
	 */
	private static final ThreadLocalDateTimeFormat datetimeFormat = new ThreadLocalDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private static final ThreadLocalDateTimeFormat datetimeFormatNoMillis = new ThreadLocalDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static final ThreadLocalDateTimeFormat datetimeFormatNoSeconds = new ThreadLocalDateTimeFormat("yyyy-MM-dd'T'HH:mm");

	private static final String ODATA_DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	private static final String ODATA_DATETIME_PATTERN_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String ODATA_DATETIME_PATTERN_NO_SECONDS = "yyyy-MM-dd'T'HH:mm";

	/**
	 *  This method takes a String of odata Edm.DateTime and returns a Java util Date object
	 */
	public static final Date parseEdmDateTime(final String dateTimeString) throws ParseException  {

		final ProcessingResult processingResult = processEdmDateTimeFormat(dateTimeString);
		
		final SimpleDateFormat sdf = processingResult.formatter;
		final String truncatedDatetime = processingResult.truncatedDatetime;

		final Date date = sdf.parse(truncatedDatetime);

		return date;
	}

	/**
	 *  This method converts a Java Date object to a correctly formatted Edm.DateTime value inc. the time
	 *  Will be of the format yyyy-MM-dd'T'HH:mm:ss.SSS
	 */
	public static final String formatEdmDateTime(final Date date) {

		// The formatter set to UTC always prints three fraction digits. A Date with no
		// milliseconds still ends in .000.
		final SimpleDateFormat sdf = datetimeFormat.get();
		return sdf.format(date);
	}

	//////////////////////////////////////////////////////////////////////////
	// protected statics shared with subclasses
	
	protected final static ProcessingResult processEdmDateTimeFormat(final String dateTimeString) {
		
		final ProcessingResult result = new ProcessingResult();
		
		String truncatedDatetime = null;
		SimpleDateFormat formatter = null;
		
		// Any dot counts as the fraction separator, because the date and time fields contain none.
		final boolean weHaveMillis = (dateTimeString.lastIndexOf(".") != -1);

		if (weHaveMillis) {

			// The millisecond form is 23 characters long. A value with seven fraction digits is 27
			// characters and is cut to its first 23, which leaves three digits to match the SSS
			// field.
			if (dateTimeString.length() > 22) {
				// cut off any fraction digits beyond milliseconds

				truncatedDatetime = dateTimeString.substring(0, 23);
			} else {

				truncatedDatetime = dateTimeString;
			}

			formatter = datetimeFormat.get();
		} else {

			// In yyyy-MM-ddTHH:mm:ss the second colon sits at index 16. Without seconds the last
			// colon is at index 13, so this test picks between the two shorter patterns.
			final boolean weHaveSeconds = (dateTimeString.lastIndexOf(':') == 16);

			if (weHaveSeconds) {
				// -> includes seconds but not millis

				formatter = datetimeFormatNoMillis.get();
				truncatedDatetime = dateTimeString;
			} else {
				// -> no seconds
				formatter = datetimeFormatNoSeconds.get();
				truncatedDatetime = dateTimeString;
			}
		}
		
		result.formatter = formatter;
		result.truncatedDatetime = truncatedDatetime;
		
		return result;
	}

	//////////////////////////////////////////////////////////////////////////
	// protected helper classes

	protected static class ProcessingResult {
		public String truncatedDatetime;
		/**
		 * This is the calling thread's own formatter, so a caller that changes its pattern must
		 * restore it before the next parse on that thread.
		 */
		public SimpleDateFormat formatter;
	}

	/**
	 * Holds one UTC SimpleDateFormat per thread for its fixed pattern. The overridden get, set and
	 * remove only delegate to ThreadLocal.
	 */
	@SuppressWarnings("serial")
	private static class ThreadLocalDateTimeFormat extends ThreadLocal<SimpleDateFormat> {
		
		private String pattern = null;
		
		public ThreadLocalDateTimeFormat(final String patternString) {
			pattern = patternString;
		}
		
		@Override
		public SimpleDateFormat get() {
			return super.get();
		}
		
		@Override
		protected SimpleDateFormat initialValue() {
			final SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format;
		}
		
		@Override
		public void remove() {
			super.remove();
		}
		
		@Override
		public void set(final SimpleDateFormat value) {
			super.set(value);
		}
		
	}
}
