/*
 * Wraps a VitalSignsService and derives chart data from the measurements it returns.
 * getVitalSigns(Patient, TimeInterval) must run first, because it fills the cached list that
 * getMeasurementBounds, getMeasurementTimeframes and the type-and-timeframe getVitalSigns read;
 * each of these throws IllegalStateException while the list is null. Bounds are the min and max of
 * one type, timeframes split one type's readings at gaps of more than five days, and the
 * merged-days method expands timeframes into a sorted set of distinct ChartDays. Every load
 * overwrites the cache, so derived results always reflect the latest call.
 */
package com.sap.mobile.healthcare.charting.util;

import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.model.services.vitalsigns.Measurement;
import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementBounds;
import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementInfo;
import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementTimeframe;
import com.sap.mobile.healthcare.model.services.vitalsigns.VitalSignsService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Wrapper for VitalSignsService, to implement the interface and use it otherwise.
 *
 */
public class EMRVitalSignsServiceWrapper implements VitalSignsServiceWrapper {

	public static final SAPLogger loc = SAPLogger
			.getLocationLogger(EMRVitalSignsServiceWrapper.class);

	//Number of days between measurements, which will split a new interval
	public static final int GAP_OF_DAYS_BETWEEN_INTERVAL = 5;

	private static final long serialVersionUID = 3599463336707577559L;

	private VitalSignsService vitalSignsService;

	/**
	 * Null until the first getVitalSigns(Patient, TimeInterval) call, then replaced on each such
	 * call.
	 */
	private List<Measurement> measurementsForTimeInterval;

	private TimeInterval timeIntervalForData;

	private List<MeasurementInfo> vitalSignsTypes;
	
	/**
	 * Constructor with a VitalSignsService as a required parameter.
	 *
	 * @param vitalSignsService the service to be wrapped
	 */
	public EMRVitalSignsServiceWrapper(VitalSignsService vitalSignsService) {
		if(vitalSignsService == null) {
			throw new IllegalArgumentException("Vital Signs Service must not be null.");
		}
		this.vitalSignsService = vitalSignsService;
	}

    @Override
	public List<Measurement> getVitalSigns(Patient p, final TimeInterval timeInterval) throws ServiceException {
		// Replaces the cache that all derived methods work on.
		measurementsForTimeInterval = this.vitalSignsService.getVitalSigns(p, timeInterval);
		this.timeIntervalForData = timeInterval;
		return measurementsForTimeInterval;
	}

    @Override
	public List<MeasurementInfo> getVitalSignTypes() throws ServiceException {
		vitalSignsTypes = this.vitalSignsService.getVitalSignTypes();

		return vitalSignsTypes;
	}

    @Override
	public MeasurementBounds getMeasurementBounds(String typeId) throws ServiceException {
		// The first matching reading sets both bounds; later readings widen them.
		double minValue = 0d;
		double maxValue = 0d;
		boolean found = false;

		if (measurementsForTimeInterval == null) {
			throw new IllegalStateException("Error! No measurements for time interval available. Make sure to have called getVitalSigns(patient, timeInterval) before.");
		}

		for (Measurement item : measurementsForTimeInterval) {
			if (item.getType().equals(typeId)) {
				if (!found) {
					minValue = item.getValue();
                }

				if (!found) {
					maxValue = item.getValue();
					found = true;
                }

				// Example: readings 80, 72, 95 of the type give 80/80 from the first one, then min
				// 72 and max 95.
				if (item.getValue() < minValue) {
					minValue = item.getValue();
                }

				if (item.getValue() > maxValue) {
					maxValue = item.getValue();
                }
			}
		}

		// A single reading (or equal ones) gets a range around its value, so a chart can place it.
		if (minValue == maxValue) {
			// A single reading of 37.0 yields bounds 36.0 to 38.0; if no reading matches typeId,
			// both values stay 0 and the bounds become -1 to 1.
			minValue -= 1;
			maxValue += 1;
		}

		return new EMRMeasurementBounds(minValue, maxValue);
	}

    @Override
	public List<MeasurementTimeframe> getMeasurementTimeframes(Patient p, String typeId) throws ServiceException {
		ArrayList<MeasurementTimeframe> dateIntervals;
		Date startDate = null;
		Date lastMeasurementTimestamp;

		if (this.measurementsForTimeInterval == null) {
			throw new IllegalStateException("Error! No measurements for time interval available. Make sure to have called getVitalSigns(patient, timeInterval) before.");
		}

		dateIntervals = new ArrayList<MeasurementTimeframe>();

		if (!measurementsForTimeInterval.isEmpty()) {
		    Measurement item;
		    Measurement lastItem = null;
			// Each matching reading is compared with the previous matching one in list order, so
			// the gaps found depend on the order the service returned.
			for (int i = 0; i < this.measurementsForTimeInterval.size(); i++) {
				item = this.measurementsForTimeInterval.get(i);
				if (!item.getType().equals(typeId)) {
					continue;
				}
				// The first match is paired with itself, giving a gap of 0, so it never closes a
				// range.
				if (lastItem == null) {
				    lastItem = item;
                }

				if (startDate == null) {
					startDate = item.getTimestamp();
                }

				// days between the current and the previous measurement
				DateTime itemTS = new DateTime(item.getTimestamp());
				DateTime lastTS = new DateTime(lastItem.getTimestamp());
				// Days.daysBetween counts whole days and abs makes the argument order irrelevant.
				// Readings on the 1st, 3rd and 10th give a gap of 7 between the 3rd and 10th,
				// which exceeds 5, so the range 1st to 3rd is closed and a new one starts on the
				// 10th.
				int daysBetween = Math.abs(Days.daysBetween(itemTS, lastTS).getDays());

				if (daysBetween > EMRVitalSignsServiceWrapper.GAP_OF_DAYS_BETWEEN_INTERVAL) {
					dateIntervals.add(new EMRMeasurementRange(startDate, lastItem.getTimestamp()));

					// start a new interval at the current measurement
					startDate = item.getTimestamp();
				}

				lastItem = item;
			}

			if (lastItem == null) {
				// No reading of this type exists, so the result is an empty list.
				return dateIntervals;
			}

			// if there was no range created from the above loop
			if (dateIntervals.isEmpty()) {
				lastMeasurementTimestamp = lastItem.getTimestamp();
				dateIntervals.add(new EMRMeasurementRange(startDate, lastMeasurementTimestamp));
			}

			// check, if a date is missing
			Date tempEndDate = dateIntervals.get(dateIntervals.size() - 1).getStartDate();
			// Compares references: the last range starts with startDate itself only when the
			// single range was added just above. In the 1st, 3rd, 10th example the last range
			// starts on the 1st while startDate is the 10th, so the open range 10th to 10th is
			// appended.
			if (startDate != tempEndDate) {
				if (lastItem != null) {
					dateIntervals.add(new EMRMeasurementRange(startDate, lastItem.getTimestamp()));
				}
			}
		} else { //empty interval list handling
			dateIntervals = new ArrayList<MeasurementTimeframe>();
		}
		return dateIntervals;
	}

    @Override
	public List<Measurement> getVitalSigns(Patient p, final String typeId, MeasurementTimeframe interval) throws ServiceException {
		if (this.measurementsForTimeInterval == null) {
			throw new IllegalStateException("Error! No measurements for time interval available. Make sure to have called getVitalSigns(patient, timeInterval) before.");
		}

		DateTime compareDate;

		ArrayList<Measurement> listOfFilteredMeasurements = new ArrayList<Measurement>();
		for (Measurement item : this.measurementsForTimeInterval) {
			compareDate = new DateTime(item.getTimestamp()); 
			if (item.getType().equals(typeId)) {
				// Both ends count, because equal start or end timestamps are accepted below; a
				// reading exactly at the frame's start instant is included.
				boolean isDateBetweenRange = compareDate.isAfter(new DateTime(interval.getStartDate())) && compareDate.isBefore(new DateTime(interval.getEndDate()));
				if (isDateBetweenRange) {
					listOfFilteredMeasurements.add(item);
                } else if (compareDate.isEqual(new DateTime(interval.getStartDate()))) { // add if start date of interval is equal to the timestamp
					listOfFilteredMeasurements.add(item);
                } else if (compareDate.isEqual(new DateTime(interval.getEndDate()))) {
					listOfFilteredMeasurements.add(item);
                }
			}
		}
		return listOfFilteredMeasurements;
	}

    @Override
    public NavigableSet<ChartDay> getMergedDaysOfMeasurementTimeframes(Map<String, List<MeasurementTimeframe>> mapOfRanges) {
        NavigableSet<ChartDay> overallDays = new TreeSet<ChartDay>();
        Iterator<Entry<String, List<MeasurementTimeframe>>> timeIntervalsIterator = mapOfRanges.entrySet().iterator();
        while(timeIntervalsIterator.hasNext()){
            Entry<String, List<MeasurementTimeframe>> entry = timeIntervalsIterator.next();
            for (MeasurementTimeframe range: entry.getValue()) {

                NavigableSet<ChartDay> currentDays = getDaysOfMeasurementTimeframe(range);
                overallDays.addAll(currentDays);
            }
        }

        return overallDays;
    }

    /**
     * Walks from the start instant in one-day steps while still before the end, then adds the end
     * day explicitly. Start on the 1st at 10:00 and end on the 3rd at 08:00 adds the 1st and 2nd
     * in the loop, stops at the 3rd at 10:00, then adds the 3rd. If the end precedes the start,
     * only the end day is returned. Day fields come from the default time zone used by
     * DateTime(Date).
     */
    private NavigableSet<ChartDay> getDaysOfMeasurementTimeframe(MeasurementTimeframe range) {
        NavigableSet<ChartDay> daysForRange = new TreeSet<ChartDay>();
        Date start = range.getStartDate();
        Date end = range.getEndDate();

        final DateTime startJodaDate = new DateTime(start);
        final DateTime endJodaDate = new DateTime(end);

        DateTime currentJodaDate = startJodaDate;

        while (currentJodaDate.isBefore(endJodaDate)) {
            // The stored timestamp is the stepped instant, keeping the start's time of day rather
            // than midnight.
            ChartDay tempDay = new ChartDay(currentJodaDate.getDayOfMonth(), currentJodaDate.getMonthOfYear(), currentJodaDate.getYear(), currentJodaDate.toDate());
            daysForRange.add(tempDay);
            currentJodaDate = currentJodaDate.plusDays(1);
        }

        ChartDay endDay = new ChartDay(endJodaDate.getDayOfMonth(), endJodaDate.getMonthOfYear(), endJodaDate.getYear(), endJodaDate.toDate());
        daysForRange.add(endDay);

        return daysForRange;
    }
}
