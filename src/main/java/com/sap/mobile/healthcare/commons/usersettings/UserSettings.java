package com.sap.mobile.healthcare.commons.usersettings;

import com.sap.mobile.healthcare.model.services.configuration.Setting;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * This is wrapper class around Settings SDO defined for Health Service. The
 * methods defined will be used to access the settings values.
 * 
 * Group Names and Category names and their scope should be adhered to.
 * 
 */
public class UserSettings implements Serializable {

	private static final long serialVersionUID = 3718064397226777858L;
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(UserSettings.class);

	// Value marking a boolean setting as true
	private static final String TRUE = "X";

	// ~ User settings category names
	// ================================================================================

	private static final String EXTERNAL_IMAGE_VIEWER_LABEL = "/MEMR/EXTERNAL_APP_LABEL/IMAGE_GROUP";

	// PDF
	private static final String PDF_EXTERNAL_DISPLAY_ALLOWED = "/MEMR/PDF_EXTERNAL_DISPLAY_ALLOWED";
	private static final String PDF_EXTERNAL_VIEWER_APP_ID = "/MEMR/PDF_EXTERNAL_READER_APP_ID";

	// Image
	private static final String IMAGE_EXTERNAL_DISPLAY_ALLOWED = "/MEMR/IMAGE_EXTERNAL_DISPLAY_ALLOWED";
	private static final String IMAGE_EXTERNAL_VIEWER_APP_ID = "/MEMR/IMAGE_EXTERNAL_READER_APP_ID";

	// Word
	private static final String WORD_EXTERNAL_DISPLAY_ALLOWED = "/MEMR/WORD_EXTERNAL_DISPLAY_ALLOWED";
	private static final String WORD_EXTERNAL_VIEWER_APP_ID = "/MEMR/WORD_EXTERNAL_READER_APP_ID";

	// Excel
	private static final String EXCEL_EXTERNAL_DISPLAY_ALLOWED = "/MEMR/EXCEL_EXTERNAL_DISPLAY_ALLOWED";
	private static final String EXCEL_EXTERNAL_VIEWER_APP_ID = "/MEMR/EXCEL_EXTERNAL_READER_APP_ID";

	// PowerPoint
	private static final String POWERPOINT_EXTERNAL_DISPLAY_ALLOWED = "/MEMR/POWERPOINT_EXTERNAL_DISPLAY_ALLOWED";
	private static final String POWERPOINT_EXTERNAL_VIEWER_APP_ID = "/MEMR/POWERPOINT_EXTERNAL_READER_APP_ID";

	// Html
	private static final String HTML_EXTERNAL_DISPLAY_ALLOWED = "/MEMR/HTML_EXTERNAL_DISPLAY_ALLOWED";
	private static final String HTML_EXTERNAL_VIEWER_APP_ID = "/MEMR/HTML_EXTERNAL_READER_APP_ID";

	// Text
	private static final String TEXT_EXTERNAL_DISPLAY_ALLOWED = "/MEMR/TEXT_EXTERNAL_DISPLAY_ALLOWED";
	private static final String TEXT_EXTERNAL_VIEWER_APP_ID = "/MEMR/TEXT_EXTERNAL_READER_APP_ID";

	// CSV
	private static final String CSV_EXTERNAL_DISPLAY_ALLOWED = "/MEMR/CSV_EXTERNAL_DISPLAY_ALLOWED";
	private static final String CSV_EXTERNAL_VIEWER_APP_ID = "/MEMR/CSV_EXTERNAL_READER_APP_ID";

	// RTF
	private static final String RTF_EXTERNAL_DISPLAY_ALLOWED = "/MEMR/RTF_EXTERNAL_DISPLAY_ALLOWED";
	private static final String RTF_EXTERNAL_VIEWER_APP_ID = "/MEMR/RTF_EXTERNAL_READER_APP_ID";

	// User Feedback
	private static final String USER_FEEDBACK_DISABLED = "/MEMR/USER_FEEDBACK/DISABLED";
	private static final String USER_FEEDBACK_SHARE_DISABLED = "/MEMR/USER_FEEDBACK/SHARE_DISABLED";
	private static final String USER_FEEDBACK_EMAIL_DISABLED = "/MEMR/USER_FEEDBACK/EMAIL_DISABLED";
	private static final String USER_FEEDBACK_RATE_DISABLED = "/MEMR/USER_FEEDBACK/APPSTORE_DISABLED";

	// ~ User setting names
	// =====================================================================================

	// Image
	private static final String MAXIMUM_IMAGE_WIDTH = "/MEMR/IMAGE_MAX_SIZE/WIDTH";
	private static final String MAXIMUM_IMAGE_HEIGHT = "/MEMR/IMAGE_MAX_SIZE/HEIGHT";

	// Login control
	private static final String IGNORE_AFARIA_CONFIGURATION = "/MEMR/IGNORE_AFARIA_CONFIGURATION";

	// XCM additions
	// Prefetch
	private static final String PATIENT_SELECTION_PREFETCH_THRESHOLD = "PATIENT_SELECTION_PREFETCH_THRESHOLD";
	private static final String IMAGE_PREFETCH_ENABLED = "IMAGE_PREFETCH_ENABLED";
	// Patient Photos
	private static final String PATIENT_PHOTOS_DISABLED = "PATIENT_PHOTOS_DISABLED";
	// User Facet Config
	private static final String USER_FACET_CONFIG_DISABLED = "USER_FACET_CONFIG_DISABLED";
	// Patient Header
	private static final String PATIENT_HEADER_CAN_BE_HIDDEN = "PATIENT_HEADER_CAN_BE_HIDDEN";
	// User Images
	private static final String USER_IMAGES_ENABLED = "USER_IMAGES_ENABLED";
	// Login control
	private static final String LOGIN_TIMEOUT = "LOGIN_TIMEOUT";
	private static final String CUSTOM_APP_TITLE = "CUSTOM_APP_TITLE";
	private static final String CUSTOM_APP_ICON = "CUSTOM_APP_ICON";
	private static final String SAVE_LOGIN_HISTORY = "SAVE_LOGIN_HISTORY";
	
	//~ User setting names related to the EMR server itself (E.g. Server version, URL scheme setup, etc).
	private static final String EMR_SERVER_VERSION = "/MEMR/EMR_SERVER_VERSION";
	
	//~ White-list related settings, related to allowable server host URL patterns, server protocols, etc.
	/** 
	 * Boolean setting for determining whether changing the settings for the EMR server Host URL manually is allowed (true) or not (false).
	 */
	private static final String SERVER_CHANGE_MANUALLY_ALLOWED = "/MEMR/CLIENT_CONF_SERVER_CHANGE/ALLOWED/MANUAL";
	/**
	 * Boolean setting for determining whether importing EMR server Host configuration by using URL scheme imports is allowed
	 * (true) or not (false).
	 */
	private static final String SERVER_CHANGE_BY_URL_IMPORT_ALLOWED = "/MEMR/CLIENT_CONF_SERVER_CHANGE/ALLOWED/URL_SCHEME_IMPORT";
	/**
	 * Separated value list of accepted EMR server host URL patterns, given as regular expressions.
	 */
	private static final String SERVER_HOST_WHITELIST_PATTERNS = "/MEMR/CLIENT_CONF_SERVER_CHANGE/HOST_URL_PATTERN";
	/**
	 * Separated value list of allowable EMR Server protocols.
	 */
	private static final String SERVER_PROTOCOLS_WHITELIST = "/MEMR/CLIENT_CONF_SERVER_CHANGE/PROTOCOLS";

	/**
	 * Holds the settings keyed by their names, as used in the constants above. Serialization of
	 * this class relies on the map and its Setting values being serializable too.
	 */
	private Map<String, Setting> userSettingsMap = null;

	public UserSettings(Map<String, Setting> settings) {
		// The map is stored by reference, not copied, so later changes by the caller show through
		// every getter. A null map makes every getter throw.
		userSettingsMap = settings;
	}
	
	//~ General settings
	//=================================================================================

	public String getExternalImageViewerLabel() {
		// Returns null when absent, while the viewer app ID getters return "" when absent. A
		// present setting may still return a null value.
		return !userSettingsMap.containsKey(EXTERNAL_IMAGE_VIEWER_LABEL) ? null : userSettingsMap.get(
				EXTERNAL_IMAGE_VIEWER_LABEL).getValue();
	}

	// ~ File extension types
	// =====================================================================================

	public boolean externalPDFViewingAllowed() {
		// The containsKey check only repeats what checkUserSettingTrue already does with a false
		// default. The result is true only for a trimmed "X".
		return userSettingsMap.containsKey(PDF_EXTERNAL_DISPLAY_ALLOWED) ? checkUserSettingTrue(
				PDF_EXTERNAL_DISPLAY_ALLOWED, false) : false;
	}

	public String externalPDFViewerAppID() {
		// Returns "" only when the key is absent. If the key maps to a null Setting, this throws
		// NullPointerException, unlike the checkUserSettingTrue path.
		return !userSettingsMap.containsKey(PDF_EXTERNAL_VIEWER_APP_ID) ? "" : userSettingsMap.get(
				PDF_EXTERNAL_VIEWER_APP_ID).getValue();
	}

	public boolean externalImageViewingAllowed() {
		return userSettingsMap.containsKey(IMAGE_EXTERNAL_DISPLAY_ALLOWED) ? checkUserSettingTrue(
				IMAGE_EXTERNAL_DISPLAY_ALLOWED, false) : false;
	}

	public String externalImageViewerAppID() {
		return !userSettingsMap.containsKey(IMAGE_EXTERNAL_VIEWER_APP_ID) ? "" : userSettingsMap.get(
				IMAGE_EXTERNAL_VIEWER_APP_ID).getValue();
	}

	public boolean externalWordViewingAllowed() {
		return userSettingsMap.containsKey(WORD_EXTERNAL_DISPLAY_ALLOWED) ? checkUserSettingTrue(
				WORD_EXTERNAL_DISPLAY_ALLOWED, false) : false;
	}

	public String externalWordViewerAppID() {
		return !userSettingsMap.containsKey(WORD_EXTERNAL_VIEWER_APP_ID) ? "" : userSettingsMap.get(
				WORD_EXTERNAL_VIEWER_APP_ID).getValue();
	}

	public boolean externalExcelViewingAllowed() {
		return userSettingsMap.containsKey(EXCEL_EXTERNAL_DISPLAY_ALLOWED) ? checkUserSettingTrue(
				EXCEL_EXTERNAL_DISPLAY_ALLOWED, false) : false;
	}

	public String externalExcelViewerAppID() {
		return !userSettingsMap.containsKey(EXCEL_EXTERNAL_VIEWER_APP_ID) ? "" : userSettingsMap.get(
				EXCEL_EXTERNAL_VIEWER_APP_ID).getValue();
	}

	public boolean externalPowerpointViewingAllowed() {
		return userSettingsMap.containsKey(POWERPOINT_EXTERNAL_DISPLAY_ALLOWED) ? checkUserSettingTrue(
				POWERPOINT_EXTERNAL_DISPLAY_ALLOWED, false) : false;
	}

	public String externalPowerpointViewerAppID() {
		return !userSettingsMap.containsKey(POWERPOINT_EXTERNAL_VIEWER_APP_ID) ? "" : userSettingsMap.get(
				POWERPOINT_EXTERNAL_VIEWER_APP_ID).getValue();
	}

	public boolean externalHtmlViewingAllowed() {
		return userSettingsMap.containsKey(HTML_EXTERNAL_DISPLAY_ALLOWED) ? checkUserSettingTrue(
				HTML_EXTERNAL_DISPLAY_ALLOWED, false) : false;
	}

	public String externalHtmlViewerAppID() {
		return !userSettingsMap.containsKey(HTML_EXTERNAL_VIEWER_APP_ID) ? "" : userSettingsMap.get(
				HTML_EXTERNAL_VIEWER_APP_ID).getValue();
	}

	public boolean externalTextViewingAllowed() {
		return userSettingsMap.containsKey(TEXT_EXTERNAL_DISPLAY_ALLOWED) ? checkUserSettingTrue(
				TEXT_EXTERNAL_DISPLAY_ALLOWED, false) : false;
	}

	public String externalTextViewerAppID() {
		return !userSettingsMap.containsKey(TEXT_EXTERNAL_VIEWER_APP_ID) ? "" : userSettingsMap.get(
				TEXT_EXTERNAL_VIEWER_APP_ID).getValue();
	}

	public boolean externalCSVViewingAllowed() {
		return userSettingsMap.containsKey(CSV_EXTERNAL_DISPLAY_ALLOWED) ? checkUserSettingTrue(
				CSV_EXTERNAL_DISPLAY_ALLOWED, false) : false;
	}

	public String externalCSVViewerAppID() {
		return !userSettingsMap.containsKey(CSV_EXTERNAL_VIEWER_APP_ID) ? "" : userSettingsMap.get(
				CSV_EXTERNAL_VIEWER_APP_ID).getValue();
	}

	public boolean externalRTFViewingAllowed() {
		return userSettingsMap.containsKey(RTF_EXTERNAL_DISPLAY_ALLOWED) ? checkUserSettingTrue(
				RTF_EXTERNAL_DISPLAY_ALLOWED, false) : false;
	}

	public String externalRTFViewerAppID() {
		return !userSettingsMap.containsKey(RTF_EXTERNAL_VIEWER_APP_ID) ? "" : userSettingsMap.get(
				RTF_EXTERNAL_VIEWER_APP_ID).getValue();
	}

	// ~ User feedback
	// ========================================================================================

	public boolean isUserFeedbackDisabled() {
		return userSettingsMap.containsKey(USER_FEEDBACK_DISABLED) ? checkUserSettingTrue(
				USER_FEEDBACK_DISABLED, false) : false;
	}

	public boolean isUserFeedbackEmailDisabled() {
		return userSettingsMap.containsKey(USER_FEEDBACK_EMAIL_DISABLED) ? checkUserSettingTrue(
				USER_FEEDBACK_EMAIL_DISABLED, false) : false;
	}

	public boolean isUserFeedbackShareDisabled() {
		return userSettingsMap.containsKey(USER_FEEDBACK_SHARE_DISABLED) ? checkUserSettingTrue(
				USER_FEEDBACK_SHARE_DISABLED, false) : false;
	}

	public boolean isUserFeedbackRateDisabled() {
		return userSettingsMap.containsKey(USER_FEEDBACK_RATE_DISABLED) ? checkUserSettingTrue(
				USER_FEEDBACK_RATE_DISABLED, false) : false;
	}

	// XCM additions =================================================================================

	public boolean isImagePrefetchEnabled() {
		return userSettingsMap.containsKey(IMAGE_PREFETCH_ENABLED) ? checkUserSettingTrue(
				IMAGE_PREFETCH_ENABLED, false) : false;
	}

	public int getLoginTimeout() {
		// A missing or unparsable timeout gives 0. What 0 means is left to callers.
		return getIntegerFromSetting(LOGIN_TIMEOUT, 0);
	}

	public String getCustomAppTitle() {
		// Returns "" when absent, but the raw value untrimmed, and possibly null, when present.
		return (!userSettingsMap.containsKey(CUSTOM_APP_TITLE)) ? "" : userSettingsMap.get(CUSTOM_APP_TITLE)
				.getValue();
	}

	public Setting getCustomAppIcon() {
		// Returns the whole Setting rather than its value, so callers read the icon data
		// themselves. It returns null when absent.
		return (!userSettingsMap.containsKey(CUSTOM_APP_ICON)) ? null : userSettingsMap.get(CUSTOM_APP_ICON);
	}

	public int getPatientSelectionPrefetchThreshold() {
		// A missing, null or unparsable threshold gives 0. Padded values are trimmed first.
		return getIntegerFromSetting(PATIENT_SELECTION_PREFETCH_THRESHOLD, 0);
	}

	public boolean isPatientPhotosDisabled() {
		return userSettingsMap.containsKey(PATIENT_PHOTOS_DISABLED) ? checkUserSettingTrue(
				PATIENT_PHOTOS_DISABLED, false) : false;
	}

	public boolean isUserFacetConfigDisabled() {
		return userSettingsMap.containsKey(USER_FACET_CONFIG_DISABLED) ? checkUserSettingTrue(
				USER_FACET_CONFIG_DISABLED, false) : false;
	}

	public boolean isPatientHeaderCanBeHidden() {
		return userSettingsMap.containsKey(PATIENT_HEADER_CAN_BE_HIDDEN) ? checkUserSettingTrue(
				PATIENT_HEADER_CAN_BE_HIDDEN, false) : false;
	}

	public boolean isUserImagesEnabled() {
		return userSettingsMap.containsKey(USER_IMAGES_ENABLED) ? checkUserSettingTrue(USER_IMAGES_ENABLED,
				false) : false;
	}

	public boolean isSaveLoginHistory() {
		return userSettingsMap.containsKey(SAVE_LOGIN_HISTORY) ? checkUserSettingTrue(SAVE_LOGIN_HISTORY,
				false) : false;
	}

	public boolean ignoreAfariaConfiguration() {
		return userSettingsMap.containsKey(IGNORE_AFARIA_CONFIGURATION) ? checkUserSettingTrue(
				IGNORE_AFARIA_CONFIGURATION, false) : false;
	}

	public int getMaximumImageWidth() {
		// -1 marks "no configured limit or unparsable", so callers must not treat the result as a
		// real size without checking.
		return getIntegerFromSetting(MAXIMUM_IMAGE_WIDTH, -1);
	}

	public int getMaximumImageHeight() {
		return getIntegerFromSetting(MAXIMUM_IMAGE_HEIGHT, -1);
	}
	
	//~ Public API to get Health Server Settings (e.g. EMR Server version)
	//=================================================================================
	
	/**
	 * Reads the EMR server version string from corresponding setting.
	 * @return An integer representing the EMR Server version if present, or -1 otherwise.
	 */
	public int getEMRServerVersion() {	
		// Returns -1 when the setting is absent or not a plain integer, so a version string such
		// as "2.1" also gives -1.
		return getIntegerFromSetting(EMR_SERVER_VERSION, -1);
	}
	
	//~ Public APIs to access settings related to corporate white-lists in Health Mobile Security
	//=================================================================================
	
	/**
	 * Checks if manually changing the server configuration settings is allowed by the Health Mobile Security.
	 * 
	 * @return True if manually changing server settings is allowed, false otherwise. If the setting is not present
	 * or its value is null, we default to true.
	 */
	public boolean isChangingServerSettingsManuallyAllowed() {
		// This is the only boolean lookup that defaults to true, so a missing setting or a null
		// value allows manual server changes. Any non-null value other than "X" still returns
		// false.
		return checkUserSettingTrue(SERVER_CHANGE_MANUALLY_ALLOWED, true);
	}
	
	/**
	 * Checks if changing the server configuration settings by using URL scheme imports is allowed by the 
	 * Health Mobile Security.
	 * 
	 * @return True if importing server settings by using URL scheme is allowed, false otherwise. Since this settings is fairly important
	 * for setup, we only return true in case we have such setting explicitly defined and present, and its value is set to "X", i.e.
	 * we default to false.
	 */
	public boolean isChangingServerSettingsByUrlImportAllowed() {
		// Defaults to false: URL scheme import is allowed only when the setting is present and its
		// trimmed value is exactly "X".
		return checkUserSettingTrue(SERVER_CHANGE_BY_URL_IMPORT_ALLOWED, false);
	}
	
	/**
	 * Returns a set of Strings representing the different regular expressions for accepted EMR Server Host URLs.
	 * These are read from the separated values string in XCM, if present.
	 * 
	 * @return The set of Strings representing accepted Host URL patterns by Health Mobile Security. If the string of 
	 * serparated values is empty, an empty set is returned for safety. If well-formed, then corresponding Strings in 
	 * the separated values string will represent regular expressions for matching Host URL patterns.
	 */
	public Set<String> getAllowedServerHostPatterns() {
		logger.debug("Reading separated values string from settings for allowed server host patterns.");
		// Uses a null default so that a missing setting flows through as a null set rather than an
		// empty one.
		String allowedServerHostPatterns = getStringFromSetting(SERVER_HOST_WHITELIST_PATTERNS, null);
		return getSetFromSeparatedValuesString(allowedServerHostPatterns);
	}
	/**
	 * Returns a set of Strings representing protocols allowed in the Settings.
	 * This is read from the separated values string in XCM, if present.
	 * 
	 * @return The set of Strings representing accepted Protocols by Health Mobile Security. If the string of 
	 * serparated values is empty, an empty set is returned for safety.
	 */
	public Set<String> getAllowedServerProtocols() {
		logger.debug("Reading separated values string from settings for allowed server host protocols.");
		String allowedServerHostProtocols = getStringFromSetting(SERVER_PROTOCOLS_WHITELIST, null);
		// The warning is emitted only when FINE logging is enabled, even though it is logged at
		// warn level. It does not change the result, which is still null.
		if (allowedServerHostProtocols == null) {
			if(logger.isLoggable(Level.FINE)) {
				logger.warn("Warning! The string of separated values for setting " + SERVER_PROTOCOLS_WHITELIST + " is null, "
						+ "i.e. setting is not present.");
			}
		}
		return getSetFromSeparatedValuesString(allowedServerHostProtocols);
	}
	
	/**
	 * Retrieves string value from the setting or return a default.
	 * 
	 * @param key Key for setting in XCM.
	 * @param defaultValue Default string value for setting in case the setting is not present.
	 * @return String representing the value of the setting, or the default value specified as argument.
	 */
	private String getStringFromSetting(String key, String defaultValue) {
		
		String value;

		// A key that is absent and a key mapped to null are treated the same here. A present
		// setting with a null value returns null, not the default.
		Setting stringSetting = userSettingsMap.get(key);

		if (stringSetting != null) {
			value = stringSetting.getValue();
		} else {
			value = defaultValue;
		}

		return value;
	}
	
	// ~ Utility Methods
	// ================================================================================
	private boolean checkUserSettingTrue(String key, boolean defaultValue) {
		// Reads a flag whose true value is the TRUE marker. The result is the default when the
		// setting or its value is null.
		boolean value = defaultValue;

		// A missing key and a key mapped to null both keep the default. Only a null value inside a
		// present setting is logged.
		Setting booleanSetting = userSettingsMap.get(key);
		if (booleanSetting != null) {
			String valueString = booleanSetting.getValue();
			if (valueString != null) {
				// Only the exact, case-sensitive marker counts as true after trimming, so " X " is
				// true and "x", "true" or "1" are false. A non-null value always overrides the
				// default, even when the default is true.
				value = (valueString.trim().equals(TRUE));
			} else {
				logger.debug("Value for key: " + key + " is null! Returning " + defaultValue);
			}
		}

		return value;
	}

	/**
	 * Parses a trimmed integer setting and falls back to the default when the setting is missing,
	 * null or not a valid int. For example, " 1024 " gives 1024 and "12px" gives the default. A
	 * bad value is logged as an error, not thrown.
	 */
	private int getIntegerFromSetting(String userSettingKey, int defaultValue) {
		int setting = defaultValue;

		Setting intSettingSDO = userSettingsMap.get(userSettingKey);
		if (intSettingSDO != null) {
			String value = intSettingSDO.getValue();
			if (value != null) {
				value = value.trim();
				try {
					setting = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					logger.error("Setting for key " + userSettingKey + " caused a number format exception. Check server configs.", e);
				}
			}
		}
		return setting;
	}
	
	/**
	 * Converts a string of values separated by the ; character into a set of String values. If it is null, then we return null as well.
	 * If it is an empty string, we return an empty set along the warning. Otherwise, splits into actual values.
	 * 
	 * @param separatedValuesString String of separated values, e.g. paths, etc., separated by ;
	 * @return A set of String values, or a null or empty set object as explained in the description.
	 */
	private Set<String> getSetFromSeparatedValuesString(String separatedValuesString) {
		// The three branches give different answers on purpose: null (setting absent) returns
		// null, empty string returns an empty set, anything else is split on ';'. Callers can tell
		// "not configured" from "configured to allow nothing" only by this null versus empty
		// distinction.
		Set<String> allowedValues;
		if (separatedValuesString == null) {
			logger.debug("The string containing separated values is null. Returning null as result, since this means the setting is actually"
					+ " not present.");
			allowedValues = null;
		} else if (separatedValuesString.isEmpty()) {
			logger.warn("Warning! The string containing separated values is empty. Returning an empty list of String values.");
			allowedValues = new HashSet<String>();
		} else {
			allowedValues = new HashSet<String>();
			// StringTokenizer skips empty tokens and keeps surrounding spaces, so "a;;b" yields
			// {a, b} and "a; b" yields {"a", " b"}. Duplicates collapse because the result is a
			// set. A value made only of ';' characters yields an empty set, not null.
			StringTokenizer tokenizer = new StringTokenizer(separatedValuesString, ";");
			while(tokenizer.hasMoreTokens()) {
				allowedValues.add(tokenizer.nextToken());
			}
		}
		return allowedValues;
	}
	
	/**
	 * Dumps in debug mode the user settings map.
	 */
	public void dump() {
		
		// The guard avoids building one debug string per entry when FINE logging is off. A null
		// Setting value in the map would throw here.
		if(logger.isLoggable(Level.FINE)) {
			for(Map.Entry<String, Setting> entry : userSettingsMap.entrySet()) {
				logger.debug("Setting: " + entry.getKey() + " Value: " + entry.getValue().getValue());
			}
		}
		
	}
}
