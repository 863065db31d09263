/*
 * Pairs a start and an end Date as a MeasurementTimeframe; the constructor stores the given Date
 * references and the getters return those same objects.
 */
package com.sap.mobile.healthcare.charting.util;

import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementTimeframe;

import java.util.Date;

public class EMRMeasurementRange implements MeasurementTimeframe {

	private static final long serialVersionUID = 6779391390969736958L;
	private Date startDate;
	private Date endDate;
	
	@Override
	public Date getStartDate() {
		return startDate;
	}

	@Override
	public Date getEndDate() {
		return endDate;
	}

	public EMRMeasurementRange(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

}
