/*
 * Carries the three lists from LabResultsFacet.loadData on the worker thread to onAfterLoadData on
 * the UI thread; its public fields are assigned directly.
 */
package com.sap.mobile.healthcare.emr.ui.facets.labresults;

import com.sap.mobile.healthcare.model.services.labresults.LabResult;
import com.sap.mobile.healthcare.model.services.labresults.LabResultMeasurementInfo;
import com.sap.mobile.healthcare.model.services.labresults.LabResultMeasurementType;

import java.io.Serializable;
import java.util.List;

public class LabResultsLoadingResult implements Serializable {	
	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = 627935563441513595L;
	
	public List<LabResult> labresults;
	public List<LabResultMeasurementType> measurementTypes;
	public List<LabResultMeasurementInfo> measurementInfos;
}
