/*
 * Turns the chart view's measurements for a range of days into positioned points in its
 * valuePoints set, merging two measurements of the same day with equal timestamps into one
 * IntervalWithValue. preparePoints sets dayGrid.offsetLeft for each day before mapValuesToCoord
 * reads it. Both methods overwrite the same scratch fields and dayGrid.measurementDate. When
 * points are rebuilt, the view's marked point is switched to the new object built from the same
 * measurement.
 */
package com.sap.mobile.healthcare.charting;

import com.sap.mobile.healthcare.charting.vo.IntervalWithValue;
import com.sap.mobile.healthcare.charting.vo.PointWithValue;

import java.util.TreeSet;

import org.joda.time.DateTime;

public class IntervalPreparation implements PointPreparation {

	private ChartViewBase dayGrid;

	public IntervalPreparation(ChartViewBase dayGrid) {
		this.dayGrid = dayGrid;
	}

	/**
	 * Scratch values that both methods share, overwritten by each mapping call.
	 */
	int hours = 0;
	int minutes = 0;
	float xRatio = 0;
	float xCoord = 0;
	float yHeight = 0;
	float yRatio = 0;
	float yCoord = 0;

	public void preparePoints(int horizontalSections, int leftestDay,
			int lastDay, boolean flushPoints) {

		// default in x is 40 dp per section
		int xWidth = horizontalSections * ChartViewBase.DEFAULT_SECTION_WIDTH;

		// marked point needed to be replaced with actual object in set
		boolean markedPointAdjusted = false;

		// Flushing drops the old set, and a new one is created only when a measurement is found,
		// so a day range with no measurements leaves the set null.
		if (flushPoints) {
			dayGrid.valuePoints = null;
		}

		// lastDay is exclusive, and day i starts at i times the day width along x.
		for (int i = leftestDay; i < lastDay; i++) {
			dayGrid.offsetLeft = i * ChartViewBase.DEFAULT_SECTION_WIDTH * horizontalSections;

			if (dayGrid.mapOfDays.get(dayGrid.sortedDays.get(i)) != null) {
				for (ChartMeasurement item : dayGrid.mapOfDays
						.get(dayGrid.sortedDays.get(i))) {

					if (dayGrid.valuePoints == null) {
						dayGrid.valuePoints = new TreeSet<PointWithValue>();
					}

					PointWithValue interval = mapValuesToCoord(item,
							horizontalSections);

					// compute convenience class with both lines
					for (ChartMeasurement secondItem : dayGrid.mapOfDays
							.get(dayGrid.sortedDays.get(i))) {

						// Pairs are found by distinct object and equal timestamp, and each further
						// match wraps the interval built so far again. Both members of a pair
						// produce their own interval, and the set's ordering decides whether the
						// second one is kept.
						if (item != secondItem
								&& item.getTimestamp().equals(
										secondItem.getTimestamp())) {
							interval = new IntervalWithValue(interval,
									mapValuesToCoord(secondItem,
											horizontalSections));
						}
					}

					// with flushed points markedPoint needs to be replaced with
					// item from new set
					if (dayGrid.markedPoint != null
							&& dayGrid.markedPoint.getValue() == item) {
						dayGrid.markedPoint = interval;
						markedPointAdjusted = true;
					}

					// contains compares by the set's ordering, so a point that orders equal to one
					// already present is not added.
					if (!dayGrid.valuePoints.contains(interval)) {
						dayGrid.valuePoints.add(interval);
					}

					// Until the marked point is matched, its time of day is written into
					// measurementDate and the scratch fields, without the day offset.
					if (dayGrid.markedPoint != null && !markedPointAdjusted) {
						dayGrid.measurementDate = new DateTime(
								dayGrid.markedPoint.getValue().getTimestamp());
						hours = dayGrid.measurementDate.getHourOfDay();
						minutes = dayGrid.measurementDate.getMinuteOfHour();
						xRatio = (float) (hours * 60 + minutes)
								/ (float) (24 * 60);
						xCoord = xWidth * xRatio;
					}
				}
			}
		}
	}

	private PointWithValue mapValuesToCoord(ChartMeasurement item,
			int horizontalSections) {

		// default in x is 40 dp per section
		int xWidth = horizontalSections * ChartViewBase.DEFAULT_SECTION_WIDTH;

		// calculate coordinates from values, ratios to complete measure
		dayGrid.measurementDate = new DateTime(item.getTimestamp());
		hours = dayGrid.measurementDate.getHourOfDay();
		minutes = dayGrid.measurementDate.getMinuteOfHour();
		// This is the fraction of the day elapsed: 18:00 gives 1080 / 1440 = 0.75, and with a day
		// width of 160 and offsetLeft 320 the result is x 440.
		xRatio = (float) (hours * 60 + minutes) / (float) (24 * 60);
		xCoord = xWidth * xRatio + dayGrid.offsetLeft;

		yHeight = dayGrid.verticalGap * dayGrid.verticalSections;
		// A value at lowestValue lands at 20 + yHeight and one at highestValue lands at 20,
		// because canvas y grows downward. For example, a range of 60 to 160, a value of 110 and
		// yHeight 100 give 70. If highestValue equals lowestValue, the float division gives
		// infinity or NaN.
		yRatio = (float) (item.getValue() - dayGrid.lowestValue)
				/ (float) (dayGrid.highestValue - dayGrid.lowestValue);
		yCoord = 19.0f + yHeight - (yHeight * yRatio)
				+ 1.0f; // error correction

		PointWithValue singlePoint = new PointWithValue(xCoord, yCoord, item);

		// check if point is out of measured expected range and mark it's red
		if (dayGrid.infos != null
				&& (item.getValue() < dayGrid.infos.get(item.getType())
						.getLowerRange() || item.getValue() > dayGrid.infos
						.get(item.getType()).getUpperRange())) {
			singlePoint.setOutOfBounds(true);
		}

		return singlePoint;
	}
}
