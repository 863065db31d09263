/*
 * Turns each day's measurements into chart points and stores them in the grid's sorted valuePoints
 * set. x comes from the time of day inside that day's horizontal slot, and y from the value placed
 * between the grid's lowest and highest values, with higher values drawn nearer the top. Each
 * point is flagged out of bounds from the configured range for its measurement type, or from the
 * measurement's own flag. If the marked point refers to one of these measurements, the grid's
 * markedPoint is replaced by the new point. The method also overwrites the grid's offsetLeft and
 * measurementDate fields as it works.
 */
package com.sap.mobile.healthcare.charting;

import com.sap.mobile.healthcare.charting.vo.PointWithValue;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;

import org.joda.time.DateTime;

public class SinglePointPreparation implements PointPreparation {

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(SinglePointPreparation.class);
	private ChartViewBase dayGrid;

	public SinglePointPreparation(ChartViewBase dayGrid) {
		this.dayGrid = dayGrid;
	}

	@Override
	public void preparePoints(int horizontalSections, int firstDay, int lastDay, boolean resetValuePoints) {
		// Width of one day's slot: sections times section width.
		int xWidth = horizontalSections * ChartViewBase.DEFAULT_SECTION_WIDTH;
		boolean markedPointIsUpdated = false;
		// flush the value points
		if (resetValuePoints) {
			// With reset the set is rebuilt from scratch; otherwise new points are added to the
			// existing ones.
			dayGrid.valuePoints = null;
		}

		// firstDay is inclusive and lastDay exclusive, both indexes into sortedDays.
		for (int i = firstDay; i < lastDay; i++) {

			this.dayGrid.offsetLeft = i * ChartViewBase.DEFAULT_SECTION_WIDTH * horizontalSections;
			if (dayGrid.mapOfDays.get(dayGrid.sortedDays.get(i)) != null) {
				// Iterate over all measurements
				for (ChartMeasurement item : dayGrid.mapOfDays.get(dayGrid.sortedDays.get(i))) {

					this.dayGrid.measurementDate = new DateTime(item.getTimestamp());
					// Calculate the position of the point
					int hours = this.dayGrid.measurementDate.getHourOfDay();
					int minutes = this.dayGrid.measurementDate.getMinuteOfHour();
					int minutesOfTheDay = hours * 60 + minutes;
					// Seconds are ignored; 14:30 gives 870 minutes and a ratio of about 0.604.
					float XRatio = minutesOfTheDay / 1440f;
					// For day 2 and a slot width of 400, x is 800 plus about 241.7, so about
					// 1041.7.
					float xCoord = xWidth * XRatio + this.dayGrid.offsetLeft;
					float yHeight = (this.dayGrid.verticalGap * this.dayGrid.verticalSections);
					// Normalises the value between lowestValue and highestValue.
					float yRatio = (float) (item.getValue() - this.dayGrid.lowestValue)
							/ (this.dayGrid.highestValue - this.dayGrid.lowestValue);
					// y is inverted: a ratio of 1 gives 20 and 0 gives yHeight plus 20; with
					// yHeight 200 and ratio 0.25, y is 170.
					float yCoord = (19 + (yHeight - (yHeight * yRatio))) + 1;
					
					if (this.dayGrid.valuePoints == null) {
						this.dayGrid.valuePoints = new TreeSet<PointWithValue>();
					}
					
					PointWithValue newPoint = new PointWithValue(xCoord, yCoord, item);
					// A value below the lower or above the upper range is out of bounds; with no
					// info for the type, no flag is set.
					if(dayGrid.infos != null){						
						Double itemValue = item.getValue();
						String itemType = item.getType();
						Map<String, ChartMeasurementInfo> infos = dayGrid.infos;
						if (itemType != null && infos != null) {	
							ChartMeasurementInfo info = infos.get(itemType);	
							if(info != null){
									Double lowerRange = info.getLowerRange();
									Double upperRange = info.getUpperRange();
									if (lowerRange != null && upperRange != null && (itemValue < lowerRange || itemValue > upperRange)) {
										newPoint.setOutOfBounds(true);
									} else {
										newPoint.setOutOfBounds(item.isOutOfBounds());
									}
							}
						}
					} else {
						newPoint.setOutOfBounds(item.isOutOfBounds());
					}
					// Matched by the identical measurement object, not by value.
					if (dayGrid.markedPoint != null && dayGrid.markedPoint.getValue() == item) {
						dayGrid.markedPoint = newPoint;
						markedPointIsUpdated = true;
					}
					// A point already equal to one in the set under its ordering is not added
					// again.
					if (!dayGrid.valuePoints.contains(newPoint))
						dayGrid.valuePoints.add(newPoint);
				}
				if (dayGrid.markedPoint != null && !markedPointIsUpdated) {
					this.dayGrid.measurementDate = new DateTime(dayGrid.markedPoint.getValue().getTimestamp());
					// Calculate the position of the marker, and accordingly the point
					int hours = this.dayGrid.measurementDate.getHourOfDay();
					int minutes = this.dayGrid.measurementDate.getMinuteOfHour();
					int minutesOfTheDay = hours * 60 + minutes;
					float XRatio = minutesOfTheDay / 1440f;
					float markerX = xWidth * XRatio;
				}
			} else {
				// Days without an entry in mapOfDays are logged and skipped.
				if (logger.isLoggable(Level.WARNING)) {
					logger.warn("No Values found for ChartDay: " + dayGrid.sortedDays.get(i) + ". Ignoring values.");
				}
			}
		}
	}
}
