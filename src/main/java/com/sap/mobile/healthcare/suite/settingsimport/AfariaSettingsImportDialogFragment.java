/*
 * Shows the backend, SSO and info page URLs received for import, lets the user confirm them, and
 * then stores them in the application preferences. newInstance packs the values into arguments,
 * which onCreate unpacks; onAttach fetches the preferences that onCreateView needs. onCreateView
 * binds the views and calls prepareSettingsImportDialog, which draws one row per URL through the
 * show*Info methods. The confirm button calls confirmSettingsImport, which writes the values
 * unless the backend URL was missing, notifies the application and finishes the host activity.
 */
package com.sap.mobile.healthcare.suite.settingsimport;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A DialogFragment which serves as the AfariaSettingsImport dialog.
 */
public class AfariaSettingsImportDialogFragment extends DialogFragment {

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(AfariaSettingsImportDialogFragment.class);
	private Preferences preferences;
	private String backendUrl;
	private String clientId;
	private String ssoUrl;
	private String infoPageUrl;

	private TextView infoMessageTextview;
	private TextView errorMessageTextview;
	private View backendUrlInfoContainer;
	private ImageView backendUrlImageview;
	private TextView backendUrlTextview;
	private View ssoUrlInfoContainer;
	private ImageView ssoUrlImageview;
	private TextView ssoUrlTextview;
	private View infoPageUrlInfoContainer;
	private ImageView infoPageUrlImageView;
	private TextView infoPageUrlTextview;
	private TextView backendURLMissingMessageTextView;
	private Button confirmButton;
	/**
	 * Set only by prepareSettingsImportDialog when the backend URL is null or blank;
	 * confirmSettingsImport then skips every preference write.
	 */
	boolean backendUrlMissing;
	
	/**
	 * Dialog creation factory method.
	 * 
	 * @param backendUrl the backend URL to import
	 * @param clientID the backend client id to import
	 * @param ssoUrl the SSO server URL to import
	 * @param infoPageUrl the info page URL to import
	 * @return the AfariaSettingsImportDialogFragment
	 */
	public static AfariaSettingsImportDialogFragment newInstance(String backendUrl, String clientID, String ssoUrl, String infoPageUrl) {
		// The values travel in the arguments Bundle, so onCreate can read them back when the
		// fragment is recreated; onCreate expects these four keys.
		AfariaSettingsImportDialogFragment frag = new AfariaSettingsImportDialogFragment();
		Bundle args = new Bundle();
		args.putString("backendurl", backendUrl);
		args.putString("clientid", clientID);
		args.putString("ssourl", ssoUrl);
		args.putString("infopageurl", infoPageUrl);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		// Needed before onCreateView, because prepareSettingsImportDialog can fall back to the
		// stored info page URL.
		preferences = ((SuiteFramework)activity.getApplication()).getPreferences();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    backendUrl = getArguments().getString("backendurl");
	    clientId = getArguments().getString("clientid");
	    ssoUrl = getArguments().getString("ssourl");
	    infoPageUrl = getArguments().getString("infopageurl");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.afaria_settings_import_dialog_fragment, container);
		getDialog().setTitle(getActivity().getResources().getString(R.string.settingsimport_message_dialog_title));
		
		infoMessageTextview = (TextView) view.findViewById(R.id.info_message_textview);
		errorMessageTextview = (TextView) view.findViewById(R.id.error_message_textview);
        backendURLMissingMessageTextView = (TextView) view.findViewById(R.id.backend_url_missing_error_message_textview);
        
		backendUrlInfoContainer = view.findViewById(R.id.backendurl_info_container);
		backendUrlImageview = (ImageView) view.findViewById(R.id.backendurl_imageview);
		backendUrlTextview = (TextView) view.findViewById(R.id.backendurl_textview);		
		// Each URL text is cleared here; the show*Info methods later fill it with the URL title
		// and host.
		backendUrlTextview.setText("");
		
		ssoUrlInfoContainer= view.findViewById(R.id.ssourl_info_container);
		ssoUrlImageview = (ImageView) view.findViewById(R.id.ssourl_imageview);
		ssoUrlTextview = (TextView) view.findViewById(R.id.ssourl_textview);		
		ssoUrlTextview.setText("");
		
		infoPageUrlInfoContainer = view.findViewById(R.id.infopageurl_info_container);
		infoPageUrlImageView = (ImageView) view.findViewById(R.id.infopageurl_imageview);
		infoPageUrlTextview = (TextView) view.findViewById(R.id.infopageurl_textview);
		infoPageUrlTextview.setText("");
		
		confirmButton = (Button) view.findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmSettingsImport();
			}
		});
		
		// Must come after all findViewById calls above, since it changes the visibility of every
		// bound view.
		prepareSettingsImportDialog();
		return view;
	}
	
	private void prepareSettingsImportDialog() {
		// Starting with every part hidden means only what the checks below turn on is shown.
		hideAllViewContainers();
		// A null or blank backend URL shows just the missing message; the other rows and the info
		// message stay hidden.
		if (backendUrl == null || backendUrl.trim().isEmpty()) {
            backendURLMissingMessageTextView.setVisibility(View.VISIBLE);
            backendUrlMissing = true;
            return;
		}
				
			showBackendUrlInfo();
			showSsoUrlInfo();
			// If the import carries no info page URL, the one already stored in preferences is
			// shown instead; it is also written back on confirm.
			if (infoPageUrl == null || infoPageUrl.trim().isEmpty()) {
				infoPageUrl = preferences.getPreferencesInfoPageUrl();
			}
			
			if (infoPageUrl != null && !infoPageUrl.trim().isEmpty()) {
		    	showInfoPageUrlInfo();
			} else {
				infoPageUrlInfoContainer.setVisibility(View.GONE);
			}
    		infoMessageTextview.setVisibility(View.VISIBLE);
					
	}

	
	private void showInfoPageUrlInfo() {
		infoPageUrlInfoContainer.setVisibility(View.VISIBLE);
    	boolean infoPageURLIsSecure = SettingsImportUtility.isURLSecure(infoPageUrl);
    	// Whether a URL counts as secure is decided by SettingsImportUtility.isURLSecure. An
    	// insecure URL shows its alert icon and the shared error message, which all three rows can
    	// turn on.
    	if (!infoPageURLIsSecure) {
    		infoPageUrlImageView.setVisibility(View.VISIBLE);
    		errorMessageTextview.setVisibility(View.VISIBLE);
    		infoPageUrlTextview.setTextColor(Color.parseColor("#ff4444"));
    	} else {
    		// When the URL is secure, the icon keeps the GONE state from hideAllViewContainers and
    		// only gets the empty alert drawable.
    		infoPageUrlImageView.setImageDrawable(getResources().getDrawable(R.drawable.alert_empty));
    	}
    	URL url;
    	try {
			url = new URL(infoPageUrl);
			String host = url.getHost();
			String urlType = getResources().getString(R.string.preferences_info_page_url_title);
			infoPageUrlTextview.setText(urlType + ": " + host);
		} catch (MalformedURLException e) {
			logger.error("Could not create infoPage URL from string!", e);  
			String urlType = getResources().getString(R.string.preferences_info_page_url_title);
			infoPageUrlTextview.setText(urlType + ": " + getResources().getString(R.string.settingsimport_host_invalid));
			infoPageUrlTextview.setTextColor(Color.parseColor("#ff4444"));
		}
	}


	private void showSsoUrlInfo() {
		// Unlike the backend URL, an empty SSO URL does not block the import; its row is just
		// hidden, and confirm still writes the value.
		if (ssoUrl == null || ssoUrl.trim().isEmpty()) {
			ssoUrlInfoContainer.setVisibility(View.GONE);
			return;
		}
		ssoUrlInfoContainer.setVisibility(View.VISIBLE);
		boolean ssoURLIsSecure = SettingsImportUtility.isURLSecure(ssoUrl);
    	if (!ssoURLIsSecure) {
    		ssoUrlImageview.setVisibility(View.VISIBLE);
    		errorMessageTextview.setVisibility(View.VISIBLE);
    		ssoUrlTextview.setTextColor(Color.parseColor("#ff4444"));
    	} else {
    		ssoUrlImageview.setImageDrawable(getResources().getDrawable(R.drawable.alert_empty));
    	}
    	URL url;
    	try {
			url = new URL(ssoUrl);
			String host = url.getHost();
			String urlType = getResources().getString(R.string.preferences_sso_server_url_title);
			ssoUrlTextview.setText(urlType + ": " + host);
		} catch (MalformedURLException e) {
			logger.error("Could not create sso URL from string!", e); 
			String urlType = getResources().getString(R.string.preferences_sso_server_url_title);
			ssoUrlTextview.setText(urlType + ": " + getResources().getString(R.string.settingsimport_host_invalid));
			ssoUrlTextview.setTextColor(Color.parseColor("#ff4444"));
		}
	}


	/**
	 * Follows the same steps as showInfoPageUrlInfo: check if the URL is secure, mark the row,
	 * then show the title and host, or the invalid-host text.
	 */
	private void showBackendUrlInfo() {
		backendUrlInfoContainer.setVisibility(View.VISIBLE);
    	boolean backendURLIsSecure = SettingsImportUtility.isURLSecure(backendUrl);
    	if (!backendURLIsSecure) {
    		backendUrlImageview.setVisibility(View.VISIBLE);
    		errorMessageTextview.setVisibility(View.VISIBLE);
    		backendUrlTextview.setTextColor(Color.parseColor("#ff4444"));
    	} else {
    		backendUrlImageview.setImageDrawable(getResources().getDrawable(R.drawable.alert_empty));
    	}
    	URL url;
    	try {
			url = new URL(backendUrl);
			String host = url.getHost();
			String urlType = getResources().getString(R.string.preferences_server_url_title);
			backendUrlTextview.setText(urlType + ": " + host);
		} catch (MalformedURLException e) {
			logger.error("Could not create backend URL from string!", e);     	
			String urlType = getResources().getString(R.string.preferences_server_url_title);
			backendUrlTextview.setText(urlType + ": " + getResources().getString(R.string.settingsimport_host_invalid));
			backendUrlTextview.setTextColor(Color.parseColor("#ff4444"));
		}
	}

	
	/**
	 * Writes the backend URL, client ID and SSO URL as they are, even when null, and turns demo
	 * mode off. The info page URL is written only when non-null and non-empty. When the backend
	 * URL was missing, nothing is stored, but the application is still notified and the activity
	 * is finished.
	 */
	private void confirmSettingsImport() {
		if (!backendUrlMissing) {
	    	Context appContext = getActivity().getApplicationContext();
			preferences.setBackendUrl(backendUrl);
			preferences.setBackendClientId(clientId);
			preferences.setDemoMode(false);
			preferences.setSSOServerUrl(ssoUrl);
			if (infoPageUrl != null && infoPageUrl.length() > 0) {
				preferences.setInfoPageUrl(infoPageUrl);
			}
		}
		SuiteFramework app  = (SuiteFramework)getActivity().getApplication();
		app.onSettingsImported();
		getActivity().finish();
	}
	
	private void hideAllViewContainers() {
		backendURLMissingMessageTextView.setVisibility(View.GONE);
		infoMessageTextview.setVisibility(View.GONE);
		errorMessageTextview.setVisibility(View.GONE);
		backendUrlInfoContainer.setVisibility(View.GONE);
		ssoUrlInfoContainer.setVisibility(View.GONE);
		infoPageUrlInfoContainer.setVisibility(View.GONE);
		backendUrlImageview.setVisibility(View.GONE);
		ssoUrlImageview.setVisibility(View.GONE);
		infoPageUrlImageView.setVisibility(View.GONE);
	}
	
	
	@Override
	public void onStop() {
		// Closes the host activity whenever the dialog stops, so leaving the dialog also ends the
		// import screen.
		getActivity().finish();
		super.onStop();
	}
}
