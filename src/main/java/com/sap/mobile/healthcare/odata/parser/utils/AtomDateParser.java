/*
 * Formats a Date as a UTC timestamp ending in a literal Z. The formatter comes from a ThreadLocal,
 * so each thread gets its own SimpleDateFormat and no two threads share one.
 */
package com.sap.mobile.healthcare.odata.parser.utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AtomDateParser implements Serializable {

	private static final long serialVersionUID = -1380738794986946166L;

	/**
	 * The formatter prints hours and minutes in UTC, because initialValue sets that zone, so the
	 * quoted Z matches the printed time.
	 */
	private static final ThreadLocalDateTimeFormat atomDateFormat = new ThreadLocalDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	private static final String ATOM_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 *  This method takes the date and formats using the Atom Published Data Format
	 */
	public static final String format(Date date) {

		SimpleDateFormat sdf = atomDateFormat.get();
        return sdf.format(date);		
	}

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
		
		/**
		 * This runs on a thread's first get and builds that thread's formatter with the stored
		 * pattern. SimpleDateFormat keeps mutable state, so a separate copy per thread keeps calls
		 * on different threads from mixing.
		 */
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
