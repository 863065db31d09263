package com.sap.mobile.healthcare.suite.login;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.commons.usersettings.UserSettings;
import com.sap.mobile.healthcare.commons.utils.BitmapUtils;
import com.sap.mobile.healthcare.foundation.exceptions.BackendErrorException;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.LoginException;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.configuration.ConfigurationService;
import com.sap.mobile.healthcare.model.services.configuration.Setting;
import com.sap.mobile.healthcare.suite.PatientOverviewActivity;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.suite.demo.DemoManager;
import com.sap.mobile.healthcare.suite.preferences.PreferencesActivity;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * The launcher of the app: shows the licence agreement until it is accepted, the user history
 * (a card stack on large screens, a list on phones), the password of the chosen user or a user and
 * password form for another profile, and logs in.
 * <p>
 * The login runs in the background: {@link SuiteFramework#login(String, String)}, then
 * {@link SuiteFramework#loadAndApplyServerSettings()}. On success the user is saved to the history
 * and {@link PatientOverviewActivity} is started on top of this screen, which stays below it, so a
 * logout (started with CLEAR_TOP) comes back to a fresh login screen. On failure the login fragment
 * shows its buttons again and the error is shown through the {@link ErrorNotificationCenter}.
 */
public class LoginActivity extends Activity implements OnSelectedUserListener, OnOtherProfileListener,
        OnClearUserHistoryListener
{
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(LoginActivity.class);

    private static final String TAG_EULA = "eula";
    private static final String TAG_HISTORY = "user_history";
    private static final String TAG_LOGIN = "login";

    /**
     * In milliseconds, as given to the error notification.
     */
    private static final int ERROR_DISPLAY_DURATION = 5000;

    private SuiteFramework application;
    private Preferences preferences;
    private UserHistory userHistory;

    private Button infoPageButton;
    private Button settingsButton;
    private View loginProgress;

    /**
     * The fragment whose login is running or ran last; it is told when the login fails.
     */
    private Fragment loginFragment;
    private LoginTask loginTask;
    private boolean demoMode;
    /**
     * Set by onRestart so that onResume rebuilds the first screen.
     */
    private boolean restarted;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        application = (SuiteFramework) getApplication();
        preferences = application.getPreferences();
        userHistory = application.getUserHistory();

        // Stores the defaults of the settings screens for keys not set yet, now while nobody is
        // logged in; otherwise a settings screen stores them when first shown, and the change
        // listeners would log the user out.
        PreferenceManager.setDefaultValues(this, R.xml.client_preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.server_preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.developer_preferences, true);

        setContentView(R.layout.login_mainscreen);
        loginProgress = findViewById(R.id.login_progress);
        setupLoginBackground();
        setupButtons();

        // The licence agreement must be accepted first; accepting it recreates this activity.
        if (!preferences.isEulaAccepted() && getFragmentManager().findFragmentByTag(TAG_EULA) == null)
        {
            LoginEulaFragment.newInstance().show(getFragmentManager(), TAG_EULA);
        }

        // Demo mode works on packaged data copied to the app's files; the productive mode removes
        // it again.
        demoMode = preferences.isDemoMode();
        if (demoMode)
        {
            DemoManager.switchToDemoMode(getApplicationContext(), Locale.getDefault());
        }
        else
        {
            DemoManager.switchToProductiveMode(getApplicationContext());
        }
        // Entries older than two weeks are dropped, except for the packaged demo users.
        userHistory.load(!demoMode);

        checkSupportedDevice();

        // A recreated screen starts again at the user history; fragments restored by the platform
        // are dropped, as they lost their user and listeners.
        FragmentManager fragmentManager = getFragmentManager();
        if (savedInstanceState != null)
        {
            // A null name with INCLUSIVE pops every back stack entry, so all login forms go.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        showUserHistory();
    }

    /**
     * Coming back from the settings with the demo mode switched loads the other data.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // A running login reports to this instance, which recreating would discard, so the switch
        // waits.
        if (preferences.isDemoMode() != demoMode && loginTask == null)
        {
            recreate();
        }
        else
        {
            restarted = true;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateButtons();
        // The history may have been reset in the settings; the first screen is built again from
        // it, unless a login form is open.
        if (restarted)
        {
            restarted = false;
            // An empty back stack means no login form lies over the history.
            if (loginTask == null && getFragmentManager().getBackStackEntryCount() == 0)
            {
                showUserHistory();
            }
        }
    }

    /**
     * Same title and logo as the settings import screen: the custom title and logo from the server
     * settings, except in demo mode.
     */
    private void setupLoginBackground()
    {
        TextView titleText = (TextView) findViewById(R.id.titleText);
        ImageView customLogo = (ImageView) findViewById(R.id.customer_logo);
        boolean demo = preferences.isDemoMode();

        String customTitle = preferences.getCustomAppTitle();
        // A title of only spaces counts as no title.
        if (demo || customTitle == null || customTitle.trim().length() == 0)
        {
            String applicationDisplayTitle = application.getApplicationDisplayTitle();
            titleText.setText(applicationDisplayTitle != null ? applicationDisplayTitle : "");
        }
        else
        {
            titleText.setText(customTitle);
        }

        Bitmap customLogoBitmap = demo ? null : preferences.loadCustomLogo();
        if (customLogoBitmap == null)
        {
            customLogo.setVisibility(View.GONE);
        }
        else
        {
            customLogo.setVisibility(View.VISIBLE);
            customLogo.setImageBitmap(customLogoBitmap);
        }

        BrandingManager brandingManager = application.getBrandingManager();
        findViewById(R.id.login_stripe).setBackgroundColor(brandingManager.getLoginStripeColor());
    }

    private void setupButtons()
    {
        infoPageButton = (Button) findViewById(R.id.login_info_button);
        infoPageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(LoginActivity.this, InfoPageActivity.class));
            }
        });

        settingsButton = (Button) findViewById(R.id.login_settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(LoginActivity.this, PreferencesActivity.class));
            }
        });
    }

    /**
     * The info page needs its URL; the settings may be closed to manual changes by the server.
     */
    private void updateButtons()
    {
        String infoPageUrl = preferences.getPreferencesInfoPageUrl();
        boolean infoPageSet = infoPageUrl != null && !infoPageUrl.trim().isEmpty();
        infoPageButton.setVisibility(infoPageSet ? View.VISIBLE : View.GONE);
        settingsButton.setVisibility(preferences.isChangingServerSettingsManuallyAllowed() ? View.VISIBLE : View.GONE);
    }

    /**
     * Warns once per installation when this device model is not in the supported list.
     */
    private void checkSupportedDevice()
    {
        if (!preferences.isSupportedDeviceChecked())
        {
            // The flag is set whether or not the model is supported, so the list is checked only
            // once.
            if (!application.getSupportedDevices().contains(Build.MODEL))
            {
                logger.warn("Device model " + Build.MODEL + " is not in the list of supported devices.");
                Toast.makeText(this, R.string.login_device_not_supported, Toast.LENGTH_LONG).show();
            }
            preferences.setSupportedDeviceChecked(true);
        }
    }

    private boolean isLargeScreen()
    {
        // LARGE and XLARGE both count as large.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Shows the stored users, or the user and password form when there are none.
     */
    private void showUserHistory()
    {
        if (userHistory.isEmpty())
        {
            OtherProfileLoginFragment otherProfileFragment = new OtherProfileLoginFragment();
            // Nothing to go back to.
            otherProfileFragment.setCancelShown(false);
            loginFragment = otherProfileFragment;
            // Not added to the back stack: this form is the first screen, and back leaves the
            // activity.
            getFragmentManager().beginTransaction()
                    .replace(R.id.login_fragment_container, otherProfileFragment, TAG_LOGIN)
                    .commit();
            return;
        }

        Fragment historyFragment;
        if (isLargeScreen())
        {
            LoginFlipperFragment flipperFragment = new LoginFlipperFragment();
            flipperFragment.setDemoMode(demoMode);
            flipperFragment.setListener(this);
            flipperFragment.setOtherProfileListener(this);
            historyFragment = flipperFragment;
        }
        else
        {
            LoginHistoryFragment listFragment = new LoginHistoryFragment();
            listFragment.setDemoMode(demoMode);
            listFragment.setListener(this);
            listFragment.setOtherProfileListener(this);
            historyFragment = listFragment;
        }
        // The history is the base screen and is never put on the back stack.
        getFragmentManager().beginTransaction()
                .replace(R.id.login_fragment_container, historyFragment, TAG_HISTORY)
                .commit();
    }

    private void showLoginFragment(Fragment fragment)
    {
        loginFragment = fragment;
        // Added to the back stack so that back and cancelLogin return to the history.
        getFragmentManager().beginTransaction()
                .replace(R.id.login_fragment_container, fragment, TAG_LOGIN)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onUserSelected(UserHistoryEntry selectedUser)
    {
        // While a login runs, no other form opens, so loginFragment keeps pointing at the form
        // that started it.
        if (selectedUser == null || loginTask != null)
        {
            return;
        }
        SelectedUserLoginFragment selectedUserFragment = new SelectedUserLoginFragment();
        // Must be set before the fragment's view is created.
        selectedUserFragment.setUser(selectedUser);
        showLoginFragment(selectedUserFragment);
    }

    @Override
    public void onOtherProfileSelection()
    {
        if (loginTask != null)
        {
            return;
        }
        showLoginFragment(new OtherProfileLoginFragment());
    }

    @Override
    public void onClearUserHistorySelection()
    {
        // Reloaded without dropping old entries, then the forms are popped and the first screen is
        // built again.
        userHistory.delete();
        userHistory.load(false);
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showUserHistory();
    }

    /**
     * Called by the login fragments; logs in in the background.
     * 
     * @param userId the user name, which is also the id of the history entry
     * @param password the password
     */
    public void login(String userId, String password)
    {
        // Only one login runs at a time; a second request is logged and dropped.
        if (loginTask != null)
        {
            logger.debug("A login is already running. Ignoring this one.");
            return;
        }
        loginProgress.setVisibility(View.VISIBLE);
        loginTask = new LoginTask(userId, password);
        // Not on the pooled tasks' pool: after a logout it stays shut down until the login re-creates it.
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called by the login fragments; goes back to the user history.
     */
    public void cancelLogin()
    {
        // Pops the form that showLoginFragment added. The form shown for an empty history is not
        // on the back stack, and its cancel button is hidden.
        getFragmentManager().popBackStack();
    }

    private void onLoginSucceeded(String userId, User user)
    {
        loginProgress.setVisibility(View.GONE);

        if (preferences.isSaveLoginHistory())
        {
            // A user without a name is listed by user name.
            String displayName = user.getName() != null ? user.getName() : userId;
            // The user name is the entry id, so logging in again updates the same user's entry.
            userHistory.add(new UserHistoryEntry(userId, displayName, new DateTime()));
            userHistory.save();
        }

        // This activity is not finished; it stays below, as the class comment describes.
        startActivity(new Intent(this, PatientOverviewActivity.class));
    }

    private void onLoginFailed(String message)
    {
        loginProgress.setVisibility(View.GONE);

        // Only these two form types can show their buttons again.
        if (loginFragment instanceof SelectedUserLoginFragment)
        {
            ((SelectedUserLoginFragment) loginFragment).onLoginFailed();
        }
        else if (loginFragment instanceof OtherProfileLoginFragment)
        {
            ((OtherProfileLoginFragment) loginFragment).onLoginFailed();
        }
        ErrorNotificationCenter.INSTANCE.showError(message, ERROR_DISPLAY_DURATION);
    }

    /**
     * Logs in, loads the server settings, checks the server version and stores the custom logo
     * and the Afaria flag from the user settings. The result is null on success, else the error.
     */
    private class LoginTask extends PooledAsyncTask<Void, Void, Exception>
    {
        private final String userId;
        private final String password;
        /**
         * Set once the login went through; onPostExecute uses it to know whether a session must be
         * ended.
         */
        private User user;

        public LoginTask(String userId, String password)
        {
            this.userId = userId;
            this.password = password;
        }

        @Override
        protected Exception doInBackground(Void... params)
        {
            try
            {
                user = application.login(userId, password);
            }
            catch (LoginException e)
            {
                logger.error("Error! Login failed.", e);
                // Errors are returned, not thrown, so onPostExecute handles them on the UI thread.
                return e;
            }
            catch (RuntimeException e)
            {
                logger.error("Error! Login failed.", e);
                return e;
            }

            try
            {
                // The settings must be loaded first: the version check and the logo both read the
                // user settings.
                application.loadAndApplyServerSettings();
                UserSettings userSettings = application.getUserSettings();
                checkServerVersion(userSettings);
                storeCustomLogo(userSettings);
                if (userSettings.ignoreAfariaConfiguration())
                {
                    preferences.setIgnoreAfariaConfiguration();
                }
                return null;
            }
            catch (LoginException e)
            {
                logger.error("Error! The server is not supported.", e);
                return e;
            }
            catch (ServiceUnavailableException e)
            {
                logger.error("Error! The server settings could not be loaded.", e);
                return e;
            }
            catch (ServiceException e)
            {
                logger.error("Error! The server settings could not be loaded.", e);
                return e;
            }
            catch (RuntimeException e)
            {
                logger.error("Error! The server settings could not be loaded.", e);
                return e;
            }
        }

        /**
         * A server that reports a version below the required one is refused; one that reports
         * none is accepted.
         */
        private void checkServerVersion(UserSettings userSettings) throws LoginException
        {
            int serverVersion = userSettings.getEMRServerVersion();
            // A negative version means none was reported; -1 is accepted with a warning.
            if (serverVersion < 0)
            {
                logger.warn("Warning! The server does not report its version.");
            }
            else if (serverVersion < application.getRequiredMinimumServerVersion())
            {
                throw new LoginException(getString(R.string.error_server_version_not_supported));
            }
        }

        /**
         * Stores the logo the server settings name, or removes the stored one when none is set;
         * a logo that cannot be loaded does not stop the login.
         */
        private void storeCustomLogo(UserSettings userSettings)
        {
            Setting customAppIcon = userSettings.getCustomAppIcon();
            Bitmap logo = null;
            if (customAppIcon != null)
            {
                try
                {
                    ConfigurationService configurationService = application.getModel().getService(ConfigurationService.class);
                    Binary binary = configurationService.getBinaryData(customAppIcon);
                    if (binary != null)
                    {
                        logo = BitmapUtils.binaryToBitmap(binary, getApplicationContext());
                    }
                }
                catch (ServiceUnavailableException e)
                {
                    logger.error("Error! The custom logo could not be loaded.", e);
                }
                catch (ServiceException e)
                {
                    logger.error("Error! The custom logo could not be loaded.", e);
                }
            }
            // A null logo, when none is named or loading failed, removes the stored one.
            preferences.saveCustomLogo(logo);
        }

        @Override
        protected void onPostExecute(Exception error)
        {
            // Cleared first so that a new login may start from the callbacks below.
            loginTask = null;
            if (error == null)
            {
                onLoginSucceeded(userId, user);
            }
            else
            {
                // A login that got through but failed later (settings, server version) is ended, so
                // no half set up session stays behind; the logout comes back to a fresh login
                // screen.
                if (user != null && application.getModel() != null)
                {
                    application.logout();
                }
                String message = error.getMessage();
                // The server's own refusal (the OData error that came with the failure) tells the user
                // more than the wrapping exception's text.
                for (Throwable cause = error; cause != null; cause = cause.getCause())
                {
                    if (cause instanceof BackendErrorException
                            && ((BackendErrorException) cause).getBackendError() != null
                            && ((BackendErrorException) cause).getBackendError().getErrorMessage() != null)
                    {
                        message = ((BackendErrorException) cause).getBackendError().getErrorMessage();
                        break;
                    }
                }
                // With no message anywhere, the exception's toString is shown.
                onLoginFailed(message != null ? message : error.toString());
            }
        }
    }
}
