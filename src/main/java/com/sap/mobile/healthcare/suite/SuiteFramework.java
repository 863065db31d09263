package com.sap.mobile.healthcare.suite;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.sap.mobile.healthcare.commons.ApplicationController;
import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.branding.JSONBasedBranding;
import com.sap.mobile.healthcare.commons.branding.SAPDefaultBranding;
import com.sap.mobile.healthcare.commons.cookie.SharedCookieStore;
import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.commons.usersettings.UserSettings;
import com.sap.mobile.healthcare.facets.framework.FacetDependenciesProvider;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor;
import com.sap.mobile.healthcare.facets.framework.FacetFactory;
import com.sap.mobile.healthcare.foundation.FoundationProperties;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.ModelProperties;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.LoginException;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.configuration.ConfigurationService;
import com.sap.mobile.healthcare.model.services.configuration.Setting;
import com.sap.mobile.healthcare.suite.afaria.AfariaHandler;
import com.sap.mobile.healthcare.suite.commons.refresh.RefreshListener;
import com.sap.mobile.healthcare.suite.login.LoginActivity;
import com.sap.mobile.healthcare.suite.login.UserHistory;
import com.sap.mobile.healthcare.suite.settingsimport.AfariaSettingsImportListener;
import com.sap.mobile.healthcare.suite.settingsimport.SettingsImportActivity;
import com.sap.mobile.healthcare.util.logging.PerformanceLogger;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;
import com.sap.mobile.healthcare.util.logging.SAPLoggingUncaughtExceptionHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 *  Android Application base class containing main code infrastructure around foundation and model and Android application lifecycle.
 * 
 */
public abstract class SuiteFramework extends Application implements FacetDependenciesProvider, ApplicationController, Serializable
{
	private static final long serialVersionUID = 1940280289102933165L;

	private static final int HTTP_CONNECTION_TIMEOUT = 60000;
	
	/**
	 * Minimum version of server.
	 */
	private static final int SUPPORTED_MIN_SERVER_VERSION = 200;
	
	private static SAPLogger logger; // meant to be for this class (not subclasses!!)

	private Model model;
	private FoundationProperties foundationProps;
	private ModelProperties modelProps;
	private Configuration configurationLayer;
	
	private PreferencesHandler preferencesHandler;
	private Preferences preferences;
	private BrandingManager brandingManager;
	private Map<String, Setting> serverSettings;
	private UserHistory userHistory;
	
	private AutoLogoutHandler autoLogoutHandler;
	private AutoLogoutManager autoLogoutManager;
	private ApplicationForegroundBackgroundTracker applicationForegroundBackgroundTracker;
	private AfariaSettingsImportHandler afariaSettingsImportHandler;
	private AfariaHandler afariaHandler;
	
	private List<RefreshListener> refreshListenerList = new ArrayList<RefreshListener>();
	
	private boolean timeIntervallMenuShown = false;
    
	private boolean isLoggedIn;
	
	public SuiteFramework(){
		super();
	}
	
	public SuiteFramework(boolean timeIntervalMenuShown){
		this.timeIntervallMenuShown = timeIntervalMenuShown;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		logger.error("On low memory warning received!");
	}
	
	/**
	 * Code to be executed before any other application code.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		init();
		registerLifecycleCallbacks();
	}
	
	@Override
	public void onTerminate()
	{
		unregisterLifecycleCallbacks();
		super.onTerminate();
	}

	private void init()
	{
		initializeErrorNotificationCenter();
        // Must run after initializeErrorNotificationCenter only if that does not log; every later
        // step, including the uncaught exception handler which receives the logger, relies on the
        // static logger being set here.
        initializeLogging(); // must be called before any other code that uses logging!
        initializeUncaughtExceptionHandling(); // initialize as early as possible! 
        // Preferences are created here, so initializeLogLevel, initializePerformanceLogging and
        // checkDemoMode must stay after this call or they dereference a null preferences field.
        initializeUtilityClasses();
        initializeLogLevel();
        initializePerformanceLogging();
        printVersionAndDeviceInfo();
        checkDemoMode();
	}

	private void checkDemoMode() 
	{
		boolean demoMode = preferences.isDemoMode();
		if(demoMode)
		{
			// At startup the model is still null, so only the branding reset in switchDemoMode
			// takes effect here; no logout is triggered.
			switchDemoMode(demoMode); // demo mode flag is persisted -> reapply its effects on start
		}
	}

	private void initializeUtilityClasses() 
	{
		// Init Auto-logout
		applicationForegroundBackgroundTracker = new ApplicationForegroundBackgroundTracker();
        autoLogoutHandler = new AutoLogoutHandler();
		autoLogoutManager = new AutoLogoutManager();
		autoLogoutManager.setAutoLogoutListener(autoLogoutHandler);
        
        // Init Preferences
        preferencesHandler = new PreferencesHandler();
        preferences = new Preferences(this);
        preferences.setBackendPreferencesListener(preferencesHandler);
        preferences.setSampleDataModePreferencesListener(preferencesHandler);
        preferences.setPerformanceLoggingPreferencesListener(preferencesHandler);
        preferences.setSupportfileUploadListener(preferencesHandler);
        preferences.setHttpProxyPreferencesListener(preferencesHandler);
        preferences.setLoggingPreferencesListener(preferencesHandler);
        
        // Init Branding
        brandingManager = new BrandingManager(this);
        // Needs preferences and brandingManager to exist, so Preferences must be created before
        // this call.
        restoreStoredBranding();
        
        // Init User history
        userHistory = new UserHistory(this);
        
        // Init Afaria Handler
        afariaSettingsImportHandler = new AfariaSettingsImportHandler();
		// Preferences must already be assigned, since the handler is constructed with the current
		// reference.
		afariaHandler = new AfariaHandler(this, preferences);
		afariaHandler.registerAfariaListener(afariaSettingsImportHandler);
	}
	
	/**
	 * Fetches and applies stored server-side branding JSON.
	 * If no branding is stored, nothing is applied.
	 */
	private void restoreStoredBranding() 
	{
		String storedBranding = preferences.getBrandingJSON();
		if (storedBranding != null)
		{
            JSONBasedBranding jsonBasedBranding = new JSONBasedBranding(storedBranding);
            brandingManager.apply(jsonBasedBranding); 
		}		
	}
	
	private void initializeErrorNotificationCenter()
	{
		ErrorNotificationCenter.INSTANCE.initialize(this);
	}

	/**
	 * This method should only be called by the {@link Application#onCreate()} method of this {@link Application}.
	 */
	private void initializeLogging()
	{
		boolean useExternalStorage = true;
        SAPLogManager.initialise(this, "logs", useExternalStorage);
        logger = SAPLogger.getCategoryLogger(SuiteFramework.class);
	}
	
	private void initializeLogLevel()
	{
		Level level = preferences.getLogLevel();
		logger.error("Changing Logging Level: " + level.toString());
		setLogLevel(level);
	}

	private void initializeUncaughtExceptionHandling()
	{
        // The previous default handler is kept and handed to the logging handler, so the
        // platform's own crash handling still gets the exception after it is logged.
        Thread.UncaughtExceptionHandler androidDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Logging must already be initialised, because the static logger is passed in at this
        // point and would otherwise be null.
        SAPLoggingUncaughtExceptionHandler uncaughtExceptionHandler = new SAPLoggingUncaughtExceptionHandler(androidDefaultHandler, logger);
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);        
	}
	
	private void initializePerformanceLogging()
	{
		boolean performanceLoggingEnabled = preferences.isPerformanceLoggingEnabled();
		PerformanceLogger.getInstance().setEnabled(this, performanceLoggingEnabled);
	}
	
	private void registerLifecycleCallbacks() 
	{
		// The tracker dispatches foreground and background changes to auto-logout and the Afaria
		// handler; it is registered with the platform only after its listeners are added, so no
		// callback reaches it half set up.
		applicationForegroundBackgroundTracker.registerListener(autoLogoutManager);
		applicationForegroundBackgroundTracker.registerListener(afariaHandler);
		this.registerActivityLifecycleCallbacks(applicationForegroundBackgroundTracker);
	}
	
	private void unregisterLifecycleCallbacks()
	{
		// The teardown runs in the reverse order of registration, so the platform stops calling
		// the tracker before its listeners are removed.
		this.unregisterActivityLifecycleCallbacks(applicationForegroundBackgroundTracker);
		applicationForegroundBackgroundTracker.unregisterListener(afariaHandler);
		applicationForegroundBackgroundTracker.unregisterListener(autoLogoutManager);
	}
	
	
	private void printVersionAndDeviceInfo() 
	{
		PackageInfo packageInfo = null;
		
		try
		{
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// we don't want to change the flow of the application because of this exception, just write it to log!
			logger.error("Error! Cannot retrieve Package Manager for given Application Name. No Application Information will be available.", e);
		}
		
		logApplicationInfo(logger);
		
		if (packageInfo != null)
		{
			logger.info("Version:                  " + packageInfo.versionName);
			logger.info("Version Code:             " + packageInfo.versionCode);
			logger.info("First Installation Time:  " + packageInfo.firstInstallTime);
			logger.info("Last Update Time:         " + packageInfo.lastUpdateTime);		
		
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			if (applicationInfo != null)
			{
				logger.info("Name:                     " + applicationInfo.name);
				logger.info("Target SDK Version:       " + applicationInfo.targetSdkVersion);
				logger.info("Native Library Directory: " + applicationInfo.nativeLibraryDir);
				logger.info("Data Directory:           " + applicationInfo.dataDir);
			}
		}
			
		logger.info("---------------------------------------------------------------------------------");
		logger.info("                       Build and Device Information:                             ");
		logger.info("---------------------------------------------------------------------------------");
		logger.info("Android release:        " + Build.VERSION.RELEASE);
		logger.info("Android codename:       " + Build.VERSION.CODENAME);
		logger.info("Android incremental:    " + Build.VERSION.INCREMENTAL);
		logger.info("Android SDK Version:    " + Build.VERSION.SDK_INT);
		logger.info("Board:                  " + Build.BOARD);
		logger.info("Bootloader:             " + Build.BOOTLOADER);
		logger.info("Brand:                  " + Build.BRAND);
		logger.info("CPU ABI:                " + Build.CPU_ABI);
		logger.info("CPU ABI2:               " + Build.CPU_ABI2);
		logger.info("Device:                 " + Build.DEVICE);
		logger.info("Display:                " + Build.DISPLAY);
		logger.info("Fingerprint:            " + Build.FINGERPRINT);
		logger.info("Hardware:               " + Build.HARDWARE);
		logger.info("Host:                   " + Build.HOST);
		logger.info("ID:                     " + Build.ID);
		logger.info("Manufacturer:           " + Build.MANUFACTURER);
		logger.info("Model:                  " + Build.MODEL);
		logger.info("Product:                " + Build.PRODUCT);
		logger.info("Radio:                  " + Build.RADIO);
		logger.info("Serial:                 " + Build.SERIAL);
		logger.info("Tags:                   " + Build.TAGS);
		logger.info("Type:                   " + Build.TYPE);
		logger.info("User:                   " + Build.USER);
		logger.info("Time:                   " + Build.TIME);
		logger.info("Kernel Version:         " + System.getProperty("os.version")); //$NON-NLS-1$
		
	    WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
	    @SuppressWarnings("deprecation")
	    DisplayMetrics dm = new DisplayMetrics();
	    windowManager.getDefaultDisplay().getMetrics(dm);
	    String dimensions = new StringBuilder().append(dm.widthPixels).append(" x ").append(dm.heightPixels).toString();

	    logger.info("Display Size: " + dimensions);
		logger.info("---------------------------------------------------------------------------------");
	}
	
	/**
	 * Sets permanent hence persistent user settings. 
	 */
	private void storePermanentUserSettings()
	{
		logger.debug("Store permanent user settings");
		
        UserSettings userSettings = getUserSettings();
        preferences.setCustomAppTitle(userSettings.getCustomAppTitle());
        preferences.setLoginTimeout(userSettings.getLoginTimeout());
        preferences.setSaveLoginHistory(userSettings.isSaveLoginHistory());
        preferences.setUserFeedbackDisabled(userSettings.isUserFeedbackDisabled());
        preferences.setUserFeedbackEmailDisabled(userSettings.isUserFeedbackEmailDisabled());
        preferences.setUserFeedbackShareDisabled(userSettings.isUserFeedbackShareDisabled());
        preferences.setUserFeedbackRateDisabled(userSettings.isUserFeedbackRateDisabled());
        preferences.setChangingServerSettingsManuallyAllowed(userSettings.isChangingServerSettingsManuallyAllowed());
        preferences.setChangingServerSettingsByUrlImportAllowed(userSettings.isChangingServerSettingsByUrlImportAllowed());
        preferences.setAllowedServerHostPatterns(userSettings.getAllowedServerHostPatterns());
        preferences.setAllowedServerProtocols(userSettings.getAllowedServerProtocols());
	}
	
	private void forceAutoLogoutAfterDelay()
	{
		// The delay is 500 milliseconds before the login screen is started from the background
		// thread.
		ForceLogoutAsyncTask forceLogoutTask = new ForceLogoutAsyncTask(500);
		forceLogoutTask.execute();
		
		// The flag is cleared at once, not after the delay, so a second auto-logout callback
		// during the wait does not start another task.
		isLoggedIn = false;
	}

	private void startLoginActivityOnTop() 
	{
		logger.debug("Starting Login Activity on Top");
		
		Intent loginIntent = new Intent(this, LoginActivity.class);
		// NEW_TASK is required when starting an activity from the Application context; CLEAR_TOP
		// removes activities above an existing login screen.
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(loginIntent);
	}

	private void setLogLevel(Level logLevel) 
	{
		SAPLogManager.getRootCategoryLogger().setLevel(logLevel);
		SAPLogManager.getRootLocationLogger().setLevel(logLevel);
	}
	
	private void switchDemoMode(boolean active) 
	{
		if(active)
		{
			// Turning demo mode on drops the stored server branding, so it is not restored at the
			// next start.
			preferences.setBrandingJSON(null);
		}
		
		// A logout is only possible with an active model; without one there is no session to end.
		if (model != null)
		{
			logout();
		}
	}

	/**
	 * Loads branding configuration from server and applies it.
	 */
    private void loadAndApplyBranding() throws ServiceException, ServiceUnavailableException
	{       
        if (model == null)
        {
        	throw new IllegalStateException("Error! You are trying to fetch and apply a branding but the model is null. Make sure you are logged in before fetching and applying the branding.");
        }
        
        if (serverSettings == null)
        {
        	throw new IllegalStateException("Error! You are trying to fetch and apply a branding but the server settings are null. Make sure you are logged in and have called loadServerSettings() before fetching and applying the branding.");
        }
        
        ConfigurationService configService = model.getService(ConfigurationService.class);
        // When this setting is missing, and also when its binary data is null, the default
        // branding is applied and the stored JSON is cleared, so a stale customization is not
        // restored at the next start.
        Setting customStyleSheetSetting = serverSettings.get("/MEMR/CUSTOM_STYLESHEET");
        if (customStyleSheetSetting == null)
        {
            // customization is missing, hence reset to default
            brandingManager.apply(new SAPDefaultBranding());
            preferences.setBrandingJSON(null);
        }
        else
        {
        	Binary data = configService.getBinaryData(customStyleSheetSetting);
        	
            if (data == null)
            {
                preferences.setBrandingJSON(null);
                brandingManager.apply(new SAPDefaultBranding());
            }
            else
            {
                // The bytes are decoded with the platform default charset.
                String jsonBranding = new String(data.getData());
                JSONBasedBranding jsonBasedBranding = new JSONBasedBranding(jsonBranding);
                
                brandingManager.apply(jsonBasedBranding);
                // The JSON is persisted only after apply returns, so branding that fails to apply
                // is not stored for restoreStoredBranding.
                preferences.setBrandingJSON(jsonBranding);
            }
        }
	}
	
	/**
     * Callback to sub-classes of the framework to allow applications to log some application specific information as well.
     * 
     * @param logger prepared logger of this framework to log application specific information
     */
	protected void logApplicationInfo(SAPLogger logger)
	{
		logger.info("------------------- SAP Mobile Healthcare Suite Framework Application -------------------"); 
	}
	
	/**
	 * Returns the shared cookie store of the model.
	 * 
	 * @return shared cookie store of the model
	 */
	protected final SharedCookieStore getSharedCookieStore()
	{
		// configurationLayer is only set by login and is never cleared by logout, so this check
		// fails only before the first login.
		if(configurationLayer == null)
		{
			throw new IllegalStateException("Error! You are trying to access SharedCookieStore, but application is not logged in. Make sure you have logged in before.");
		}
		
		return configurationLayer.getSharedCookieStore();
	}
	
	/**
	 * The order matters: user settings and the timeout need serverSettings from
	 * loadServerSettings, and loadAndApplyBranding throws if serverSettings is still null.
	 */
	public void loadAndApplyServerSettings() throws ServiceUnavailableException, ServiceException
	{
		loadServerSettings();
		storePermanentUserSettings();
		applyAutoLogoutTimeInterval();
        loadAndApplyBranding();
	}
	
	private void applyAutoLogoutTimeInterval() 
	{
		UserSettings userSettings = getUserSettings();
		// The login timeout is taken as seconds and converted to milliseconds; for example, 300
		// gives 300000.
		autoLogoutManager.setAutoLogoutTimeInterval(userSettings.getLoginTimeout() * 1000);
	}

	private void loadServerSettings() throws ServiceUnavailableException, ServiceException 
	{
		// This requires a logged-in model; with a null model it throws a NullPointerException.
		ConfigurationService configService = model.getService(ConfigurationService.class);  
		
		boolean settingsCanBeAppSpecific = configService.applicationSpecificSettingsAvailable();
        if(settingsCanBeAppSpecific)
        {
        	logger.debug("Application-specific settings are supported by server. Sending application ID to settings service.");
            
            String applicationId = getApplicationIdentifier();
            if (applicationId == null)
            {
            	logger.warn("Warning! Server model indicates that application specific settings are enabled, but Application does not return a non-null application ID. Applications need to implement getApplicationIdentifier() and return a valid ID.");
            }
            
        	// A null ID is still sent, the same as when the server has no application-specific
        	// settings.
        	serverSettings = configService.getSettings(applicationId);
        }
        else
        {
        	logger.debug("Application-specific settings are NOT supported by server. Sending null ID to settings service.");
        	serverSettings = configService.getSettings(null);
        }
	}
	
	/**
     * Retrieves user settings of this application.
     * This method MUST NOT be called before {@link #loadServerSettings()}.
     * 
     * @return user settings of this application
     */
	@Override
	public UserSettings getUserSettings()
	{
		if(serverSettings == null)
		{
			throw new IllegalStateException("Error! You are trying to access user settings, but server settings have not been loaded yet. Make sure loadServerSettings() has been called prior to calling getUserSettings().");
		}
		
		// A new wrapper is built on each call, so it reflects the current serverSettings map.
		return new UserSettings(serverSettings);
	}
	
	public Set<String> getSupportedDevices()
	{
		// The resource is a comma-separated list. Entries are trimmed, so "A, B" gives {"A","B"}.
		// Duplicates collapse in the set, but an entry that is only blanks becomes an empty
		// string.
		String supportedDevices = getString(R.string.supported_devices);
		StringTokenizer tokenizer = new StringTokenizer(supportedDevices, ",");
		
		HashSet<String> supportedDevicesSet = new HashSet<String>();
		
		for(; tokenizer.hasMoreTokens();)
		{
			String supportedDeviceModel = tokenizer.nextToken();
			supportedDeviceModel = supportedDeviceModel.trim();
			
			supportedDevicesSet.add(supportedDeviceModel);
		}
		
		return supportedDevicesSet;
	}
	
	/**
     * Returns the minimum supported version of the server which this application requires. 
     * Applications may override this method and change the return value accordingly;
     * otherwise the version defaults to {@link #SUPPORTED_MIN_SERVER_VERSION}.
     * 
     * @return the minimum supported version of the server which this application requires
     */
	public int getRequiredMinimumServerVersion()
	{
		return SUPPORTED_MIN_SERVER_VERSION;
	}
	
	/**
     * Log in the user for this application which is returned if the user could be successfully logged in for the 
     * corresponding application.
     * 
     * @param username The username of the use to log in for this application.
     * @param password The password of the given username for the corresponding application.
     * 
     * @return {@link User} if the user could be successfully logged in for the corresponding application.
     * @throws LoginException if the login could not been completed successfully for any reason.
     */
	public User login(String username, String password) throws LoginException 
	{
		// This runs on every login so that each session's log starts with the version and device
		// details.
		printVersionAndDeviceInfo(); // print version and device info after each login
		
		PerformanceLogger.getInstance().startInteractionStep("Login");
		
		// backend url validation
		String serverUrl = preferences.getBackendUrl();
		String clientId = preferences.getBackendClientId();
		boolean demoMode = preferences.isDemoMode();
		
		if(demoMode)
		{
			// In demo mode missing backend values become empty strings, so FoundationProperties
			// never receives null; outside demo mode, blank values are rejected.
			serverUrl = serverUrl != null ? serverUrl : "";
			clientId = clientId != null ? clientId : "";
		}
		else
		{
			if(serverUrl == null || serverUrl.trim().isEmpty())
			{
				throw new LoginException(getString(R.string.error_foundation_serverurl));
			}
			
			if(clientId == null || clientId.trim().isEmpty())
			{
				throw new LoginException(getString(R.string.error_foundation_clientlength));
			}
		}
		
		// create Foundation Properties
		String proxyHost = preferences.getHttpProxyHost();
		Integer proxyPort = preferences.getHttpProxyPort();
		String ssoUrl = preferences.getSSOServerUrl();
		
		foundationProps = new FoundationProperties(serverUrl);
		foundationProps.setClientId(clientId);
		// The same value, 60000 milliseconds (60 s), is used for both the socket and connection
		// timeouts.
		foundationProps.setProperty("com.sap.mobile.healthcare.emr.foundation.SOTimeout",HTTP_CONNECTION_TIMEOUT);
		foundationProps.setProperty("com.sap.mobile.healthcare.emr.foundation.HttpConnectionTimeout",HTTP_CONNECTION_TIMEOUT);
		foundationProps.setProperty("com.sap.mobile.healthcare.emr.foundation.ProxyHost", proxyHost);
		foundationProps.setProperty("com.sap.mobile.healthcare.emr.foundation.ProxyPort", proxyPort);
		foundationProps.setProperty("com.sap.mobile.healthcare.emr.foundation.SSOURL", ssoUrl);
		
		// create model properties
		modelProps = new ModelProperties();
		
		// login to backend
		// A fresh pool for the session: a logout shuts the pool down, and the shut down pool drops
		// every task it is given until then.
		PooledAsyncTask.initialiseThreadPoolExecutor();
		configurationLayer = new Configuration();
		// Demo mode is read again here rather than reusing demoMode; both reads return the same
		// preference during one call.
		model = configurationLayer.initialiseModel(modelProps, foundationProps, this, preferences.isDemoMode());
		
		// If login throws, model and configurationLayer already point to the new, unauthenticated
		// instances and isLoggedIn keeps its earlier value.
		model.login(username, password);
		
		// check that the user and userSession could be built
		User currentUser = model.getUserSession().getUser();
		if(currentUser == null)
		{
			throw new LoginException(getString(R.string.error_user_not_in_session));
		}
		
		isLoggedIn = true;
		
		return currentUser;
	}
	
	/**
     * Log out the current user of the application. This drops the current {@link
     * Model} and shuts it down in the background before the login screen is shown again.
     */
	public void logout()
	{
		// Model and settings are cleared at once, so getters report a logged-out state while the
		// old configuration layer shuts down in the background.
		model = null;
		serverSettings = null;
		
		// Performance logging is turned off on every logout; it is switched on again only by
		// initializePerformanceLogging.
		PerformanceLogger.getInstance().setEnabled(this, false);
		
		// The current configurationLayer is captured, so a later login that replaces the field
		// does not change what this task shuts down.
		new LogoutAsyncTask(configurationLayer).execute();
		
		isLoggedIn = false;
	}
	
	/**
     * Returns the application's display title which is shown in some application specific places.
     * Applications are encouraged to use this application wide similar to their houses style-guide.
     * 
     * @return the application's display title which is shown in some application specific places.
     * May be <code>null</code> if no application title is defined.
     */
	public abstract String getApplicationDisplayTitle();
	
	/**
	 * Returns {@code true}, if the time interval menu is shown in some application specific places. 
	 * @return whether the time interval menu is shown
	 */
	public boolean isTimeIntervalMenuShown(){
		return timeIntervallMenuShown;
	}

    /**
     * Returns the name of this application.
     * 
     * @return the name of this application
     */
    public abstract String getApplicationName();
    
    /**
     * Returns the version of this application.
     * 
     * @return the version of this application
     */
    public abstract String getApplicationVersion();
    
    /**
     * Returns a valid app ID.
     * 
     * @return valid app ID
     */
    public abstract String getApplicationIdentifier();
    
    /**
     * Returns a valid base url where the Info-URLs of the Suite Database will be appended to.
     * @return base url for application info
     */
    public abstract Uri getApplicationInfoUrl();
    
    /**
     * Returns the best patient header click listener to be used by the framework.
     * 
     * @return the best patient header click listener to be used by the framework
     */
    public abstract PatientHeaderClickListener getHeaderClickListener();
    
    /**
     * Returns the framework content facet descriptor.
     * 
     * @return framework content facet descriptor
     */
    public abstract FacetDescriptor getContentFacet();
    
    /**
     * Returns the facet factory of this application, which serves the whole framework.
     * 
     * @return facet factory of this application, which serves the whole framework
     */
    public abstract FacetFactory getFacetFactory();
	
	public void dispatchRefreshStarted()
	{
		// Listeners are called in registration order. Adding or removing a listener during a
		// dispatch makes the iterator throw ConcurrentModificationException.
		for (RefreshListener refreshListener : refreshListenerList) 
		{
			if(refreshListener != null)
			{
				refreshListener.onRefreshStarted();
			}
		}
	}
	
	public void dispatchRefreshFinished()
	{
		for (RefreshListener refreshListener : refreshListenerList) 
		{
			if(refreshListener != null)
			{
				refreshListener.onRefreshFinished();
			}
		}
	}
	
	public void registerRefreshListener(RefreshListener refreshListener)
	{
		if(refreshListener != null)
		{
			refreshListenerList.add(refreshListener);
		}
	}
	
	public void deregisterRefreshListener(RefreshListener refreshListener)
	{
		if(refreshListener != null)
		{
			// Only the first equal entry is removed, so a listener registered twice must be
			// removed twice.
			refreshListenerList.remove(refreshListener);
		}
	}
	
	public final void onSettingsImported()
	{
		forceAutoLogoutAfterDelay();
	}
	
	public ApplicationForegroundBackgroundTracker getApplicationForegroundBackgroundTracker()
	{
		return applicationForegroundBackgroundTracker;
	}

	public UserHistory getUserHistory()
	{
		return userHistory;
	}
	
	// *************************************************************
	//    Inner classes
	// *************************************************************

	private class LogoutAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private Configuration configurationLayer;

		public LogoutAsyncTask(Configuration configLayer)
		{
			this.configurationLayer = configLayer;
		}

		@Override
		protected Void doInBackground(Void... params)
		{

			// Pooled tasks are stopped before the model is shut down, so no running task uses a
			// model that is being torn down.
			PooledAsyncTask.shutdownAllTasksGently(true);
			configurationLayer.shutdownModel();

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// This runs on the main thread after doInBackground, so the login screen appears only
			// after shutdown has finished.
			startLoginActivityOnTop(); // starting login after model is shutdown to come to a clean state
		}
	}
	
	private class ForceLogoutAsyncTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * The time what should be passed before the force logout activity launches. (in milliseconds)
		 */
		private long delay;
		
		public ForceLogoutAsyncTask(long afterDelay) 
		{
			this.delay = afterDelay;
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			try 
			{
				// The login activity is started from a background thread after the sleep. If the
				// sleep is interrupted, no login screen is shown, although isLoggedIn has already
				// been cleared.
				Thread.sleep(delay);
				startLoginActivityOnTop();
			} catch (InterruptedException e) 
			{
				logger.error("Error! Force Logout Task was interrupted while sleeping.", e);
			}
			
			return null;
		}
	}
	
	private class PreferencesHandler implements Serializable, Preferences.BackendPreferencesListener, Preferences.SampleDataModePreferencesListener, Preferences.PerformanceLoggingPreferencesListener, Preferences.SupportFileUploadPreferencesListener, Preferences.HttpProxyPreferencesListener, Preferences.LoggingPreferencesListener
	{
		private static final long serialVersionUID = -4298033886791041102L;

		@Override
		public void onBackendUrlChanged(String url)
		{
			if(model != null)
			{
				// Any change to the backend connection ends the current session, because the model
				// was built from the old properties; when no one is logged in, the change is only
				// stored.
				SuiteFramework.this.logout();
				Toast.makeText(SuiteFramework.this, R.string.toast_backend_config_changed, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onBackendClientIdChanged(String clientId)
		{
			if(model != null)
			{
				SuiteFramework.this.logout();
				Toast.makeText(SuiteFramework.this, R.string.toast_backend_config_changed, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onSSOServerUrlChanged(String ssoUrl)
		{
			if(model != null)
			{
				SuiteFramework.this.logout();
				Toast.makeText(SuiteFramework.this, R.string.toast_backend_config_changed, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onSampleModeSwitched(boolean active)
		{
			switchDemoMode(active);
		}

		@Override
		public void onPerformanceLoggingChanged(boolean active)
		{
			if(model != null)
			{
				SuiteFramework.this.logout();
				Toast.makeText(SuiteFramework.this, R.string.toast_performance_logging_changed, Toast.LENGTH_LONG).show();
			}

			// This runs in both cases, so the new setting takes effect even when no one is logged
			// in.
			initializePerformanceLogging();
		}

		@Override
		public void onLoggingLevelChanged(Level logLevel)
		{
			// The level changes at once without a logout, unlike the connection-related settings.
			setLogLevel(logLevel);
		}

		@Override
		public void onSupportFileUploadPreferenceChanged(boolean active)
		{
			if(model != null)
			{
				SuiteFramework.this.logout();
				Toast.makeText(SuiteFramework.this, R.string.toast_performance_logging_changed, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onHttpProxyHostChanged(String host)
		{
			if(model != null)
			{
				SuiteFramework.this.logout();
				Toast.makeText(SuiteFramework.this, R.string.toast_proxy_settings_changed, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onHttpProxyPortChanged(Integer port)
		{
			if(model != null)
			{
				SuiteFramework.this.logout();
				Toast.makeText(SuiteFramework.this, R.string.toast_proxy_settings_changed, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private class AutoLogoutHandler implements AutoLogoutManager.AutoLogoutListener, Serializable
	{
		private static final long serialVersionUID = 1448390571492566968L;
		
		@Override
		public void onApplicationShouldAutoLogout()
		{
			logger.debug("Received callback from AutoLogoutManager that application should logout.");
			// This guard stops a second forced logout when the session has already ended.
			if(isLoggedIn)
			{
				forceAutoLogoutAfterDelay();
			}
		}
	}
	
	private class AfariaSettingsImportHandler implements AfariaSettingsImportListener, Serializable
	{
		private static final long serialVersionUID = 3294216827629676095L;

		@Override
		public void onAfariaSettingsImportRetrieved(Map<String, Object> afariaConfigurationMap) 
		{
			Serializable serializableMap = null;
			// Intent extras need a Serializable value, so a map that is not Serializable is copied
			// into a HashMap; a map that already is one is passed as it is.
			if(!(afariaConfigurationMap instanceof Serializable))
			{
				serializableMap = new HashMap<String, Object>(afariaConfigurationMap);
			}
			else
			{
				serializableMap = (Serializable) afariaConfigurationMap;
			}
			
			Intent afariaIntent = new Intent(SuiteFramework.this, SettingsImportActivity.class);
			// NEW_TASK is required because the activity is started from the Application context
			// rather than from an activity.
			afariaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			afariaIntent.putExtra("com.sap.mobile.healthcare.suite.settingsimport.AfariaConfigsKeyMap", serializableMap);
			startActivity(afariaIntent);
		}

		@Override
		public void onAfariaSettingsImportFailed() 
		{
			logger.error("Error during Afaria processing!");
		}
	}

	@Override
	public BrandingManager getBrandingManager() {
		return brandingManager;
	}

	@Override
	public Preferences getPreferences() {
		return preferences;
	}

	@Override
	public Model getModel() {
		return model;
	}
}
