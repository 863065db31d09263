/*
 * Builds a chart's positioned value points for a range of days.
 */
package com.sap.mobile.healthcare.charting;

public interface PointPreparation {

	public void preparePoints(int horizontalSections, int leftestDay,
			int lastDay, boolean flushPoints);
}
