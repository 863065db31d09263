package com.sap.mobile.healthcare.odata.parser.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ODataDateTimeOffsetParser extends ODataDateTimeParser {

	private static final long serialVersionUID = 9197499119308769221L;

	/**
	 *  This method takes a String of odata Edm.DateTimeOffset and returns a Java util Date object
	 */
	public static final Date parseEdmDateTimeOffset(final String dateTimeOffsetString) throws ParseException  {

		String timeZoneString = null;
		String dateTimeString = null;
		// Any "Z" anywhere in the string selects this branch, and everything from its last
		// occurrence onward is cut off before parsing.
		boolean weHaveADefaultTimezone = dateTimeOffsetString.contains("Z");

		if (weHaveADefaultTimezone) {

			timeZoneString = "Z";

			final int timeZoneIndex = dateTimeOffsetString.lastIndexOf("Z");
			dateTimeString = dateTimeOffsetString.substring(0, timeZoneIndex);

		} else {
			// look in the last 6 characters for the timezone
			// -06:00
			// +05:30

			final String potentialTimeZoneString = dateTimeOffsetString.substring(dateTimeOffsetString.length() - 6);
			boolean weHaveNoTimezone = !potentialTimeZoneString.startsWith("+") && !potentialTimeZoneString.startsWith("-");

			if (weHaveNoTimezone) {

				dateTimeString = dateTimeOffsetString;

			} else {

				dateTimeString = extractTimeString(dateTimeOffsetString);
				// The colon is stripped, so "+05:30" becomes "+0530", the form the "Z" pattern
				// letter accepts.
				timeZoneString = formatTimezoneForJava(extractTimezoneString(dateTimeOffsetString)); // Java does not like colons in the timezone
			}
		}

		final ProcessingResult processingResult = processEdmDateTimeFormat(dateTimeString);
		
		String truncatedDatetime = processingResult.truncatedDatetime;
		final String formatterPattern = processingResult.formatter.toPattern();
		final SimpleDateFormat sdf = processingResult.formatter;

		Date date = null;

		// The base formatters run in UTC, so a "Z" value needs no offset appended.
		if (weHaveADefaultTimezone) {
			date = sdf.parse(truncatedDatetime);
		} else {

			// With no offset in the string, the text is parsed as UTC by the formatter's own time
			// zone.
			String newFormatterPattern = formatterPattern;

			if (timeZoneString != null) {
				newFormatterPattern += "Z";
				truncatedDatetime += timeZoneString;
			}

			// The pattern is changed on the shared per-thread formatter; the restore in the finally
			// block keeps later callers on the same thread from inheriting the "Z" suffix. The
			// restore also runs if parse throws.
			sdf.applyPattern(newFormatterPattern);

			try {
				date = sdf.parse(truncatedDatetime);
			} finally {
				sdf.applyPattern(formatterPattern);
			}
		}

		return date;
	}

	/**
	 *  This method converts a Java Date object to a correctly formatted Edm.DateTimeOffset value inc. the time
	 *  Will be of the format yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
	 */
	public static final String formatEdmDateTimeOffset(final Date dateTimeOffset) {

		// Milliseconds are kept and the UTC time gets a "Z" suffix, e.g.
		// "2020-01-02T03:04:05.678Z".
		final String formattedDateTimeOffset = formatEdmDateTime(dateTimeOffset);
		return formattedDateTimeOffset + "Z";
	}

	//////////////////////////////////////////////////////////////////////////
	// private static helpers methods for this class

	private static String extractTimeString(final String dateTimeString) {
		return dateTimeString.substring(0, dateTimeString.length() - 6);
	}

	private static String extractTimezoneString(final String timeString) {
		return timeString.substring(timeString.length() - 6);
	}

	private static String formatTimezoneForJava(final String timezoneString) {
		return timezoneString.replace(":", "");
	}
}
