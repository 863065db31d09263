package com.sap.mobile.healthcare.foundation.exceptions;

/**
 * <p>{@link Exception} that is thrown if CompatibilityControl is not supported but called anyway.</p>
 */
public class CompatibilityControlUnsupportedException extends Exception {
	
	/** generated serial version UID. */
	private static final long serialVersionUID = 632691851319964254L;

	/** Default constructor. */
	public CompatibilityControlUnsupportedException() {
		// This is thrown by DefaultFoundationImpl.getCompatibilityControl when no strategy is set,
		// for example after shutdown().
		super();
	}

	/** Default constructor. */
	public CompatibilityControlUnsupportedException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Default constructor. */
	public CompatibilityControlUnsupportedException(String message) {
		super(message);
	}

	/** Default constructor. */
	public CompatibilityControlUnsupportedException(Throwable cause) {
		super(cause);
	}
}
