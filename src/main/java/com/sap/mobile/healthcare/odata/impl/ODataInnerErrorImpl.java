/*
 * Holds the inner part of an OData error: a transaction id and a list of error details that is
 * created only when the first detail is added.
 */
package com.sap.mobile.healthcare.odata.impl;

import com.sap.mobile.healthcare.odata.ODataErrorDetail;
import com.sap.mobile.healthcare.odata.ODataInnerError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ODataInnerErrorImpl implements ODataInnerError {

	private static final long serialVersionUID = -8593130213886140006L;

	private List<ODataErrorDetail> errorDetails;
	private String                 transaction;

	@Override
	public String getTransactionId() {
		return transaction;
	}

	@Override
	public List<ODataErrorDetail> getErrorDetails() {
		// With no details added, each call returns a fresh mutable empty list, so changes to that
		// list are lost. Otherwise it returns a read-only view that still reflects details added
		// later.
		return errorDetails == null ? new ArrayList<ODataErrorDetail>() : Collections.unmodifiableList(errorDetails);
	}

	public void setTransactionId(String transaction) {
		this.transaction = transaction;
	}

	public boolean addErrorDetail(ODataErrorDetail detail) {
		if (errorDetails == null) {
			errorDetails = new ArrayList<ODataErrorDetail>();
		}
		return errorDetails.add(detail);
	}
}
