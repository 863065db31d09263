package com.sap.mobile.healthcare.model.impl.services.doctors;

import com.sap.mobile.healthcare.foundation.Blob;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.requests.ReadRawRequest;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.EMRUser;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.base.entities.EMRBinary;
import com.sap.mobile.healthcare.model.services.doctors.DoctorsService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

/**
 * The Class EMRDoctorsService. This service is used to provide functionality from the service group Doctors in the data model.
 */
public class EMRDoctorsService extends EMRFoundationBasedService implements DoctorsService {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 5896126880440816218L;

	/** The Constant logger. */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRDoctorsService.class);

	/** The Constant K_EDIT_ASSOCIATION. */
	private static final String K_EDIT_ASSOCIATION = "edit";

	/** The Constant K_SELF_ASSOCIATION. */
	private static final String K_SELF_ASSOCIATION = "self";

	/**
	 * Instantiates a new EMR doctors service.
	 */
	public EMRDoctorsService() {
		super();
	}

	/**
	 * Retrieves the binary data of a user.
	 * 
	 * @param user
	 *            - the user to retrieve the binary data for
	 * @return the user's binary data, or null if there is none
	 * @throws ServiceException
	 *             - exception if an error occurs when retrieving the user's binary data
	 * @see com.sap.mobile.healthcare.model.services.doctors.DoctorsService#getBinaryData(com.sap.mobile.healthcare.model.base.entities.User)
	 */
	@Override
	public Binary getBinaryData(User user) throws ServiceException {
		// IllegalArgumentException is unchecked and is not caught below, so a null or foreign user
		// reaches the caller directly instead of being wrapped in a ServiceException.
		try {
			if (user == null) {
				throw new IllegalArgumentException("Error! User must not be null.");
			}
			// The association links live on EMRUser, so any other User implementation cannot be
			// read and is rejected here.
			if (!(user instanceof EMRUser)) {
				throw new IllegalArgumentException("Error! Unsupported User implementation.");
			}

			EMRUser emrUser = (EMRUser) user;
			// Prefer the edit link, fall back to the self link
			DataEntry.Association selfAssociation = emrUser.getAssociation(K_EDIT_ASSOCIATION);
			// If the user has neither an edit nor a self link, the null association is passed on
			// to readBinary and the outcome depends on the request builder.
			if (selfAssociation == null)
				selfAssociation = emrUser.getAssociation(K_SELF_ASSOCIATION);

			RequestBuilder rb = foundationLayer.getRequestBuilder();
			ReadRawRequest request = rb.readBinary(selfAssociation);

			Response<Blob> response = foundationLayer.sendRequest(request);

			EMRBinary binary;
			Blob blob = response.getData();
			// A response with no blob is reported as null rather than as an empty binary, which
			// matches the documented return value.
			if (blob == null) {
				binary = null;
			} else {
				binary = new EMRBinary();
				binary.setData(blob.getBinaryData());
				binary.setMimeType(blob.getMimeType());
			}
			return binary;
		} catch (BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

}
