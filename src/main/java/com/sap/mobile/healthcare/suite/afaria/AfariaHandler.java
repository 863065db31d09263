package com.sap.mobile.healthcare.suite.afaria;

import android.content.Context;
import android.os.AsyncTask;

import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.commons.utils.JSONUtils;
import com.sap.mobile.healthcare.suite.ApplicationForegroundBackgroundTracker;
import com.sap.mobile.healthcare.suite.afaria.exceptions.AfariaClientNotInstalledException;
import com.sap.mobile.healthcare.suite.afaria.exceptions.AuthenticationFailedException;
import com.sap.mobile.healthcare.suite.afaria.exceptions.ContentTypeNotAcceptableException;
import com.sap.mobile.healthcare.suite.afaria.exceptions.SeedDataLibraryException;
import com.sap.mobile.healthcare.suite.settingsimport.AfariaSettingsImportListener;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AfariaHandler
		implements Serializable, ApplicationForegroundBackgroundTracker.ApplicationForegroundBackgroundListener {

	private static final long serialVersionUID = -8791920161060971968L;

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(AfariaHandler.class);

	private Context context;
	private Preferences preferences;

	private List<AfariaSettingsImportListener> urlImportListeners = new ArrayList<>();

	private Map<String, Object> afariaConfiguration = new HashMap<>();

	public AfariaHandler(Context context, Preferences preferences) {
		this.context = context;
		this.preferences = preferences;

		// only initialize variable afariaConfiguration if something is saved in
		// the preferences..
		String afariaJSONString = preferences.getAfariaConfiguration();
		// convertAfariaConfiguration can still return null for a stored string that does not
		// parse. In that case afariaConfiguration is null and no longer an empty map.
		if (afariaJSONString != null) {
			this.afariaConfiguration = convertAfariaConfiguration(afariaJSONString);
		}
	}

	public void retrieveAfariaConfiguration() {
		// Each call starts a new task, so overlapping calls can finish in any order. The last one
		// to finish determines the configuration.
		AfariaSeedDataRetrievalTask afariaSeedDataRetrievalTask = new AfariaSeedDataRetrievalTask(this.context, this);
		afariaSeedDataRetrievalTask.execute();
	}

	/**
	 * Null listeners are ignored. The same listener may be added twice and will then be notified
	 * twice.
	 */
	public void registerAfariaListener(AfariaSettingsImportListener afarialistener) {
		if (afarialistener != null) {
			urlImportListeners.add(afarialistener);
		}
	}

	/**
	 * Removes only one occurrence of the listener.
	 */
	public void deregisterAfariaListener(AfariaSettingsImportListener afariaListener) {
		if (afariaListener != null) {
			urlImportListeners.remove(afariaListener);
		}
	}

	public boolean ignoreAfariaConfiguration() {
		return preferences.ignoreAfariaConfiguration();
	}

	/**
	 * Listeners are notified only when the new map differs from the current one. The current map
	 * may be null if nothing valid was stored before.
	 */
	private void updateAfariaConfiguration(Map<String, Object> newAfariaConfiguration) {
		// only update configuration and inform listeners if it has changed
		boolean configsChanged = this.checkAfariaConfigurationChanged(this.afariaConfiguration,
				newAfariaConfiguration);

		if (configsChanged) {
			this.afariaConfiguration = newAfariaConfiguration;

			// inform all listeners
			for (AfariaSettingsImportListener urlImportListener : urlImportListeners) {
				// Each listener gets a read-only view of the same map. Listeners are called on the
				// thread that runs onPostExecute, which for AsyncTask is the main thread.
				urlImportListener.onAfariaSettingsImportRetrieved(Collections.unmodifiableMap(this.afariaConfiguration));
			}
		}
	}

	private void fetchingAfariaConfigurationFailed() {
		for (AfariaSettingsImportListener urlImportListener : urlImportListeners) {
			urlImportListener.onAfariaSettingsImportFailed();
		}
	}

	/**
	 * Returns null when the path is null, the file does not exist, the file is empty, or reading
	 * fails. Callers must handle null.
	 */
	private String getJSONStringFromFileURL(String afariaConfigurationURL) {
		String jsonString = null;
		if (afariaConfigurationURL == null) {
			logger.error("Error! File URL to afaria configuration file is null.");
		} else {
			// Open file
			File afariaConfigFile = new File(afariaConfigurationURL);

			if (!afariaConfigFile.exists()) {
				logger.error("Error! Afaria configuration file with URL " + afariaConfigurationURL + " does not exist.");
			} else {
				// A length of 0 skips the read, so an empty file yields null rather than an empty
				// string.
				int contentLength = (int) afariaConfigFile.length();

				// create byte-wise buffer and read file
				if (contentLength > 0) {
					byte[] buffer = new byte[(int) afariaConfigFile.length()];
					BufferedInputStream bufferedInputStream = null;
					try {
						bufferedInputStream = new BufferedInputStream(new FileInputStream(afariaConfigurationURL));
						bufferedInputStream.read(buffer);
						// A single read call fills at most the buffer length. The bytes are
						// decoded with the platform default charset.
						jsonString = new String(buffer);
					} catch (FileNotFoundException e) {
						logger.error("Error! File written by Afaria API was not found on client.", e);
					} catch (IOException e) {
						logger.error("Error! Trying to read afaria configs from file.", e);
					} finally {
						if (bufferedInputStream != null) {
							try {
								bufferedInputStream.close();
							} catch (IOException e) {
								logger.error("IOException trying to close the file in finally block.", e);
							}
						}
					}
				}

			}
		}

		return jsonString;
	}

	/**
	 * Takes the result from the Afaria Seed Data Library in JSON format and
	 * converts it into a map with these configurations.
	 * 
	 * If afariaJSONString is null, there will be an error in the log and return
	 * value will be null. If there is an problem with parsing the JSON string
	 * into an JSONObject, there will be an error in the log and return value
	 * will be null. If the parsing is successful, but the JSONObject does not
	 * contain a node "settings", there will be an error in the log and return
	 * value will be null.
	 * 
	 * Additionally, all keys in the object will be converted to lower case.
	 * 
	 * @param afariaJSONString the JSON string retrieved from Afaria
	 * @return afariaConfig
	 */
	private static Map<String, Object> convertAfariaConfiguration(String afariaJSONString) {
		// if no AfariaJSON String can be retrieved, set the afariaConfig to
		// null as well
		if (afariaJSONString == null) {
			logger.error("Error! Afaria JSON String is null.");
			return null;
		}

		// take only the "settings" part and "flatten" it.
		Map<String, Object> afariaConfig = null;

		try {
			// create JSONObject already from the read JSON String
			JSONObject afariaJSONObject = new JSONObject(afariaJSONString);

			// retrieve the "settings" node from it
			JSONObject settingsJSONObject = afariaJSONObject.optJSONObject("settings");

			if (settingsJSONObject != null) {
				// create a map from the JSONObject
				Map<String, Object> configsWithUpperCase = JSONUtils.toMap(settingsJSONObject);

				// initialize the actual afariaConfig
				afariaConfig = new HashMap<>(configsWithUpperCase.size());

				// modify the keys of the map so they are now all lower-case
				for (Map.Entry<String, Object> entry : configsWithUpperCase.entrySet()) {
					// Keys that differ only in case end up as one entry, and whichever comes later
					// in the iteration wins. For example, "URL" and "url" collapse to "url". The
					// lower-casing uses Locale.ROOT, so the keys match the SettingsImportUtility
					// constants on any device.
					afariaConfig.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
				}

				logger.debug(afariaConfig.toString());
			} else {
				logger.error(
						"Error! JSONObject with configurations from Afaria Server does not contain \"settings\" node.");
			}
		} catch (JSONException e) {
			logger.error(
					"Error! Parsing Afaria configs into JSON object failed. Probably afaria configs are misconfigured / corrupt.",
					e);
		}

		return afariaConfig;
	}

	/**
	 * A null new map never counts as a change, so a failed parse keeps the old configuration. A
	 * null old map with a non-null new map always counts as a change.
	 */
	private boolean checkAfariaConfigurationChanged(Map<String, Object> oldConfigs, Map<String, Object> newConfigs) {
		if (newConfigs == null) {
			logger.debug("newConfigs is null");
			return false;
		} else if (oldConfigs == null) {
			logger.debug("oldConfigs is null");
			return true;
		}
		
		return !oldConfigs.equals(newConfigs);
	}

	/**
	 * An asynchronous task which retrieves the Afaria Seed Data from the Afaria Client if it is installed on the phone.
	 */
	private static final class AfariaSeedDataRetrievalTask extends AsyncTask<Void, Void, Map<String, Object>> {

		/**
		 * The task keeps a reference to the handler until it completes.
		 */
		private AfariaHandler afariaHandler;

		public AfariaSeedDataRetrievalTask(Context ctx, AfariaHandler handler) {
			this.afariaHandler = handler;
		}

		@Override
		protected Map<String, Object> doInBackground(Void... params) {
			Map<String, Object> afariaConfigurations = null;

			String afariaConfigurationFileURL;

			try {
				// try to retrieve JSON String from Afaria Seed Data Library
				afariaConfigurationFileURL = AfariaSeedDataApi.retrieveSeedData(this.afariaHandler.context, null);
				logger.debug("File URL to afaria configurations: " + afariaConfigurationFileURL);

				// read the Afaria Configs from the returned file's URL
				String afariaJSONString = this.afariaHandler.getJSONStringFromFileURL(afariaConfigurationFileURL);

				// persist the retrieved afaria configs
				if (afariaJSONString != null) {
					this.afariaHandler.preferences.setAfariaConfiguration(afariaJSONString);
				}

				// transform it to a readable format (map)
				afariaConfigurations = convertAfariaConfiguration(afariaJSONString);
			} catch (AuthenticationFailedException e) {
				logger.error("Error! There was an authentication exception while fetching Afaria configurations.", e);
			} catch (ContentTypeNotAcceptableException e) {
				logger.warn("Warning! Afaria server returned HTTP 406 error. Ignoring this error.", e);
				// An empty map is returned here on purpose so that the listeners are not told the
				// import failed.
				afariaConfigurations = new HashMap<>();
			} catch (SeedDataLibraryException e) {
				logger.error("Error! There was a problem while fetching Afaria configurations.", e);
			} catch (AfariaClientNotInstalledException e) {
				logger.error("Error! Apparently, no Afaria Client is installed.", e);
			}

			return afariaConfigurations;
		}

		@Override
		protected void onPostExecute(Map<String, Object> retrievedAfariaConfiguration) {
			// A null result means the retrieval failed. The empty map from an HTTP 406 is
			// non-null, so it counts as success and replaces any earlier configuration, since it
			// differs from it.
			if (retrievedAfariaConfiguration == null) {
				this.afariaHandler.fetchingAfariaConfigurationFailed();
			} else {
				this.afariaHandler.updateAfariaConfiguration(retrievedAfariaConfiguration);
			}
		}
	}

	@Override
	public void onApplicationDidEnterForeground() {
		logger.debug("AfariaHandler got informed of application entering foreground.");
		// Demo mode is checked before the ignore flag. Either one stops the retrieval, and the
		// retrieval runs on every return to the foreground.
		boolean demoMode = preferences.isDemoMode();

		if (demoMode) {
			logger.debug("Demo Mode active! Aborting afaria configuration retrieval!");
		} else if (this.ignoreAfariaConfiguration()) {
			logger.debug("Ignoring Afaria Configuration! Aborting configuration retrieval!");
		} else {
			logger.debug("Starting to retrieve Afaria Configuration!");
			this.retrieveAfariaConfiguration();
		}
	}

	@Override
	public void onApplicationDidEnterBackground() {
		logger.debug("AfariaHandler got informed of application entering background.");
	}

}
