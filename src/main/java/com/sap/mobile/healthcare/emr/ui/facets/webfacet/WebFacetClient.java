package com.sap.mobile.healthcare.emr.ui.facets.webfacet;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sap.mobile.healthcare.emr.ui.facets.webfacet.jsbridge.JSBridge;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.Calendar;

/**
 * A WebViewClient which passes calls that originate in the web page's JS Bridge
 * on to the native JS bridge.
 */
public class WebFacetClient extends WebViewClient {
    /**
     * Flag representing whether the WebView has completed its
     * loading operation.
     */
    boolean hasFinishedLoading = false;
    /**
     * Logging utility.
     */
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(WebFacetClient.class);
    /**
     * The JS bridge instance used when calls from JS are detected.
     */
    private JSBridge jsBridge;
    /**
     * The most recent URL requested by the WebView.
     */
    private String url;
    
    /**
     * Constructor
     * @param jsBridge - the jsbridge instance to be used when JS Calls are detected.
     */
    public WebFacetClient(JSBridge jsBridge) {
        this.jsBridge = jsBridge;
    }
    
    /*
     * (non-Javadoc)
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    @Override
    public void onPageStarted(WebView view, String url,  Bitmap favicon){
    	this.url = url;
    	super.onPageStarted(view, url, favicon);    	
    }
    
    /**
     * Helper which will wait until the web view has finished loading
     * web page or until {@code loadingTimeout} milliseconds have passed.
     * @param loadingTimeout - the amount of time in milliseconds that
     * the calling thread may spend waiting for this web view client to
     * report that the web page has been loaded.<br>
     * The calling thread will resume after that time at the latest.
     */
    void waitUntilFinishedLoading(long loadingTimeout) throws InterruptedException {
        // What is the current time?
        long timeout = Calendar.getInstance().getTimeInMillis() + loadingTimeout ;
        // While the web view has not finished loading the page
        // AND the current time is still lower than the time
        // this method started running plus the amount of allowed
        // loading time, wait!
        while (!hasFinishedLoading && Calendar.getInstance().getTimeInMillis() < timeout) {
            // Polling every 300 ms means the wait can run up to about 300 ms past the timeout and
            // reacts to a finished page only with that delay. The flag is written on the UI thread
            // and read here without synchronisation.
            Thread.sleep(300);
        }
        // Running out of time is only logged; the caller carries on as if the page had loaded.
        if (!hasFinishedLoading) {
            logger.warn("WebView loading timeout exceeded. WebView took longer than "
                    + loadingTimeout + " ms to load web content for URL: " + url);
        }
        // Finally reset the flag to false so that you have to wait for the next
        // loading of a URL.
        resetFinishedLoadingFlag();
    }
    
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        boolean jsBridgeUrlHandled = false;
        // If the URL is a JS bridge call
        if (jsBridge.isJSBridgeUrl(url)) {
            // Returning true stops the WebView from navigating to bridge URLs; every other URL
            // loads as usual.
            jsBridgeUrlHandled = true;
            // Tell the JS bridge to handle that call.
            jsBridge.handleCall(url, webView);
        }
        
        return jsBridgeUrlHandled;
    }
    
    @Override
    public void	onReceivedError(WebView view, int errorCode, String description, String failingUrl){
    	logger.debug("onReceivedError called.");
    	// A failed load counts as finished, so loadData stops waiting instead of running until the
    	// timeout.
    	hasFinishedLoading = true;
    	super.onReceivedError(view, errorCode, description, failingUrl);
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        logger.debug("onPageFinished called."); 
        hasFinishedLoading = true;
        super.onPageFinished(view, url);
    }
    
    /**
     * Resets this client's flag which indiates that the web view has completed
     * loading the current page.
     */
    void resetFinishedLoadingFlag() {
        hasFinishedLoading = false;
    }
}
