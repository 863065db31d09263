package com.sap.mobile.healthcare.suite.afaria.exceptions;

/**
 * Thrown when there is an error on the seed data library
 */
public class SeedDataLibraryException extends Exception {
	
	/**
	 * The fixed serialVersionUID keeps serialized instances compatible across builds unless the
	 * fields change incompatibly.
	 */
	private static final long serialVersionUID = -8561384812948590857L;

	public SeedDataLibraryException() {
	}

	public SeedDataLibraryException(String detailMessage) {
		super(detailMessage);
	}

	public SeedDataLibraryException(Throwable throwable) {
		super(throwable);
	}

	public SeedDataLibraryException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

}
