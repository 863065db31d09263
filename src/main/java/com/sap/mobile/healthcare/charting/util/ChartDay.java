/*
 * Models one calendar day (day, month, year) together with a timestamp, where equality, hashing
 * and ordering use only the three date fields. Sorted sets of these objects therefore keep one
 * entry per calendar day, whatever time of day each timestamp holds.
 */
package com.sap.mobile.healthcare.charting.util;

import java.util.Date;

/**
 * Model class for a day that contains the day of the month, month in the year and a year.
 *
 */
public class ChartDay implements Comparable<ChartDay> {

    /**
     * Not used by equals, hashCode or compareTo, so two instances for the same date with different
     * timestamps count as equal and a TreeSet keeps whichever was added first.
     */
    private final Date timestamp;
	private final int day;
	private final int month;
	private final int year;

	public ChartDay(int day, int month, int year, Date timestamp){
	    this.day = day;
	    this.month = month;
	    this.year = year;
	    this.timestamp = timestamp;
	}

	@Override
	public boolean equals(Object o) {
        boolean result = true;

        // The same instance leaves result at true.
        if (o == this) {

        } else if (o == null) {
            result = false;
        } else if (!(o instanceof ChartDay)) {
            result = false;
        } else {
            ChartDay oCasted = (ChartDay)o;
            if (this.day != oCasted.day || this.month != oCasted.month || this.year != oCasted.year) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Digits are joined without separators, so collisions can occur: day 12 of month 1 and day
        // 2 of month 11 in the same year both give "2014112" for 2014, and equals still tells them
        // apart.
        String combined = "" + year + month  + day;
        return new String(combined).hashCode();
    }

    @Override
    public String toString() {
        return "Day: " + this.day + ", Month: " + this.month + ", Year:" + this.year;
    }

	/**
	 * Orders by year, then month, then day, and returns 0 exactly when equals is true, which keeps
	 * TreeSet and equals consistent.
	 */
	@Override
	public int compareTo(ChartDay another) {
        int result = -1;

        if (this.year < another.year) {
            result = -1;
        } else if (this.year > another.year) {
            result = 1;
        } else if (this.year == another.year) {
            if (this.month < another.month) {
                result =  -1;
            } else if (this.month > another.month) {
                result = 1;
            } else if (this.month == another.month) {
                if (this.day < another.day) {
                    result = -1;
                } else if (this.day > another.day) {
                    result = 1;
                } else if (this.day == another.day) {
                    result = 0;
                }
            }
        }

        return result;
	}

	public int getDay() {
		return day;
	}

	public int getMonth() {
		return month;
	}

	public int getYear() {
		return year;
	}

    public Date getTimestamp() {
        return timestamp;
    }
}
