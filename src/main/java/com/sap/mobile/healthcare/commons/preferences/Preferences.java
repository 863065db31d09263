/*
 * Wraps the app's default shared preferences and per-user preference files behind typed getters
 * and setters, and turns changes to selected keys into callbacks. Each setter writes one key with
 * a synchronous commit, and each getter reads one key with its own fallback default. The
 * constructor registers an inner change listener on the default preferences. That listener
 * dispatches by key to whichever of six optional listener interfaces a caller has set, converting
 * raw values such as log level names, proxy port strings and a combined server entry on the way.
 * User-scoped values go to a preferences file named after the user's login, and a custom logo is
 * kept as a PNG file in the app's files directory.
 */
package com.sap.mobile.healthcare.commons.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class Preferences implements Serializable {
	private static final long serialVersionUID = -6773634601777650312L;
	/**
	 * The proxy host and port are both stored as strings; the port is only turned into an Integer
	 * when read or when a change is dispatched.
	 */
	private static final String PREFERENCES_HTTP_PROXY_HOST = "preferences_proxy_host";
	private static final String PREFERENCES_HTTP_PROXY_PORT = "preferences_proxy_port";
	private static final String PREFERENCES_PERFORMANCE_LOGGING = "preferences_performance_tracing";
	private static final String PREFERENCES_SUPPORTFILE_UPLOAD = "preferences_supportfile_upload";
	private static final String PREFERENCES_CLIENT_CONFIRMLOGOUT = "preferences_client_confirmlogout";
	private static final String PREFERENCES_CLIENT_SELECTPATIENT = "preferences_client_selectpatient";
	private static final String PREFERENCES_DEMO_MODE = "preferences_demo_mode";
	private static final String PREFERENCES_RECORD_MODE = "preferences_record_mode";
	private static final String PREFERENCES_INFO_PAGE_URL = "preferences_info_page_url";
	
	// server preferences
	private static final String PREFERENCES_SERVER_URL = "preferences_server_url";
	/**
	 * The server URL and client id keys are written either directly through their setters or
	 * indirectly when the development server entry changes.
	 */
	private static final String PREFERENCES_SERVER_CLIENTID = "preferences_server_clientid";
	// SSO preferences
	private static final String PREFERENCES_SSO_SERVER_URL = "preferences_sso_server_url";
	
	//DEVELOPMENT SERVER PRESELECT
	private static final String DEVELOPMENT_SERVERS = "development_servers";
	
	/**
	 * This key and the filter tab index key are stored in the per-user file from
	 * getUserPreferences, not in the default preferences, so each login keeps its own value.
	 */
	private static final String LAST_SELECTED_PATIENTLIST = "last_selected_patientlist";
	//loginHistory
	private static final String SAVE_LOGIN_HISTORY = "SAVE_LOGIN_HISTORY";
	
	//debug log level
	private static final String DEBUG_LEVELS = "debug_levels";
	private static final String EULA_ACCEPTED = "eula_accepted";
	private static final String CUSTOM_APP_TITLE = "CUSTOM_APP_TITLE";
	private static final String CUSTOM_APP_ICON = "CUSTOM_APP_ICON";
	/**
	 * Appended directly to the files directory path, so the leading slash is the path separator
	 * between the directory and the logo file name.
	 */
	private static final String CUSTOMIZATIONS_CUSTOMERLOGO = "/custom_app_icon";
	/**
	 * Filter selection keys are this prefix followed by facet id and filter id;
	 * clearFacetFilterPreferences relies on the prefix to find them.
	 */
	private static final String FILTER_PREFERENCE_PREFIX = "FilterPreference";
	/**
	 * Keys that begin with a slash are ordinary preference keys; the slashes are just characters
	 * in the key string.
	 */
	private static final String USER_FEEDBACK_DISABLED="/MEMR/USER_FEEDBACK/DISABLED";
	private static final String USER_FEEDBACK_EMAIL_DISABLED="/MEMR/USER_FEEDBACK/EMAIL_DISABLED";
	private static final String USER_FEEDBACK_SHARE_DISABLED="/MEMR/USER_FEEDBACK/SHARE_DISABLED";
	//App Store Rating
	private static final String USER_FEEDBACK_RATE_DISABLED="/MEMR/USER_FEEDBACK/APPSTORE_DISABLED";
	private static final String EXTERNAL_IMAGE_VIEWER_LABEL = "/MEMR/EXTERNAL_APP_LABEL/IMAGE_GROUP";
	// AFARIA
	private static final String IGNORE_AFARIA_CONFIGURATION = "/MEMR/IGNORE_AFARIA_CONFIGURATION";
	private static final String AFARIA_CONFIGURATION_KEY = "AFARIA_CONFIGURATION_KEY";
	//Login Timeout
	private static final String LOGIN_TIMEOUT = "LOGIN_TIMEOUT";
	private static final String BRANDING_JSON_STRING = "BRANDING_JSON_STRING";
	private static final String LAST_SELECTED_PATIENTLIST_FILTER_TAB_INDEX = "last_selected_patientlist_filter_tab_index";
	private static final String SUPPORTED_DEVICE_CHECKED = "supported_device_checked";
	private static final String SERVER_CHANGE_BY_URL_IMPORT_ALLOWED = "/MEMR/CLIENT_CONF_SERVER_CHANGE/ALLOWED/URL_SCHEME_IMPORT";
	private static final String SERVER_CHANGE_MANUALLY_ALLOWED = "/MEMR/CLIENT_CONF_SERVER_CHANGE/ALLOWED/MANUAL";
	private static final String SERVER_HOST_WHITELIST_PATTERNS ="/MEMR/CLIENT_CONF_SERVER_CHANGE/HOST_URL_PATTERN";
	private static final String SERVER_PROTOCOLS_WHITELIST ="/MEMR/CLIENT_CONF_SERVER_CHANGE/PROTOCOLS";
	
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(Preferences.class);

	/**
	 * Holds the application context taken in the constructor, so this object is not tied to the
	 * lifetime of the component that created it.
	 */
	private Context ctx;
	/**
	 * Keeps a strong reference to the registered change listener, because shared preferences hold
	 * registered listeners only weakly; without this field the listener could be garbage collected
	 * and change events would silently stop.
	 */
	private SettingsChangeListener listener;
	/**
	 * Each of these callback fields holds at most one listener and may be null; in that case the
	 * matching change events are dropped, and events raised before a listener is set are not
	 * replayed.
	 */
	private HttpProxyPreferencesListener proxySettingsListener;
	private BackendPreferencesListener backendChangeListener;
	private LoggingPreferencesListener loggingPreferencesListener;
	private SampleDataModePreferencesListener sampleDataModeListener;
	private PerformanceLoggingPreferencesListener performanceLoggingListener;
	private SupportFileUploadPreferencesListener supportfileUploadListener;

	/**
	 * Registering happens as a side effect of constructing SettingsChangeListener, so every
	 * Preferences instance adds one more listener to the default preferences.
	 */
	public Preferences(Context ctx) {
		this.ctx = ctx.getApplicationContext();
		listener = new SettingsChangeListener(getDefaultPreferences());
	}

	/**
	 * Replaces any previously set proxy listener; passing null stops proxy callbacks.
	 */
	public void setHttpProxyPreferencesListener(HttpProxyPreferencesListener proxySettingsListener) {
		this.proxySettingsListener = proxySettingsListener;
	}

	public void setBackendPreferencesListener(BackendPreferencesListener backendChangeListener) {
		this.backendChangeListener = backendChangeListener;
	}

	public void setSampleDataModePreferencesListener(SampleDataModePreferencesListener sampleDataModeListener) {
		this.sampleDataModeListener = sampleDataModeListener;
	}

	public void setPerformanceLoggingPreferencesListener(PerformanceLoggingPreferencesListener performanceLoggingListener) {
		this.performanceLoggingListener = performanceLoggingListener;
	}

	public void setSupportfileUploadListener(SupportFileUploadPreferencesListener supportfileUploadListener) {
		this.supportfileUploadListener = supportfileUploadListener;
	}

	public void setLoggingPreferencesListener(LoggingPreferencesListener loggingPreferencesListener) {
		this.loggingPreferencesListener = loggingPreferencesListener;
	}

	/**
	 * Maps the stored level names onto java.util.logging levels, with NONE giving OFF, DEBUG
	 * giving FINE, INFO giving INFO, WARN giving WARNING and ERROR giving SEVERE. Matching is
	 * case-sensitive, so "warn" counts as unknown and falls back to SEVERE with a warning, as does
	 * null.
	 */
	private Level levelFromString(String theLevel) {
		Level level;
		if (theLevel == null) {
			logger.warn("Selected log level is NULL. Falling back to level ERROR.");
			level = Level.SEVERE;
		} else {
			if (theLevel.equals("NONE")) {
				level = Level.OFF;
			} else if (theLevel.equals("DEBUG")) {
				level = Level.FINE;
			} else if (theLevel.equals("INFO")) {
				level = Level.INFO;
			} else if (theLevel.equals("WARN")) {
				level = Level.WARNING;
			} else if (theLevel.equals("ERROR")) {
				level = Level.SEVERE;
			} else {
				logger.warn("Selected log level is unknown. Falling back to level ERROR.");
				level = Level.SEVERE;
			}
		}
		return level;
	}

	/**
	 * Looked up on every call rather than cached; callers always go through this method to reach
	 * the default file.
	 */
	private SharedPreferences getDefaultPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * Validates the user before using the login as the preferences file name, so each login gets a
	 * separate private file; two users with the same login share one file.
	 */
	public UserPreferences getUserPreferences(User user) {
		if (user == null) {
			throw new IllegalArgumentException("User must not be null.");
		}
		if (user.getLogin() == null) {
			throw new IllegalArgumentException("User must not have null login.");
		}
		SharedPreferences prefs = ctx.getSharedPreferences(user.getLogin(), Context.MODE_PRIVATE);
		return new UserPreferences(prefs);
	}

	/**
	 * Receives every change to the default preferences and forwards only the keys it recognises;
	 * changes to other keys are ignored.
	 */
	private class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener, Serializable {
		private static final long serialVersionUID = 6350080870937395022L;

		public SettingsChangeListener(SharedPreferences prefs) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// clear() reports itself with a null key (apps targeting API 30+); no listener is told.
			if (key == null) return;
			if (key.equals(DEVELOPMENT_SERVERS)) {
				if (backendChangeListener != null) {
					// value has the form "<server url>#<client id>"
					String[] splitted = sharedPreferences.getString(key, "").split("#");
					if (splitted.length == 2) {
						setBackendUrl(splitted[0]);
						setBackendClientId((splitted[1]));
					}
				}
			}else if (key.equals(PREFERENCES_SERVER_URL)) {
				// Reads with an empty string default, so a removed key is reported to the listener
				// as "" rather than null.
				String backendUrl = sharedPreferences.getString(key, "");
				if (backendChangeListener != null) {
					backendChangeListener.onBackendUrlChanged(backendUrl);
				}
			} else if (key.equals(PREFERENCES_SERVER_CLIENTID)) {
				String backendClientId = sharedPreferences.getString(key, "");
				if (backendChangeListener != null) {
					backendChangeListener.onBackendClientIdChanged(backendClientId);
				}
			} else if (key.equals(PREFERENCES_SSO_SERVER_URL)) {
				String ssoServerUrl = sharedPreferences.getString(key, "");
				if (backendChangeListener != null) {
					backendChangeListener.onSSOServerUrlChanged(ssoServerUrl);
				}
			} else if (key.equals(PREFERENCES_DEMO_MODE)) {
				// This default differs from isDemoMode, which falls back to true; here a removed
				// key is reported as false.
				boolean enabled = sharedPreferences.getBoolean(key, false);
				logger.debug("Demo mode setting changed. Enabled: " + enabled);
				if (sampleDataModeListener != null) {
					sampleDataModeListener.onSampleModeSwitched(enabled);
				}
			} else if (key.equals(PREFERENCES_PERFORMANCE_LOGGING)) {
				boolean enabled = sharedPreferences.getBoolean(key, false);
				logger.debug("Performance logging setting changed. Enabled: " + enabled);
				if (performanceLoggingListener != null) {
					performanceLoggingListener.onPerformanceLoggingChanged(enabled);
				}
			} else if (key.equals(PREFERENCES_SUPPORTFILE_UPLOAD)) {
				boolean enabled = sharedPreferences.getBoolean(key, false);
				logger.debug("Support file upload setting changed. Enabled: " + enabled);
				if (supportfileUploadListener != null) {
					supportfileUploadListener.onSupportFileUploadPreferenceChanged(enabled);
				}
			} else if (key.equals(DEBUG_LEVELS)) {
				String logLevelString = sharedPreferences.getString(key, "");
				logger.error("Log level setting changed. New Level: " + logLevelString);
				if (loggingPreferencesListener != null) {
					Level level = levelFromString(logLevelString);
					loggingPreferencesListener.onLoggingLevelChanged(level);
				}
			} else if (key.equals(PREFERENCES_HTTP_PROXY_HOST)) {
				String host = sharedPreferences.getString(key, "");
				logger.debug("Proxy Host setting changed. New proxy host: " + host);
				if (proxySettingsListener != null) {
					if (host.equals("")) {
						host = null;
					}
					proxySettingsListener.onHttpProxyHostChanged(host);
				}
			} else if (key.equals(PREFERENCES_HTTP_PROXY_PORT)) {
				// Defaults to null so a removed key skips parsing. "8080" is passed on as 8080,
				// while "abc" or "" fails to parse, is logged, and is passed on as null.
				String theProxyPort = sharedPreferences.getString(key, null);
				logger.debug("Proxy port setting changed. New proxy port: " + theProxyPort);
				Integer port = null;
				if (theProxyPort != null) {
					try {
						port = Integer.parseInt(theProxyPort);
					} catch (NumberFormatException e) {
						logger.info("Proxy port was changed but either was not set or could not be parsed. Returning null.");
					}
				}
				if (proxySettingsListener != null) {
					proxySettingsListener.onHttpProxyPortChanged(port);
				}
			}
		}
	}

	/**
	 * Removes every key from the default preferences but leaves per-user files and the logo file
	 * untouched.
	 */
	public void clear() {
		getDefaultPreferences().edit().clear().commit();
	}

	/**
	 * Each setter uses commit(), which writes synchronously on the calling thread before
	 * returning, so a read right afterwards sees the new value; the boolean result of commit() is
	 * not checked.
	 */
	public void setBackendUrl(String backendUrl) {
		getDefaultPreferences().edit().putString(PREFERENCES_SERVER_URL, backendUrl).commit();
	}

	public void setBackendClientId(String clientId) {
		getDefaultPreferences().edit().putString(PREFERENCES_SERVER_CLIENTID, clientId).commit();
	}
	
	/**
	 * Boolean parameters are unboxed by putBoolean, so callers must pass a non-null value.
	 */
	public void setSaveLoginHistory(Boolean saveLoginHistory) {
		getDefaultPreferences().edit().putBoolean(SAVE_LOGIN_HISTORY, saveLoginHistory).commit();
	}
	
	/**
	 * Defaults to true when the key has never been written.
	 */
	public boolean isSaveLoginHistory() {
		return getDefaultPreferences().getBoolean(SAVE_LOGIN_HISTORY, true);
	}
	
	public void setUserFeedbackDisabled(Boolean userFeedbackDisabled) {
		getDefaultPreferences().edit().putBoolean(USER_FEEDBACK_DISABLED, userFeedbackDisabled).commit();
	}
	
	/**
	 * The four feedback flags all default to false when never written.
	 */
	public boolean isUserFeedbackDisabled() {
		return getDefaultPreferences().getBoolean(USER_FEEDBACK_DISABLED, false);
	}
	
	public void setUserFeedbackEmailDisabled(Boolean userFeedbackEmailDisabled) {
		getDefaultPreferences().edit().putBoolean(USER_FEEDBACK_EMAIL_DISABLED, userFeedbackEmailDisabled).commit();
	}
	
	public boolean isUserFeedbackEmailDisabled() {
		return getDefaultPreferences().getBoolean(USER_FEEDBACK_EMAIL_DISABLED, false);
	}
	
	public void setUserFeedbackShareDisabled(Boolean userFeedbackShareDisabled) {
		getDefaultPreferences().edit().putBoolean(USER_FEEDBACK_SHARE_DISABLED, userFeedbackShareDisabled).commit();
	}
	
	public boolean isUserFeedbackShareDisabled() {
		return getDefaultPreferences().getBoolean(USER_FEEDBACK_SHARE_DISABLED, false);
	}
	
	public void setUserFeedbackRateDisabled(Boolean userFeedbackRateDisabled){
		getDefaultPreferences().edit().putBoolean(USER_FEEDBACK_RATE_DISABLED, userFeedbackRateDisabled).commit();
	}
	
	public boolean isUserFeedbackRateDisabled(){
		return getDefaultPreferences().getBoolean(USER_FEEDBACK_RATE_DISABLED, false);
	}

	/**
	 * Can only set the flag to true; this class offers no way to reset it apart from clear().
	 */
	public void setIgnoreAfariaConfiguration() {
		getDefaultPreferences().edit().putBoolean(IGNORE_AFARIA_CONFIGURATION, true).commit();
	}
	
	public boolean ignoreAfariaConfiguration() {
		return getDefaultPreferences().getBoolean(IGNORE_AFARIA_CONFIGURATION, false);
	}

	/**
	 * Returns null when no configuration string has been stored.
	 */
	public String getAfariaConfiguration() {
		return getDefaultPreferences().getString(AFARIA_CONFIGURATION_KEY, null);
	}
	
	public void setAfariaConfiguration(String afariaConfiguration) {
		getDefaultPreferences().edit().putString(AFARIA_CONFIGURATION_KEY, afariaConfiguration).commit();
	}
	
	public String getSSOServerUrl() {
		return getDefaultPreferences().getString(PREFERENCES_SSO_SERVER_URL, null);
	}
	
	public void setSSOServerUrl(String ssoServerURL) {
		getDefaultPreferences().edit().putString(PREFERENCES_SSO_SERVER_URL, ssoServerURL).commit();
	}
	/**
	 * The getter name differs from its setter setInfoPageUrl, but both use the same key.
	 */
	public String getPreferencesInfoPageUrl() {
		return getDefaultPreferences().getString(PREFERENCES_INFO_PAGE_URL, null);
	}
	
	public void setInfoPageUrl(String infoPageURL) {
		getDefaultPreferences().edit().putString(PREFERENCES_INFO_PAGE_URL, infoPageURL).commit();
	}
	
	/**
	 * The Integer is unboxed by putInt, so null is not accepted.
	 */
	public void setLoginTimeout(Integer loginTimeout){
		getDefaultPreferences().edit().putInt(LOGIN_TIMEOUT, loginTimeout).commit();
	}
	
	/**
	 * Returns -1 when no timeout has been stored, which callers can use to detect an unset value.
	 */
	public int getLoginTimeout(){
		return getDefaultPreferences().getInt(LOGIN_TIMEOUT, -1);
	}
	public void setCustomAppTitle(String customAppTitle){
		getDefaultPreferences().edit().putString(CUSTOM_APP_TITLE, customAppTitle).commit();
	}
	
	public String getCustomAppTitle(){
		// Falls back to an empty string rather than null, unlike most string getters here.
		return getDefaultPreferences().getString(CUSTOM_APP_TITLE, "");
	}
	
	public void setEulaAccepted(Boolean eulaAccepted) {
		getDefaultPreferences().edit().putBoolean(EULA_ACCEPTED, eulaAccepted).commit();
	}
	
	public void setCustomAppIconUrl(String customAppIconUrl){
		getDefaultPreferences().edit().putString(CUSTOM_APP_ICON, customAppIconUrl).commit();
	}
	
	public String getCustomAppIconUrl(){
		return getDefaultPreferences().getString(CUSTOM_APP_ICON, null);
	}
	
	public String getBackendUrl() {
		return getDefaultPreferences().getString(PREFERENCES_SERVER_URL, null);
	}
	
	/**
	 * Falls back to "ERROR" when unset, which levelFromString maps to SEVERE.
	 */
	public Level getLogLevel() {
		String value = getDefaultPreferences().getString(DEBUG_LEVELS, "ERROR");
		return levelFromString(value);
	}
	
	public String getBackendClientId(){
		return getDefaultPreferences().getString(PREFERENCES_SERVER_CLIENTID, null);
	}

	public String getHttpProxyHost() {
		return getDefaultPreferences().getString(PREFERENCES_HTTP_PROXY_HOST, null);
	}

	/**
	 * Parses the same way as the change listener: null when unset, null and an info log entry when
	 * the stored text is not a number.
	 */
	public Integer getHttpProxyPort() {
		String portSetting = getDefaultPreferences().getString(PREFERENCES_HTTP_PROXY_PORT, null);
		Integer proxyPort = null;
		if (portSetting != null) {
			try {
				proxyPort = Integer.parseInt(portSetting);
			} catch (NumberFormatException e) {
				logger.info("Proxy port not set or could not be parsed. Returning null.");
			}
		}
		return proxyPort;
	}

	/**
	 * Logout confirmation and patient selection both default to true.
	 */
	public boolean isConfirmLogout() {
		return getDefaultPreferences().getBoolean(PREFERENCES_CLIENT_CONFIRMLOGOUT, true);
	}
	
	public boolean isSelectPatient() {
		return getDefaultPreferences().getBoolean(PREFERENCES_CLIENT_SELECTPATIENT,true);
	}
	
	/**
	 * Defaults to true, so a fresh install reports demo mode enabled until it is explicitly set to
	 * false.
	 */
	public boolean isDemoMode() {
		return getDefaultPreferences().getBoolean(PREFERENCES_DEMO_MODE, true);
	}
	
	public void setDemoMode(Boolean demoMode) {
		getDefaultPreferences().edit().putBoolean(PREFERENCES_DEMO_MODE, demoMode).commit();
	}
	public boolean isPerformanceLoggingEnabled() {
		return getDefaultPreferences().getBoolean(PREFERENCES_PERFORMANCE_LOGGING, false);
	}
	
	public boolean isSupportfileUploadEnabled() {
		return getDefaultPreferences().getBoolean(PREFERENCES_SUPPORTFILE_UPLOAD, false);
	}
	
	public boolean isRecordMode() {
		return getDefaultPreferences().getBoolean(PREFERENCES_RECORD_MODE, false);
	}
	
	public boolean isEulaAccepted() {
		return getDefaultPreferences().getBoolean(EULA_ACCEPTED, false);
	}

	/**
	 * Throws IllegalArgumentException through getUserPreferences if the user or its login is null;
	 * the same holds for every user-scoped method below.
	 */
	public void setLastSelectedPatientList(String encodedStudyId, User user) {
		getUserPreferences(user).putString(LAST_SELECTED_PATIENTLIST, encodedStudyId);
	}
	
	public String getLastSelectedPatientList(User user) {
		return getUserPreferences(user).getString(LAST_SELECTED_PATIENTLIST, null);
	}
	
	/**
	 * The ids are concatenated without a separator, so facet "a" with filter "bc" and facet "ab"
	 * with filter "c" both map to "FilterPreferenceabc".
	 */
	public void storeFilterSelection(String facetId, String filterId, String criterionId, User user) {
		getUserPreferences(user).putString(FILTER_PREFERENCE_PREFIX+facetId+filterId, criterionId);
	}
	
	
	public String loadFilterSelection(String facetId, String filterId, User user) {
		return getUserPreferences(user).getString(FILTER_PREFERENCE_PREFIX+facetId+filterId, null);
	}
	
	
	/**
	 * Walks all entries of the user's file and removes those whose key starts with the filter
	 * prefix, leaving the patient list keys in place; each entry is logged as it is visited.
	 */
	public void clearFacetFilterPreferences(User user){
		for (Map.Entry<String,?> entry : getUserPreferences(user).getAll().entrySet()) {
			logger.debug("map values" + entry.getKey() + ": " + entry.getValue().toString());
			if(entry.getKey().startsWith(FILTER_PREFERENCE_PREFIX))
				getUserPreferences(user).remove(entry.getKey());
		}
	}
	
	public void setBrandingJSON(String stylesheet) {
		getDefaultPreferences().edit().putString(BRANDING_JSON_STRING, stylesheet).commit();
	}
	public String getBrandingJSON() {
		return getDefaultPreferences().getString(BRANDING_JSON_STRING, null);
	}
	
	/**
	 * The tab index getter falls back to 0 when nothing has been stored for the user.
	 */
	public void setLastSelectedPatientListFilterTabIndex(int index, User user) {
		getUserPreferences(user).putInt(LAST_SELECTED_PATIENTLIST_FILTER_TAB_INDEX, index);
	}
	
	public int getLastSelectedPatientListFilterTabIndex(User user) {
		return getUserPreferences(user).getInt(LAST_SELECTED_PATIENTLIST_FILTER_TAB_INDEX, 0);
	}
	
	/**
	 * Passing null deletes any stored logo, so a later loadCustomLogo returns null; otherwise the
	 * bitmap overwrites the file.
	 */
	public void saveCustomLogo(Bitmap bmp) {
		
		File customerLogoFile = new File(ctx.getFilesDir().getPath() + CUSTOMIZATIONS_CUSTOMERLOGO);
		if (bmp == null) {
			logger.debug("Custom App Logo is null. Trying to remove any stored logos.");
			if (customerLogoFile.exists()) {
				boolean deleted = customerLogoFile.delete();
				logger.debug("Custom App Logo removed: "+ deleted);
			}
		}
		else {
			OutputStream out = null;
			try {
				logger.debug("Trying to store customer logo with path: " + customerLogoFile.getPath());
				out = new FileOutputStream(customerLogoFile);
				// PNG is lossless, so the quality value 100 has no effect on the written data.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				logger.debug("Successfully stored customer app icon!");
			} catch (FileNotFoundException e) {
				logger.error("Error writing customer app icon", e);
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
						logger.error("Error writing customer app icon", e);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when the file is missing, cannot be opened, or cannot be decoded as an image.
	 */
	public Bitmap loadCustomLogo() {
		Bitmap bmp = null;
		File customerLogoFile = new File(ctx.getFilesDir().getPath() + CUSTOMIZATIONS_CUSTOMERLOGO);
		logger.debug("Trying to load customer logo with path: " + customerLogoFile.getPath());
		
		if(customerLogoFile.exists()) {
			try {
				InputStream is = new FileInputStream(customerLogoFile);
				logger.debug("Successfully retrieved customer logo fileinput stream! Creating Bitmap");
				bmp = BitmapFactory.decodeStream(is);
			} catch(FileNotFoundException e) {
				logger.error("Failed to create FileInputStream for customer logo!", e);
			}
		} 
		else {
			logger.debug("Customer Logo does not exist!");
		}
		
		return bmp;
	}
	
	public boolean isSupportedDeviceChecked() {
		return getDefaultPreferences().getBoolean(SUPPORTED_DEVICE_CHECKED, false);
	}
	public void setSupportedDeviceChecked(boolean supportedDeviceChecked) {
		getDefaultPreferences().edit().putBoolean(SUPPORTED_DEVICE_CHECKED, supportedDeviceChecked).commit();
	}
	public boolean isChangingServerSettingsManuallyAllowed() {
		return getDefaultPreferences().getBoolean(SERVER_CHANGE_MANUALLY_ALLOWED, true);
	}
	public void setChangingServerSettingsManuallyAllowed(boolean changingServerSettingsManuallyAllowed) {
		getDefaultPreferences().edit().putBoolean(SERVER_CHANGE_MANUALLY_ALLOWED, changingServerSettingsManuallyAllowed).commit();
	}
	public boolean isChangingServerSettingsByUrlImportAllowed() {
		return getDefaultPreferences().getBoolean(SERVER_CHANGE_BY_URL_IMPORT_ALLOWED, false);
	}
	public void setChangingServerSettingsByUrlImportAllowed(boolean changingServerSettingsByUrlImportAllowed) {
		getDefaultPreferences().edit().putBoolean(SERVER_CHANGE_BY_URL_IMPORT_ALLOWED, changingServerSettingsByUrlImportAllowed).commit();
	}
	/**
	 * Both whitelist getters return null when nothing has been stored, not an empty set.
	 */
	public Set<String> getAllowedServerHostPatterns() {
		return getDefaultPreferences().getStringSet(SERVER_HOST_WHITELIST_PATTERNS, null);
	}
	public void setAllowedServerHostPatterns(Set<String> hostRegexWhitelist) {
		getDefaultPreferences().edit().putStringSet(SERVER_HOST_WHITELIST_PATTERNS, hostRegexWhitelist).commit();
	}
	public Set<String> getAllowedServerProtocols() {
		return getDefaultPreferences().getStringSet(SERVER_PROTOCOLS_WHITELIST, null);
	}
	public void setAllowedServerProtocols(Set<String> protocolsWhitelist) {
		getDefaultPreferences().edit().putStringSet(SERVER_PROTOCOLS_WHITELIST, protocolsWhitelist).commit();
	}
	
	/**
	 * Called only from SettingsChangeListener when the server URL, client id or SSO URL key
	 * changes, including the indirect writes caused by a development server entry.
	 */
	public interface BackendPreferencesListener {
		void onBackendUrlChanged(String backendUrl);
		void onBackendClientIdChanged(String clientId);
		void onSSOServerUrlChanged(String ssoServerUrl);
	}

	/**
	 * Receives the level already converted by levelFromString, never the raw stored name.
	 */
	public interface LoggingPreferencesListener {
		void onLoggingLevelChanged(Level level);
	}

	/**
	 * Either argument can be null, meaning the host was cleared or the port is unset or not a
	 * number.
	 */
	public interface HttpProxyPreferencesListener {
		void onHttpProxyPortChanged(Integer port);
		void onHttpProxyHostChanged(String host);
	}

	public interface SampleDataModePreferencesListener {
		void onSampleModeSwitched(boolean enabled);
	}

	public interface PerformanceLoggingPreferencesListener {
		void onPerformanceLoggingChanged(boolean enabled);
	}

	public interface SupportFileUploadPreferencesListener {
		void onSupportFileUploadPreferenceChanged(boolean enabled);
	}

}
