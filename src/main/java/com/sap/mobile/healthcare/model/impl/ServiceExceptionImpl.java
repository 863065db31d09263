/*
 * Carries a service failure and recovers backend error details from it. getBackendError walks the
 * cause chain to its deepest throwable and, when that is a BackendErrorException with a non-null
 * backend error, copies its code and message into a new ServiceBackendErrorImpl; otherwise it
 * returns null.
 */
package com.sap.mobile.healthcare.model.impl;

import com.sap.mobile.healthcare.foundation.exceptions.BackendErrorException;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;

/**
 * Implementation of the {@link ServiceException}. Only required when implementing
 * the model. The model's implementations carry the {@link ServiceBackendError} information
 * accompanying a {@link ServiceException}.<p>
 * The backend error is taken from the root cause, if that is a {@link BackendErrorException}.
 * 
 */
public class ServiceExceptionImpl extends ServiceException {
	private static final long serialVersionUID = -3264014618863186162L;
	
	public ServiceExceptionImpl(){
		
	}
	
	public ServiceExceptionImpl(String msg, Throwable cause){
		super(msg, cause);
	}
	
	public ServiceExceptionImpl(String msg){
		super(msg);
	}
	
	public ServiceExceptionImpl(Throwable cause){
		super(cause);
	}
	
	@Override
	public ServiceBackendError getBackendError(){
	    // Starts at this exception, so with no cause the root is this object itself; for a chain
	    // of three throwables the loop stops at the third.
	    Throwable rootCause = this;
	    while (rootCause.getCause() != null) { rootCause = rootCause.getCause(); } 
	    
	    // Stays null unless the root is a BackendErrorException carrying a non-null backend error;
	    // only the root is checked, never the intermediate causes.
	    ServiceBackendErrorImpl impl = null;
		if (rootCause instanceof BackendErrorException){
		    BackendErrorException backendErrorException = (BackendErrorException)rootCause;
		    BackendErrorException.BackendError backendError = backendErrorException.getBackendError();
		    if (backendError != null){
		        impl = new ServiceBackendErrorImpl(backendError.getErrorCode(), backendError.getErrorMessage());
		    }
        }
		
		return impl;
	}
	
	/**
	 * The Class ServiceBackendErrorImpl.
	 */
	public static class ServiceBackendErrorImpl implements ServiceBackendError {
		private static final long serialVersionUID = 2388806690121706816L;
		
		private static final String NEWLINE = "\n";
		private String errorCode;
		private String errorMessage;
		
		public ServiceBackendErrorImpl(String errorCode, String errorMessage){
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}
		
		@Override
		public String getErrorCode() {
			return errorCode;
		}
		
		@Override
		public String getErrorMessage() {
			return errorMessage;
		}
		
		@Override
		public String toString(){
		    StringBuilder b = new StringBuilder();
		    b.append("BackendError:").append(NEWLINE);
		    b.append("-- Error Code:    ").append(errorCode).append(NEWLINE);
		    b.append("-- Error Message: ").append(errorMessage).append(NEWLINE);
		    return b.toString();
		}
	}
}
