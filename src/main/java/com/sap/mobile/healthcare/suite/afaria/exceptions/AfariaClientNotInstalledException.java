package com.sap.mobile.healthcare.suite.afaria.exceptions;

/**
 * Thrown when the device is not set up with an active Afaria client but we need to access one
 */
public class AfariaClientNotInstalledException extends Exception {
	
	/**
	 * The fixed serialVersionUID keeps serialized instances readable across builds, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = -7876147121420511449L;

	public AfariaClientNotInstalledException() {
	}

	public AfariaClientNotInstalledException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Wraps the underlying failure as the cause, so its stack trace is kept when this is rethrown.
	 */
	public AfariaClientNotInstalledException(Throwable throwable) {
		super(throwable);
	}

	public AfariaClientNotInstalledException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

}
