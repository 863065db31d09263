/*
 * Lists the wards for a given User; failures surface as the checked ServiceException.
 */
package com.sap.mobile.healthcare.model.services.wards;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;

import java.util.List;

public interface WardService extends Service {
	List<Ward> getWards( User user ) throws ServiceException;
}
