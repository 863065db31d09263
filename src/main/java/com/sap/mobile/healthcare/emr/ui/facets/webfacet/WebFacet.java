package com.sap.mobile.healthcare.emr.ui.facets.webfacet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sap.mobile.healthcare.commons.cookie.Cookie;
import com.sap.mobile.healthcare.commons.cookie.SharedCookieStore;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.emr.ui.facets.webfacet.jsbridge.EMRJSBridgeHandlerv200;
import com.sap.mobile.healthcare.emr.ui.facets.webfacet.jsbridge.JSBridge;
import com.sap.mobile.healthcare.emr.ui.facets.webfacet.util.CameraHelper;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.FacetHandle;
import com.sap.mobile.healthcare.facets.base.BaseDetailFacet;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.configuration.ConfigurationService;
import com.sap.mobile.healthcare.model.services.configuration.WebFacetConfig;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;

/**
 * This class is the default detail facet that can be used to display
 * web-based content in an EMR facet.
 */
public class WebFacet extends BaseDetailFacet<Void> {
    
    /**
     * Logging utility.
     */
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(WebFacet.class);
    
    /**
     * The layout to use for this facet.
     */
    private static final int MAIN_LAYOUT = R.layout.webfacet;
    
    /**
     * The amount of time that the {@link #loadData(FacetContext)}
     * method may spend waiting for the WebView to load a page
     * before it collects its data.<br>
     * The value of this constant is expressed in milliseconds.
     */
    private static final long LOADING_TIMEOUT_MS = 30 * 1000; // 30 seconds
    
    /**
     * Key in facet argument bundles of the shared cookie store instance
     * containing the cookies to import and use for this web facet.
     */
    private static final String KEY_ARG_COOKIE_STORE = "com.sap.mobile.healthcare.WebFacet.Args.CookieStore";
    
    /**
     * Key in facet argument bundles of the {@link WebFacetConfig}
     * instance this web facet uses in its markup.
     */
    private static final String KEY_ARG_WEB_FACET_CONFIG = "com.sap.mobile.healthcare.WebFacet.Args.WebFacetConfig";
    
    /**
     * The cookie store instance containing cookies to use for this facet.
     */
    private SharedCookieStore sharedCookieStore;
    
    /**
     * The WebView used to render content for this facet.
     */
    private WebView webview;

    /**
     * The saved instance state to restore on the <code>onActivityCreated</code> method if of web view.
     */
    private Bundle savedState;

    /**
     * The JS bridge associated with this facet.
     */
    private JSBridge jsBridge;
    
    /**
     * The client which controls the WebView.
     */
    private WebFacetClient webFacetClient;
    
    /**
     * The JSON array passed to this instance to serve as context
     * when navigating to this facet.
     */
    private JSONArray jsonContext;
    
    /**
     * The configuration of this facet. This includes the URL
     * of the web page to be loaded and also whether the navigation
     * bar of this facet is shown.
     */
    private WebFacetConfig webFacetConfig;
    
    /**
     * An instance of the camera helper created on
     * demand when a camera picture is requested
     * from the JS bridge.<br> 
     */
    private CameraHelper cameraHelper;
    
    /**
     * The empty url in a const.
     */
    private static final String EMPTY_PAGE_URL = "file:///android_asset/empty.html";
    
    /**
     * A constant containing the "null" string.<br>
     * This is used in case the WebFacetConfig of this facet
     * has a null URL.
     */
    private static final String NULL_URL = "null";
    
    /**
     * Creates a new web facet using the given cookie store and configuration.
     *
     * @param sharedCookieStore - the shared CookieStore instance to retrieve cookies from.
     * @param webFacetConfig - the facet configuration instance.
     * @return the new web facet.
     */
    public static WebFacet createWebFacet(SharedCookieStore sharedCookieStore, WebFacetConfig webFacetConfig) {
        logger.debug("Created new WebFacet instance.");
        if (sharedCookieStore == null) {
            throw new IllegalArgumentException("Shared Cookie Store instance must not be null.");
        }
        if (webFacetConfig == null) {
            throw new IllegalArgumentException("Web Facet Config instance must not be null.");
        }
        // Both values go into the argument bundle rather than straight into fields, because
        // onCreate reads them back from there; a facet restored by the framework gets only its
        // arguments, so values set in fields here would be lost.
        WebFacet webFacet = new WebFacet();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_ARG_COOKIE_STORE, sharedCookieStore);
        arguments.putSerializable(KEY_ARG_WEB_FACET_CONFIG, webFacetConfig);
        webFacet.setArguments(arguments);
        return webFacet;
    }
    
    @Override
    public void onDestroy() {
    	// Dropping the kept state on destroy means a later onActivityCreated falls back to the
    	// bundle the system hands in, instead of a state saved by this instance's previous view.
    	savedState = null;
    	super.onDestroy();
    }

    /**
     * 
     * Use the web facet config property of the facet in {@link #onCreate(Bundle)}.
     *
     * @param webFacetConfig - the facet configuration instance (See {@link WebFacetConfig}).
     * 
     */
    public void setWebFacetConfig(WebFacetConfig webFacetConfig) {
    	this.webFacetConfig = webFacetConfig;
    	// A new configuration makes the kept WebView state stale, so it is cleared here; otherwise
    	// onActivityCreated would restore the old page over the new URL.
    	savedState = null;
    	// getArguments() must already hold a bundle, as it does for facets made by createWebFacet;
    	// a facet built any other way throws a NullPointerException here.
    	getArguments().putSerializable(WebFacet.KEY_ARG_WEB_FACET_CONFIG, webFacetConfig);
    }
    
    
    /**
     * 
     *
     * Use the shared cookie store argument in {@link #onCreate(Bundle)}.
     *
     * @param sharedCookieStore - the shared CookieStore instance to retrieve {@link Cookie}s from.
     * 
     */
    public void setCookieStore(SharedCookieStore sharedCookieStore) {
    	this.sharedCookieStore = sharedCookieStore;
    	getArguments().putSerializable(WebFacet.KEY_ARG_COOKIE_STORE, sharedCookieStore);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are the only source for the store and config, so the setters and
        // createWebFacet must have put both in before this runs.
        Bundle initialArguments = this.getArguments();
        this.sharedCookieStore = (SharedCookieStore) initialArguments.getSerializable(KEY_ARG_COOKIE_STORE);
        this.webFacetConfig = (WebFacetConfig) initialArguments.getSerializable(KEY_ARG_WEB_FACET_CONFIG);
        if (this.sharedCookieStore == null) {
            throw new IllegalArgumentException("Shared CookieStore in arguments bundle must not be null.");
        }
        if (this.webFacetConfig == null) {
            throw new IllegalArgumentException("WebFacet config in arguments bundle must not be null.");
        }
        // Import cookies!
        importCookies();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	logger.debug("onActivityCreated called. " + savedInstanceState);
    	// The state kept from onSaveInstanceState takes priority over the incoming bundle, so a
    	// facet whose view is rebuilt without the fragment being destroyed still gets its page
    	// back. webview must already exist, so getFacetContentView has to have run before this
    	// point.
    	if (savedState != null) {
    		logger.debug("Restoring state of Web View.");
    		webview.restoreState(savedState);
    	} else if (savedInstanceState != null) {
    		logger.debug("Restoring state of Web View.");
    		webview.restoreState(savedInstanceState);
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// webview is written into outState before the reference is kept, so savedState holds the
    	// WebView's history for the next onActivityCreated.
    	webview.saveState(outState);
    	logger.debug("Saved state of WebView. " + outState);
    	savedState = outState;
    }
    
    /**
     * Imports cookies retrieved from the shared cookie store.
     */
    private void importCookies() {
        // Create the CookieSyncManager to import the cookies into the web view.
        CookieSyncManager webCookieSync = CookieSyncManager.createInstance(getActivity());
        // Cookie acceptance is switched on for the whole process, not only for this WebView.
        CookieManager webKitCookieManager = CookieManager.getInstance();
        webKitCookieManager.setAcceptCookie(true);
        // Create a set cookie string from the shared cookie store
        // and use it to import each cookie.
        List<Cookie> cookies = sharedCookieStore.getCookies();
        // Every cookie is set against the configured URL, whatever domain it came from, so cookies
        // only reach pages served under that URL's host. An empty store imports nothing but still
        // syncs.
        for (Cookie cookie : cookies) {
            String cookieString = cookie.toStandardString();
            String url = webFacetConfig.getUrl();
            logger.debug("WebFacet - Cookie String to import: " + cookieString);
            logger.debug("WebFacet - Web URL to display:      " + url);
            webKitCookieManager.setCookie(url, cookieString);
        }
        // Cookies are imported asynchronously, so we tell Android
        // to sync them ASAP.
        webCookieSync.sync();
    }
    
    /*
     * (non-Javadoc)
     * @see com.sap.mobile.healthcare.facets.base.BaseDetailFacet#getFacetContentView(android.view.LayoutInflater, android.view.ViewGroup)
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected View getFacetContentView(LayoutInflater inflater, ViewGroup root) {
        // Get the layout with the WebView
        View mainLayout = inflater.inflate(MAIN_LAYOUT, root, false);
        // Get the Web View from the inflated layout
        webview = (WebView) mainLayout.findViewById(R.id.web_view);
        // The bridge must be set up before setWebViewClient, because it creates webFacetClient;
        // with the order swapped the WebView would get a null client and bridge URLs would not be
        // intercepted.
        initializeJSBridge(webview);
        // Set the web client so that the JS Bridge can work!
        webview.setWebViewClient(webFacetClient);
        // Activate Zooming Controls
        webview.getSettings().setBuiltInZoomControls(true);
        // Enable JavaScript for the web view, so that our different web pages
        // can communicate with EMR
        webview.getSettings().setJavaScriptEnabled(true);
        // Add a logger for console messages sent by the Web View.
        webview.setWebChromeClient(new WebChromeClient(){
            /*
             * (non-Javadoc)
             * @see android.webkit.WebChromeClient#onConsoleMessage(android.webkit.ConsoleMessage)
             */
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                logger.warn("JSBridge sending: " + cm.message() 
                        + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );                
                // Returning true marks the message as handled, so WebView does not also write it
                // to its own log.
                return true;
            }
            

            /*
             * (non-Javadoc)
             * @see android.webkit.WebChromeClient#onConsoleMessage(java.lang.String, int, java.lang.String)
             */
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                // Older overload kept so console output is also logged on platforms that call this
                // form.
                logger.warn("JSBridge sending: " + message
                        + " -- From line "
                        + lineNumber + " of "
                        + sourceID );                
            }
            
        });
        // Tell android that we have an options menu with the "back",
        // "home" and "reload" buttons.
        setHasOptionsMenu(true);
        // Return the inflated layout, ready to be used
        return mainLayout;
        
    }
    
    /**
     * Helper to create a JS bridge handler and the client
     * which handles JS bridge calls.
     * 
     * @param webView - the webview instance in which to load URLs.
     */
    private void initializeJSBridge(WebView webView) {
        // Create the JS Bridge Handler with its native interface 
        // (see inner class)
        JSBridgeHandlerNativeInterface nativeInterface = new JSBridgeHandlerNativeInterface();
        // The handler reaches the facet only through nativeInterface, an inner class bound to this
        // fragment instance.
        EMRJSBridgeHandlerv200 functionHandler = new EMRJSBridgeHandlerv200(nativeInterface);
        // Create a JS Bridge object to control the communication
        // between the native "middleware" and our web application.
        jsBridge = new JSBridge(functionHandler);
        // Create the client that controls the URLs loaded
        // within the web view.
        this.webFacetClient = new WebFacetClient(jsBridge);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In case we are retrieving an image from the camera
        if (cameraHelper != null) {
            // Let the camera helper handle the result.
            cameraHelper.handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.sap.mobile.healthcare.facets.base.BaseDetailFacet#onBeforeLoadData(com.sap.mobile.healthcare.facets.FacetContext)
     */
    @Override
    protected void onBeforeLoadData(FacetContext facetContext) {
        // The flag is reset before the page starts loading, so a completion left over from a
        // previous load cannot end loadData's wait early.
        super.onBeforeLoadData(facetContext);
        // Reset the flag that tells if the page has been
        // fully loaded.
        webFacetClient.resetFinishedLoadingFlag();
        // Retrieve the data context from the passed bundle.
        Object dataContext = facetContext.getData();
        // If the context is a JSONArray object, record it
        if (dataContext != null && dataContext instanceof JSONArray ) {
            // A context that is not a JSONArray leaves the previous jsonContext in place rather
            // than clearing it.
            this.jsonContext = (JSONArray) dataContext;
        }
        // Finally load the URL of the web page.
        loadURL(facetContext);
    }
    
    /*
     * (non-Javadoc)
     * @see com.sap.mobile.healthcare.facets.base.BaseDetailFacet#loadData(com.sap.mobile.healthcare.facets.FacetContext)
     */
    @Override
    protected Void loadData(FacetContext facetContext) throws Exception {
    	// Wait until the web view has finished loading
    	// OR a certain amount of time has elapsed.
        webFacetClient.waitUntilFinishedLoading(LOADING_TIMEOUT_MS);
        // The wait is the whole point of loadData; it is bounded by LOADING_TIMEOUT_MS, e.g. 30
        // 000 ms, and gives no data.
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.sap.mobile.healthcare.facets.base.BaseDetailFacet#onAfterLoadData(java.lang.Object, com.sap.mobile.healthcare.facets.FacetContext)
     */
    @Override
    protected void onAfterLoadData(Void result, FacetContext facetContext) {
        super.onAfterLoadData(result, facetContext);
        // Nothing to do here.
    }
    
    @Override 
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With the navigation bar hidden no menu is inflated, so onOptionsItemSelected never sees
        // the back, home or reload ids.
        if (webFacetConfig.isNavigationBarShown()) {
            inflater.inflate(R.menu.webfacet_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the choice
        if (item.getItemId() == R.id.webfacet_back) {
            navigateBack();
        } else if (item.getItemId() == R.id.webfacet_home) {
            // Home reloads the configured URL expanded with the facet's current context, not the
            // WebView's first history entry.
            loadURL(facetContext);
        } else if (item.getItemId() == R.id.webfacet_reload) {
            reloadURL();
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Loads the URL of this facet in the web view for this facet.
     * Considers placeholders inside the URL specified in the configuration
     * of this web facet.
     * 
     * @param facetContext - The current context, which will be used
     * to replace placeholders in the URL specified in the web facet configuration.
     */
    private void loadURL(FacetContext facetContext) {
        String url = getURLAndExpandIfNeeded(facetContext);
        logger.debug("Loading Web View URL");
        // The old page is cleared first so it is not shown while the new URL loads.
        webview.clearView();
        webview.loadUrl(url);
    }
    
    /**
     * Helper to the {@link #loadURL(FacetContext)} method.<br>
     * Extracts the URL from the configuration of the web facet
     * and, if needed, expand the URL using the information
     * specified in the current facet context.
     * 
     * @param facetContext - The context used to replace placeholders
     * inside the URL specified in the web facet configuration.
     * Its patient and time interval are used to
     * expand the target URL for this web facet.
     *      
     * @return The (expanded) URL that will be loaded by this web facet.
     */
    private String getURLAndExpandIfNeeded(FacetContext facetContext) {
        String url = webFacetConfig.getUrl();
        if (url == null) {
            logger.error("Error! The URL specified in webFacetConfig is null! Cannot load page.");
            logger.error("Setting URL to empty \"null\"-String. This should produce an error in WebView.");
            // A missing URL becomes the literal "null", which the WebView then fails to load;
            // onReceivedError still ends loadData's wait.
            url = NULL_URL;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.debug("WebFacet URL: " + url);
        }
        try {
            Model model = facetFramework.getModel();
            // Expand the URL using the configuration service
            ConfigurationService configurationService = model.getService(ConfigurationService.class);
            // Let the configuration service check whether the URL needs expansion.
            boolean urlNeedsExpansion = configurationService.mayNeedURLExpansion(webFacetConfig);
            // Expansion needs the facet context's patient and time interval; if the service cannot
            // be reached or fails, the unexpanded configured URL is loaded as it is.
            if (urlNeedsExpansion) {
                Patient patient = facetContext.getPatient();
                TimeInterval timeInterval = facetContext.getTimeInterval();
                url = configurationService.getExpandedURL(webFacetConfig, patient, timeInterval);
            }
        } catch (ServiceUnavailableException e) {
            logger.error("Error! ConfigurationService could not be retrieved from model." +
                        " Cannot check if URL needs expansion.", e);
        } catch (ServiceException e) {
            logger.error("Error! ConfigurationService could not check if URL needs expansion.", e);
        }
        // return the (expanded) URL
        return url;
    }
    
    /**
     * Reloads the page in the web view for this facet.
     */
    private void reloadURL() {
    	webview.reload();
    }
    
    /**
     * Navigates back to the previous page using the web view built-in functionality.
     */
    private void navigateBack() {
    	webview.goBack();
    }
    
    /**
     * This class implements the native interface of the JS Bridge
     * functionality supported by this web facet.
     */
    private class JSBridgeHandlerNativeInterface implements EMRJSBridgeHandlerv200.EMRJSBridgeHandlerv200NativeInterface {
        /*
         * (non-Javadoc)
         * @see com.sap.mobile.healthcare.emr.ui.facets.webfacet.jsbridge.EMRJSBridgeHandlerv200.EMRJSBridgeHandlerv200NativeInterface#getFacetList()
         */
        @Override
        public List<String> getFacetList() {
            // Retrieve the list of Facets
            List<FacetHandle> facets = facetFramework.getFacets();
            // Create a new list where facetIDs can be added.
            List<String> facetIds = new ArrayList<String>(facets.size());
            // Map the facet handles into facet IDs.
            for (FacetHandle facetHandle : facets) {
                // IDs stay in the framework's facet order.
                facetIds.add(facetHandle.getFacetId());
            }
            return facetIds;
        }
        
        @Override
        public String getEMRAppVersion() {
            Context context = getActivity();
            // An empty string, not null, is returned when the fragment is detached, so bridge
            // callers always get a string.
            String emrVersion = "";
            if (context == null) {
                logger.error("Error! JSBridge is trying to retrieve app version " +
                        "but current activity is null. Returning empty String.");
            } else {
                emrVersion = context.getString(R.string.sap_emr_version);
            }
            return emrVersion;
        }

        @Override
        public JSONArray getContext() {
            return jsonContext;
        }
        
        @Override
        public boolean isFacetRetained() {
            return facetFramework.isCurrentFacetRetained();
        }

        @Override
        public String getHostURL() {
            Preferences preferences = facetFramework.getPreferences();
            return preferences.getBackendUrl();
        }

        @Override
        public String getClientId() {
            Preferences preferences = facetFramework.getPreferences();
            return preferences.getBackendClientId();
        }
        
        @Override
        public String getLanguageCode() {
            Context context = getActivity();
            String languageCode = "";
            if (context == null) {
                logger.error("Error! JSBridge is trying to retrieve language code " +
                        "but current activity is null. Returning empty String.");
            } else {
                // The language code of the app's locale, e.g. "de"; empty when no activity is
                // attached.
                languageCode = context.getResources().getConfiguration().locale.getLanguage();
            }
            return languageCode;
        }
        
        @Override
        public void switchFacet(String toFacet, JSONArray context) {
            List<FacetHandle> facets = facetFramework.getFacets();
            for (FacetHandle facetHandle : facets) {
                // Every facet with a matching ID is shown; an unknown ID does nothing and reports
                // nothing back.
                if (facetHandle.getFacetId().equals(toFacet)) {
                    facetFramework.showFacet(facetHandle, context);
                }
            }
        }
        
        @Override
        public void retainFacet(boolean retain) {
            logger.debug("Facet requested to be retained: " + retain);
            if (retain) {
                facetFramework.retainCurrentFacet();
            } else {
                facetFramework.unRetainCurrentFacet();
            }
        }
        
        @Override
        public void getCamPicture(EMRJSBridgeHandlerv200.EMRJSBridgeHandlerv200NativeInterface.CamPictureCallback camPictureCallback) {
            Patient patient = facetContext.getPatient();
            // Each request replaces the helper, so only the latest callback receives
            // onActivityResult's picture.
            cameraHelper = new CameraHelper(WebFacet.this, camPictureCallback);
            cameraHelper.openCameraActivity(patient);
        }
    }
}
