package com.sap.mobile.healthcare.suite.settingsimport;

import java.util.Map;

/**
 * Interface with "callback" methods for handling the response of the Afaria data retrieval.
 */
public interface AfariaSettingsImportListener {
	
	/**
	 * Callback method that receives the Afaria Data.
	 * @param afariaDataHash The Afaria Data as a hash.
	 */
	public void onAfariaSettingsImportRetrieved(Map<String, Object> afariaDataHash);
	
	/**
	 * Callback method that is called in case retrieving the Afaria data failed.
	 */
	public void onAfariaSettingsImportFailed();
}
