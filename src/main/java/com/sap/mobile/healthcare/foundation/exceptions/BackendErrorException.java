package com.sap.mobile.healthcare.foundation.exceptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>{@link Exception} thrown when a erroneous response was received from the backend.<br/>
 * The captured error and error information is wrapped within a {@link BackendError} data structure.</p>
 */
public class BackendErrorException extends Exception {
	
	/** generated serial version UID. */
	private static final long serialVersionUID = -7269499595827115569L;

	/** The captured backend error. */
	private BackendError error;
	
	/**
	 * Default constructor.
	 */
	public BackendErrorException() {
		super();
	}

	/**
	 * Default constructor.
	 * 
	 * @param message  the system specific error message.
	 * @param cause    Exception causing this Exception.
	 */
	public BackendErrorException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Default constructor.
	 * 
	 * @param message  the system specific error message.
	 */
	public BackendErrorException(String message) {
		super(message);
	}

	/**
	 * Default constructor.
	 * 
	 * @param cause    Exception causing this Exception.
	 */
	public BackendErrorException(Throwable cause) {
		super(cause);
	}

	/**
	 * Default constructor.
	 * 
	 * @param error    the captured {@link BackendError}.
	 */
	public BackendErrorException(BackendError error) {
		// Constructors without a BackendError leave the field null, and callers must check
		// getBackendError() for null.
		super();
		this.error = error;
	}

	/**
	 * Default constructor.
	 * 
	 * @param message  the system specific error message.
	 * @param error    the captured {@link BackendError}.
	 */
	public BackendErrorException(String message, BackendError error) {
		super(message);
		this.error = error;
	}

	/**
	 * Default constructor.
	 * 
	 * @param cause    Exception causing this Exception.
	 * @param error    the captured {@link BackendError}.
	 */
	public BackendErrorException(Throwable cause, BackendError error) {
		super(cause);
		this.error = error;
	}

	/**
	 * Default constructor.
	 * 
	 * @param message  the system specific error message.
	 * @param cause    Exception causing this Exception.
	 * @param error    the captured {@link BackendError}.
	 */
	public BackendErrorException(String message, Throwable cause, BackendError error) {
		super(message, cause);
		this.error = error;
	}

	/**
	 * @return the captured {@link BackendError}, or null if none captured.
	 */
	public BackendError getBackendError() {
		return this.error;
	}
	
	
	/**
	 * This is a serializable holder, so it can travel with the exception when the exception is
	 * serialized. The fields are set once and have only getters.
	 */
	public static class BackendError implements Serializable {

		/** Generated Serial Version UID. */
		private static final long serialVersionUID = 2388806690121706816L;
		
		/** Newline String. */
		private static final String NEWLINE = "\n";

		/** The error code received. */
		private String errorCode;
		/** The error message received. */
		private String errorMessage;
		/** The inner error, or null. */
		private InnerError innerError;
		
		/**
		 * Default constructor.
		 * 
		 * @param errorCode     the error code received.
		 * @param errorMessage  the error message received.
		 * @param innerError    the inner error, or null.
		 */
		public BackendError(String errorCode, String errorMessage, InnerError innerError) {
			super();
			this.errorCode    = errorCode;
			this.errorMessage = errorMessage;
			this.innerError   = innerError;
		}
		
		/**
		 * @return the error code received.
		 */
		public String getErrorCode() {
			return this.errorCode;
		}
		/**
		 * @return the error message received.
		 */
		public String getErrorMessage() {
			return this.errorMessage;
		}
		/**
		 * @return the inner error, or null.
		 */
		public InnerError getInnerError() {
			return this.innerError;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("BackendError:").append(NEWLINE);
			// Null fields are appended as the text "null" rather than being skipped.
			b.append("-- Error Code:    ").append(this.errorCode   ).append(NEWLINE);
			b.append("-- Error Message: ").append(this.errorMessage).append(NEWLINE);
			if (this.innerError != null) {
				// The inner error text already ends in a newline, so it is appended without a
				// separator.
				b.append(this.innerError.toString());
			}
			return b.toString();
		}


		public static class InnerError implements Serializable {

			/** Generated Serial Version UID. */
			private static final long serialVersionUID = -9164804666180413627L;

			/** The transaction id of the backend failure. */
			private String transactionId;
			/** List of error details. */
			private List<ErrorDetail> errorDetails;
			
			/**
			 * Default constructor.
			 * 
			 * @param transactionId   the transaction id of the backend failure.
			 * @param errorDetails    list of error details.
			 */
			public InnerError(String transactionId, List<ErrorDetail> errorDetails) {
				super();
				this.transactionId = transactionId;
				this.errorDetails  = errorDetails;
			}
			
			/**
			 * @return the transaction id of the backend failure.
			 */
			public String getTransactionId() {
				return this.transactionId;
			}
			/**
			 * @return the list of error details.
			 */
			public List<ErrorDetail> getErrorDetails() {
				// A null list gives a new, empty, modifiable list, while a non-null list gives a
				// read-only view. Callers must not rely on being able to modify the result.
				if (this.errorDetails == null) {
					return new ArrayList<ErrorDetail>();
				} else {
					// This is a view, not a copy, so later changes to the list passed to the
					// constructor show through.
					return Collections.unmodifiableList(this.errorDetails);
				}	
			}

			
			@Override
			public String toString() {
				StringBuilder b = new StringBuilder();
				b.append("-- InnerError:").append(NEWLINE);
				b.append("   -- TransactionId: ").append(this.transactionId).append(NEWLINE);
				
				if (this.errorDetails != null) {
					for (ErrorDetail detail : this.errorDetails) {
						// Each detail text already ends in a newline, so this adds a blank line
						// after every detail.
						b.append(detail.toString()).append(NEWLINE);
					}
				}
				return b.toString();
			}
		}
		
		
		public static class ErrorDetail implements Serializable {

			/** Generated Serial Version UID. */
			private static final long serialVersionUID = 2296028012783498075L;
			
			/** The error detail code. */
			private String code;
			/** The error detail message. */
			private String message;
			/** The error detail severity. */
			private String severity;
			
			/**
			 * Default constructor.
			 * 
			 * @param code      the error detail code.
			 * @param message   the error detail message.
			 * @param severity  the error detail severity.
			 */
			public ErrorDetail(String code, String message, String severity) {
				super();
				this.code     = code;
				this.message  = message;
				this.severity = severity;
			}
			
			/**
			 * @return the error detail code.
			 */
			public String getCode() {
				return this.code;
			}
			/**
			 * @return the error detail message.
			 */
			public String getMessage() {
				return this.message;
			}
			/**
			 * @return the error detail severity.
			 */
			public String getSeverity() {
				return this.severity;
			}
			
			
			@Override
			public String toString() {
				StringBuilder b = new StringBuilder();
				b.append("   -- ErrorDetail:").append(NEWLINE);
				// There is no space after the colon, unlike the labels in BackendError, so a code
				// appears as "-- Code:E1".
				b.append("      -- Code:"    ).append(this.code    ).append(NEWLINE);
				b.append("      -- Message:" ).append(this.message ).append(NEWLINE);
				b.append("      -- Severity:").append(this.severity).append(NEWLINE);
				return b.toString();
			}
		}
	}
}
