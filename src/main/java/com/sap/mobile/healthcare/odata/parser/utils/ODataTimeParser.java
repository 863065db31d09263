/*
 * Parses and formats OData Edm.Time strings as UTC Dates. processEdmDateTimeFormat sorts the input
 * into one of three shapes: a trailing Z, no zone, or a signed offset such as +05:30. It then
 * strips or rewrites the zone part, cuts extra fraction digits and picks the per-thread formatter
 * whose pattern fits, and parseEdmTime parses that pair. On the offset path, +05:30 becomes +0530
 * for the Z pattern letter and is appended again. formatEdmTime prints the UTC time with
 * milliseconds and adds a literal Z.
 */
package com.sap.mobile.healthcare.odata.parser.utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ODataTimeParser implements Serializable {
	
	private static final long serialVersionUID = -5740703791173268718L;
	
	/**
	 * All four formatters use UTC, so times with no offset and times ending in Z are both read as
	 * UTC. Only the two formatters with a Z pattern letter apply an explicit offset from the text.
	 */
	private static final ThreadLocalTimeFormat timeFormatFull = new ThreadLocalTimeFormat("HH:mm:ss.SSSZ");
	private static final ThreadLocalTimeFormat timeFormatStandardOrNoTimeZone = new ThreadLocalTimeFormat("HH:mm:ss.SSS");
    private static final ThreadLocalTimeFormat timeFormatNoMillisStandardOrNoTimeZone = new ThreadLocalTimeFormat("HH:mm:ss");
    private static final ThreadLocalTimeFormat timeFormatNoMillisButTimeZone = new ThreadLocalTimeFormat("HH:mm:ssZ");

	private static final String ODATA_TIME_PATTERN_FULL = "HH:mm:ss.SSSZ";
	private static final String ODATA_TIME_PATTERN_NO_OR_STANDARD_TIMEZONE = "HH:mm:ss.SSS";
	private static final String ODATA_TIME_PATTERN_NO_MILLIS = "HH:mm:ss";
	private static final String ODATA_TIME_PATTERN_NO_MILLIS_BUT_TIMEZONE = "HH:mm:ssZ";

	public static final Date parseEdmTime(final String timeString) throws ParseException {
		
		final ProcessingResult processingResult = processEdmDateTimeFormat(timeString);
		
		final SimpleDateFormat sdf = processingResult.formatter;
		final String truncatedTime = processingResult.truncatedTime;

		final Date date = sdf.parse(truncatedTime);

		return date;
	}

	public static final String formatEdmTime(final Date date) {
		
		final SimpleDateFormat sdf = timeFormatStandardOrNoTimeZone.get();
		
		// The formatter's zone is UTC, so the appended Z labels the printed time, for example
		// 10:30:45.123Z.
		final String dateFormatted = sdf.format(date) + "Z";
		return dateFormatted;
	}

	private final static ProcessingResult processEdmDateTimeFormat(final String dateTimeString) {
		
		final ProcessingResult result = new ProcessingResult();
		
		final boolean weHaveADefaultTimezone = dateTimeString.contains("Z");

		if (weHaveADefaultTimezone) {

			// Everything from the last Z on is dropped, and the rest is parsed by a UTC formatter.
			final int timeZoneIndex = dateTimeString.lastIndexOf("Z");
			final String timeStrippedOfTimezone = dateTimeString.substring(0, timeZoneIndex);
			final boolean weHaveMillis = timeStrippedOfTimezone.indexOf('.') != -1;

			if (weHaveMillis) {

				// HH:mm:ss.SSS is 12 characters long, so 10:30:45.1234567 is cut to 10:30:45.123
				// to fit the three-digit field.
				if (timeStrippedOfTimezone.length() > 12) {
					// cut off any fraction digits beyond milliseconds

					final String truncatedTime = timeStrippedOfTimezone.substring(0, 12);
					result.truncatedTime = truncatedTime;
				} else {

					result.truncatedTime = timeStrippedOfTimezone;
				}
				
				result.formatter = timeFormatStandardOrNoTimeZone.get();
			} else {

				result.truncatedTime = timeStrippedOfTimezone;
				result.formatter = timeFormatNoMillisStandardOrNoTimeZone.get();
			}
		} else {
			// look for a timezone sign, e.g.
			// -06:00
			// +05:30

			final boolean weHaveNoTimezone = ((dateTimeString.lastIndexOf('+') == -1) && (dateTimeString.lastIndexOf('-') == -1));
			
			if (weHaveNoTimezone) {

				final boolean weHaveMillis = (dateTimeString.lastIndexOf('.') != -1);
				if (weHaveMillis) {

					if (dateTimeString.length() > 12) {
						// cut off any fraction digits beyond milliseconds

						final String truncatedTime = dateTimeString.substring(0, 12);
						result.truncatedTime = truncatedTime;
					} else {

						result.truncatedTime = dateTimeString;
					}
					
					result.formatter = timeFormatStandardOrNoTimeZone.get();
				} else {

					result.truncatedTime = dateTimeString;
					result.formatter = timeFormatNoMillisStandardOrNoTimeZone.get();
				}
			} else {
				// we have some type of specific timezone encoded in the string

				final String timeString = extractTimeString(dateTimeString);
				final String timezoneString = extractTimezoneString(dateTimeString);
				final String javaFormattedTimezoneString = formatTimezoneForJava(timezoneString);

				final boolean weHaveMillis = (timeString.lastIndexOf('.') != -1);
				if (weHaveMillis) {

					// The 12-character cut applies only to the time part, before the zone is
					// appended again.
					if (timeString.length() > 12) {
						// cut off any fraction digits beyond milliseconds

						final String truncatedTime = timeString.substring(0, 12);
						result.truncatedTime = truncatedTime + javaFormattedTimezoneString;
					} else {

						result.truncatedTime = timeString + javaFormattedTimezoneString;
					}
					
					result.formatter = timeFormatFull.get();
				} else {
					// Without a fraction, 10:30:45-06:00 becomes 10:30:45-0600 for the HH:mm:ssZ
					// formatter.
					result.truncatedTime = timeString + javaFormattedTimezoneString;
					result.formatter = timeFormatNoMillisButTimeZone.get();
				}

			}
		}
		
		return result;
	}

	//////////////////////////////////////////////////////////////////////////
	// private static helpers methods for this class

	private static String extractTimeString(final String dateTimeString) {

		// A minus is searched first, and a plus only when there is no minus. The sign found starts
		// the zone part, and the time part is everything before it.
		int indexOfTimezoneSign = dateTimeString.lastIndexOf('-');
		if (indexOfTimezoneSign == -1) {
			indexOfTimezoneSign = dateTimeString.lastIndexOf('+');
		}
		return dateTimeString.substring(0, indexOfTimezoneSign);
	}

	private static String extractTimezoneString(final String timeString) {

		// This uses the same sign search as extractTimeString, so the two results split the string
		// at the same index.
		int indexOfTimezoneSign = timeString.lastIndexOf('-');
		if (indexOfTimezoneSign == -1) {
			indexOfTimezoneSign = timeString.lastIndexOf('+');
		}
		return timeString.substring(indexOfTimezoneSign);
	}

	/**
	 * Removing the colon gives the +hhmm form that the Z pattern letter parses.
	 */
	private static String formatTimezoneForJava(final String timezoneString) {
		return timezoneString.replace(":", "");
	}

	//////////////////////////////////////////////////////////////////////////
	// private helper classes

	private static class ProcessingResult {
		public String truncatedTime;
		/**
		 * This is the calling thread's own formatter instance from one of the ThreadLocal holders.
		 */
		public SimpleDateFormat formatter;
	}

	/**
	 * Holds one UTC SimpleDateFormat per thread for its fixed pattern. The overridden get, set and
	 * remove only delegate to ThreadLocal.
	 */
	@SuppressWarnings("serial")
	private static class ThreadLocalTimeFormat extends ThreadLocal<SimpleDateFormat> {
		
		private String pattern = null;
		
		public ThreadLocalTimeFormat(final String patternString) {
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
