package com.sap.mobile.healthcare.suite.settingsimport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Activity which imports settings. This class can import settings from two different
 * sources:
 * <ol>
 * <li>Afaria: Values are read from the Android intent. The values are sent in a Map, which is
 * serialized as Java object into the intent.</li>
 * <li>Settings import URI: If this URI is opened on the device, this activity is launched, and the
 * URI is transferred to this activity via the intent. The settings values are contained in the URI.
 * </ol>
 * The intent is checked for which of the data sources above (if either) is available. Then the
 * values are shown in a confirmation dialog.
 */
public class SettingsImportActivity extends Activity {

    private ImageView customLogo;
    private TextView titleText;
    private Preferences preferences;

    private String backendUrl;
    private String clientId;
    private String ssoUrl;
    private String infoPageUrl;

    private static final String EMPTY_STRING = "";
    private static final String DOT = ".";

    private static final SAPLogger logger = SAPLogger.getCategoryLogger(SettingsImportActivity.class);

    /**
     * This is the key of the intent extra containing Afaria settings. The value is a Map
     * (implementing Serializable) containing the Afaria settings, which is put into the intent.
     */
    public static final String AFARIA_CONFIGS_KEY_MAP = "com.sap.mobile.healthcare.suite.settingsimport.AfariaConfigsKeyMap";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = ((SuiteFramework) getApplication()).getPreferences();
        setContentView(R.layout.login_mainscreen);
        titleText = (TextView) findViewById(R.id.titleText);

        customLogo = (ImageView) findViewById(R.id.customer_logo);
        setupLoginBackground();

        // Only the app itself starts this activity by its own name; a link or another app comes in
        // through the exported alias, and then the map extra is neither read nor trusted.
        boolean startedByApp = getComponentName().getClassName().equals(SettingsImportActivity.class.getName());
        @SuppressWarnings("unchecked")
        Map<String, Object> afariaConfigurations = !startedByApp ? null : (Map<String, Object>) getIntent()
                .getSerializableExtra(AFARIA_CONFIGS_KEY_MAP);
        Uri uriData = getIntent().getData();
        if (afariaConfigurations != null) {
            showAfariaSettingsImportDialog(afariaConfigurations);
        } else if (uriData != null) {
            showURLSettingsImportDialog();

        } else {
            logger.error("No valid data available to import!");
        }
    }

    /**
     * Sets the title of the screen, and checks if there is a custom logo available (via our
     * preferences object). If there is, and the app is not in demo mode, it is shown on the screen.
     */
    private void setupLoginBackground() {
        boolean demoMode = preferences.isDemoMode();
        String customTitle = preferences.getCustomAppTitle();
        Bitmap customLogoBitmap = preferences.loadCustomLogo();

        if (demoMode || (customTitle == null) || customTitle.trim().length() == 0) {
            // show the application title
            SuiteFramework mainApplication = (SuiteFramework) getApplication();
            String applicationDisplayTitle = mainApplication.getApplicationDisplayTitle();
            if ((applicationDisplayTitle == null) || applicationDisplayTitle.length() <= 0) {
                titleText.setText(EMPTY_STRING);
            } else {
                titleText.setText(applicationDisplayTitle);
            }

        } else {
            // display custom product name on top of login screen
            titleText.setText(customTitle);
        }

        if (demoMode || (customLogoBitmap == null)) {
            // do not show the customer logo
            customLogo.setVisibility(View.GONE);

        } else {
            // display customer logo
            customLogo.setVisibility(View.VISIBLE);
            customLogo.setImageBitmap(customLogoBitmap);
        }
    }

    /**
     * Shows a confirmation dialog which displays the values which would be imported via Afaria.
     */
    private void showAfariaSettingsImportDialog(Map<String, Object> afariaConfigurations) {
        backendUrl = (String) afariaConfigurations.get(SettingsImportUtility.BACKEND_URL);
        clientId = (String) afariaConfigurations.get(SettingsImportUtility.CLIENT_ID);
        ssoUrl = (String) afariaConfigurations.get(SettingsImportUtility.SSO_URL);
        infoPageUrl = (String) afariaConfigurations.get(SettingsImportUtility.INFO_PAGE_URL);

        AfariaSettingsImportDialogFragment df = AfariaSettingsImportDialogFragment.newInstance(backendUrl,
                clientId, ssoUrl, infoPageUrl);
        df.show(getFragmentManager(), "afaria_settings_import_dialog");
    }

    /**
     * Extracts the settings parameters from the settings import URI of the intent, checks whether
     * the import is allowed, and shows a confirmation dialog for importing them. On error, an error
     * dialog is shown instead.
     */
    private void showURLSettingsImportDialog() {
        Uri uri = getIntent().getData();
        SettingsImportUtility settingsImportUtility;

        try {
            settingsImportUtility = new SettingsImportUtility(uri);
        } catch (MalformedSettingsUriException e) {
            logger.error("Error! The settings import URL was malformed.", e);
            showSettingsImportError(R.string.settingsimport_error_malformed_settings_url);
            return;
        }
        backendUrl = settingsImportUtility.getUrlParameterValue(SettingsImportUtility.BACKEND_URL);
        clientId = settingsImportUtility.getUrlParameterValue(SettingsImportUtility.CLIENT_ID);
        ssoUrl = settingsImportUtility.getUrlParameterValue(SettingsImportUtility.SSO_URL);
        infoPageUrl = settingsImportUtility.getUrlParameterValue(SettingsImportUtility.INFO_PAGE_URL);

        // parse the backend URL
        URL url;
        try {
            url = new URL(backendUrl);
        } catch (MalformedURLException e) {
            logger.error("Error! The backend URL for settings import was malformed.", e);
            showSettingsImportError(R.string.settingsimport_error_malformed_backend_url);
            return;
        }

        // check whether this import is allowed by the settings and whitelists on the client
        boolean settingsImportAllowed = isSettingsImportAllowed(url);
        if (!settingsImportAllowed) {
            logger.error("Error! The settings import cannot be performed. Server forbids it.");
            showSettingsImportError(R.string.settingsimport_error_settings_import_forbidden);
            return;
        }

        URLSettingsImportDialogFragment df = URLSettingsImportDialogFragment.newInstance(backendUrl, clientId, ssoUrl,
                infoPageUrl);
        df.show(getFragmentManager(), "url_settings_import_dialog");
    }

    /**
     * Helper method to display an error message dialog. Confirming the dialog finishes this
     * activity.
     * 
     * @param localizedErrorMessage
     *            the error message to display
     */
    private void showSettingsImportError(int localizedErrorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setNeutralButton(R.string.settingsimport_message_dialog_confirmation_button_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Abort settings import
                        finish();
                    }
                }).setTitle(R.string.settingsimport_error_dialog_title).setMessage(localizedErrorMessage).show();
    }

    /**
     * Checks, if settings import is allowed. If no backend URL is set on client, or if no whitelist
     * is implemented, this method allows settings import. If a backend URL is already set on the
     * client (i.e. the device is activated already), and a whitelist is present, only the URLs and
     * protocols on the whitelist are allowed, and all others are disallowed.
     * 
     * @param backendUrl - A URL read from the Settings URI.
     * @return True, if settings import is allowed. False if it is not.
     */
    private boolean isSettingsImportAllowed(URL backendUrl) {
        boolean backendUrlNotYetSet = preferences.getBackendUrl() == null;
        if (backendUrlNotYetSet) {
            // If no backend URL is set on client, the settings import via URI is allowed.
            logger.debug("No backend URL is set on client. Allowing Settings import via URL.");
            return true;
        }

        // Check, if URL import of settings is allowed
        boolean isURLImportAllowed = preferences.isChangingServerSettingsByUrlImportAllowed();
        if (!isURLImportAllowed) {
            logger.debug("Server settings indicate that no Settings import is allowed. Rejecting Settings import.");
            return false;
        }

        // Is the protocol whitelisted?
        boolean protocolIsWhitelisted = isProtocolWhitelisted(backendUrl);
        if (!protocolIsWhitelisted) {
            logger.debug("Backend URL protocol is not whitelisted. Rejecting Settings import.");
            return false;
        }

        // Is the host whitelisted?
        boolean hostIsWhitelisted = isHostWhitelisted(backendUrl);
        if (!hostIsWhitelisted) {
            logger.debug("Backend host is not whitelisted. Rejecting Settings import.");
            return false;
        }

        // Allow url import if protocol and host/domain are whitelisted
        logger.debug("URL import of settings is allowed. Protocol and host are whitelisted. Allowing Settings import.");
        return true;
    }

    /**
     * This method tests, if the protocol of the given backend URL is whitelisted. If no protocol
     * white list is set, this method returns true.
     * 
     * @param backendUrl - A URL to test for protocol whitelisting. Probably read from the Settings
     *        URI.
     * @return True, if the protocol of the URL is whitelisted, false, if it is not
     */
    private boolean isProtocolWhitelisted(URL backendUrl) {
        // Is the protocol whitelisted?
        logger.debug("Checking protocol of backend URL from settings import URI against whitelist.");
        String backendProtocol = backendUrl.getProtocol();
        logger.debug("Protocol of backend URL from settings import URI is: " + backendProtocol);
        Set<String> whitelistedProtocols = preferences.getAllowedServerProtocols();
        boolean noProtocolWhitelistGiven = whitelistedProtocols == null;
        if (noProtocolWhitelistGiven) {
            // If no whitelist is set on client, allow the protocol.
            logger.debug("No protocol whitelist is set on client. Allowing protocol.");
            return true;
        }
        boolean protocolIsWhitelisted = containsIgnoreCase(whitelistedProtocols, backendProtocol);
        if (protocolIsWhitelisted) {
            // Allow the protocol
            logger.debug("Protocol found in whitelist. Allowing protocol.");
            return true;
        }
        // Whitelist set, but protocol not found. Reject protocol.
        logger.debug("Protocol not found in whitelist. Rejecting protocol.");
        return false;
    }

    /**
     * This method tests, if the host of the given backend URL is whitelisted. If no host white list
     * is set, this method returns true.<br> 
     * If a whitelist is present, both whitelisted hosts, and hosts which belong to a 
     * whitelisted domain are allowed.
     * 
     * @param backendUrl - A URL to test for host whitelisting. Probably read from the Settings URI.
     * @return True, if the host of the URL is whitelisted, false, if it is not
     */
    private boolean isHostWhitelisted(URL backendUrl) {
        // Is the host whitelisted?
        logger.debug("Checking host of backend URL from settings import URI against whitelist.");
        String backendHost = backendUrl.getHost();

        if ((backendHost == null) || backendHost.isEmpty()) {
            // No need to check, if the host of the backend URL e.g. has been left empty, as in
            // “https://” or “com-sap-mobile-emr-v2://settings/backendurl=https://”. If the host is
            // empty in the Settings URI, reject the URL.
            logger.debug("Host of backend URL from settings import URI is null or empty. Rejecting host.");
            return false;
        }
        logger.debug("Host of backend URL from settings import URI is: " + backendHost);
        Set<String> whitelistedHostPatterns = preferences.getAllowedServerHostPatterns();
        boolean noHostWhitelistGiven = whitelistedHostPatterns == null;
        if (noHostWhitelistGiven) {
            // If no host whitelist is set on client, allow the host.
            logger.debug("No host whitelist is set on client. Allowing host.");
            return true;
        }
        boolean hostIsWhitelisted = containsIgnoreCase(whitelistedHostPatterns, backendHost);
        if (hostIsWhitelisted) {
            // Allow the host
            logger.debug("Host found in whitelist. Allowing host.");
            return true;
        }
        // Whitelisted host not found. Check if host is part of whitelisted domain.
        boolean hostIsInWhitelistedDomain = isHostInWhitelistedDomain(backendHost, whitelistedHostPatterns);
        if (hostIsInWhitelistedDomain) {
            // Allow host which is part of a whitelisted domain
            logger.debug("Host is part of whitelisted domain. Allowing host.");
            return true;
        }

        // Whitelist set, but host and host domain not found. Reject host.
        logger.debug("Neither host nor domain found in whitelist. Rejecting host.");
        return false;
    }

    /**
     * Checks if the host belongs to a whitelisted domain. A whitelisted domain is a String which
     * starts with a dot, and which matches the end substring starting at the dot from the host
     * String. This method is case insensitive.
     * 
     * @param backendHost - The host String to test. Must not be null or empty. Not checked here.
     * @param whitelistedHostPatterns - Set of whitelisted host patterns. Must not be null. Not
     *        checked here. If this set is empty, the method will immediately return false.
     * @return True, if at least one domain in the whitelist matches, false, if not.
     */
    private boolean isHostInWhitelistedDomain(String backendHost, Set<String> whitelistedHostPatterns) {
        String lowerCaseHost = backendHost.toLowerCase(Locale.US);
        boolean goodMatchToDom;
        for (String whitelistEntry : whitelistedHostPatterns) {
            if (whitelistEntry == null || whitelistEntry.isEmpty()) {
                logger.warn("Warning! Whitelist pattern found in host whitelist, which is null or empty. Ignoring pattern.");
                continue;
            }
            String lowerCaseWlDomain = whitelistEntry.toLowerCase(Locale.US);
            goodMatchToDom = lowerCaseWlDomain.startsWith(DOT)
                    && lowerCaseHost.endsWith(lowerCaseWlDomain);
            if (goodMatchToDom) {
                logger.debug("Host is part of whitelisted domain: " + lowerCaseWlDomain);
                return true;
            }
        }
        logger.debug("Host is NOT part of whitelisted domains or no domains whitelisted.");
        return false;
    }

    /**
     * Case insensitive boolean contains. Finds out, if a string equals any of the Strings in a Set,
     * ignoring case.
     * 
     * @param set A set to search.
     * @param valueToFind The string to find in the Set.
     * @return True, if the value in valueToFind equals at least one entry of set, false if not.
     */
    private boolean containsIgnoreCase(Set<String> set, String valueToFind) {
        for (String s : set) {
            if (valueToFind.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Integer.valueOf(Build.VERSION.SDK_INT) < 7) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * If the back button is pressed by user, perform no action.
     */
    @Override
    public void onBackPressed() {
        // ignore the back button
    }

}
