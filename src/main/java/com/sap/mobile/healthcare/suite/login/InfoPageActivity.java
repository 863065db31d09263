/*
 * Shows a full-screen web page whose URL is read from the application preferences, with a progress
 * bar visible while each page is loading. onCreate sets up the WebView client and reads the URL
 * once. onResume loads that URL each time the activity comes to the foreground, so the page is
 * fetched again after every resume. Links under the custom settings prefix are passed to the
 * system as a view intent instead of being loaded in the page.
 */
package com.sap.mobile.healthcare.suite.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

public class InfoPageActivity extends Activity {

    private static final SAPLogger logger = SAPLogger.getCategoryLogger(InfoPageActivity.class);

    private WebView webView;
    private Preferences preferences;
    private ProgressBar progressBar;

    /**
     * Set once in onCreate and reused by every onResume, so a later change to the preference is
     * not seen until the activity is created again.
     */
    private String infoPageUrlString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SuiteFramework application = (SuiteFramework) this.getApplication();
        preferences = application.getPreferences();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.infopage_activity);

        webView = (WebView) findViewById(R.id.infopage_webview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        webView.getSettings().setJavaScriptEnabled(true);
        // With this client set, ordinary links load inside the WebView; only the settings prefix
        // below leaves it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
                // Load failures are logged and nothing is shown to the user from this callback.
                logger.error("Error! While loading webPage..." + errorCode + " with description:" + description + " failing URL: " + failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar stays visible from page start until onPageFinished hides it, so it also
                // covers redirects and sub-page navigations.
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView this URL was handled here; false lets the
                // WebView load it itself. For example, a URL beginning with the settings prefix
                // becomes an ACTION_VIEW intent and is not loaded in the page.
                boolean shouldOverrideUrlLoading = false;
                if(url != null && url.startsWith("com-sap-mobile-emr-v2://settings/")){
                    Context context = view.getContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                    shouldOverrideUrlLoading = true;
                }
                return shouldOverrideUrlLoading;
            }
        });
        infoPageUrlString = preferences.getPreferencesInfoPageUrl();
    }

    @Override
    protected void onResume() {
        // Loading here rather than in onCreate reloads the page each time the user comes back, for
        // example from the screen opened by the settings intent.
        webView.loadUrl(infoPageUrlString);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity instead of stepping back through the WebView history.
        finish();
        super.onBackPressed();
    }
}
