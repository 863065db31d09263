package com.sap.mobile.healthcare.suite.settingsimport;

import android.app.Activity;
import android.app.DialogFragment;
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
 * The Class URLSettingsImportDialogFragment is responsible for showing the user a dialog
 * where he can decide whether to import application parameters or not.
 */
public class URLSettingsImportDialogFragment extends DialogFragment {
	
	/** The logger. */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(URLSettingsImportDialogFragment.class);

	/** The backend url info container. */
	private View backendUrlInfoContainer;
	
	/** The sso url info container.  */
	private View ssoUrlInfoContainer;

	/** The back url missing container. */
	private View backUrlMissingContainer;
	
	/** The backend url imageview. */
	private ImageView backendUrlImageview;
	
	/** The backend url textview. */
	private TextView backendUrlTextview;
	
	/** The error message textview. */
	private TextView errorMessageTextview;
	
	/** The info message textview. */
	private TextView infoMessageTextview;
	
	/** The accept button. */
	private Button acceptButton;
	
	/** The decline button. */
	private Button declineButton;
	
	/** The confirm button. */
	private Button confirmButton;
	
	/** The backend url. */
	private String backendUrl;
	
	/** The client id. */
	private String clientId;
	
	/** The sso url. */
	private String ssoUrl;
	
	/** The textview for the sso url.  */
	private TextView ssoUrlTextview;
	
	/** The imageview for the sso url. */
	private ImageView ssoUrlImageview;
	
	/** The infopage url. */
	private String infoPageUrl;
	
	/** The textview for the info page url. */
	private TextView infoPageUrlTextview;
	
	/** The container for the info page url view. */
	private View infoPageUrlInfoContainer;

	/** The imageview for the info page url. */
	private ImageView infoPageUrlImageView;

	/** The application preferences. */
	private Preferences preferences;

	/** The user choice container. */
	private View userChoiceContainer;

	/** Indicates whether the backend was missing. */
	boolean backendUrlMissing;

	
	/**
	 * New instance.
	 *
	 * @param backendUrl the backend url
	 * @param clientId the client id
	 * @param ssoURL the sso url, may be null or empty
	 * @param infoPageUrl the info page url, may be null or empty
	 * @return the URL settings import dialog fragment
	 */
	public static URLSettingsImportDialogFragment newInstance(String backendUrl, String clientId, String ssoURL, String infoPageUrl) {
		// The four values travel in the arguments bundle so they survive the fragment being
		// recreated by the system; the keys must match those read back in onCreate.
		URLSettingsImportDialogFragment frag = new URLSettingsImportDialogFragment();
		Bundle args = new Bundle();
		args.putString("backendurl", backendUrl);
		args.putString("clientid", clientId);
		args.putString("ssourl", ssoURL);
		args.putString("infopageurl", infoPageUrl);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast assumes the hosting activity's application is a SuiteFramework; preferences
		// must be set here because prepareSettingsImportDialog may read the stored info page URL.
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
		// The view is inflated with the container as root; the title is set on the dialog, so this
		// fragment is expected to be shown as a dialog, where getDialog() is not null.
		View view = inflater.inflate(R.layout.url_settings_import_dialog_fragment, container);
		getDialog().setTitle(getActivity().getResources().getString(R.string.settingsimport_message_dialog_title));

		infoMessageTextview = (TextView) view.findViewById(R.id.info_message_textview);
		errorMessageTextview = (TextView) view.findViewById(R.id.error_message_textview);

		backUrlMissingContainer = view.findViewById(R.id.missing_backendurl_container);
		
		backendUrlInfoContainer = view.findViewById(R.id.backendurl_info_container); 
		backendUrlImageview = (ImageView) view.findViewById(R.id.backendurl_imageview);
		backendUrlTextview = (TextView) view.findViewById(R.id.backendurl_textview);
		// Text views start empty so a hidden row never shows stale content before the show methods
		// fill it.
		backendUrlTextview.setText("");

		ssoUrlInfoContainer = view.findViewById(R.id.ssourl_info_container);
		ssoUrlImageview = (ImageView) view.findViewById(R.id.ssourl_imageview);
		ssoUrlTextview = (TextView) view.findViewById(R.id.ssourl_textview);
		ssoUrlTextview.setText("");		

		infoPageUrlInfoContainer = view.findViewById(R.id.infopageurl_info_container);
		infoPageUrlImageView = (ImageView) view.findViewById(R.id.infopageurl_imageview);
		infoPageUrlTextview = (TextView) view.findViewById(R.id.infopageurl_textview);
		infoPageUrlTextview.setText("");

		userChoiceContainer = view.findViewById(R.id.userchoice_container);
		acceptButton = (Button) view.findViewById(R.id.yes_button);
		declineButton = (Button) view.findViewById(R.id.no_button);
		confirmButton = (Button) view.findViewById(R.id.confirm_button);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmSettingsImport();
			}
		});
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});


		prepareSettingsImportDialog();
		return view;
	}

	/**
	 * Checks the given parameters for validity and shows hints/warnings if necessary.
	 */
	private void prepareSettingsImportDialog() {
		// Everything is hidden first, then only the parts that apply are made visible again.
		hideAllViewContainers();

		String missingBackEndUrl = backendUrl;
		// A null or whitespace-only backend URL counts as missing; then only the missing notice is
		// shown and no user choice is offered, and the flag keeps confirmSettingsImport from
		// saving anything.
		if(missingBackEndUrl == null || missingBackEndUrl.trim().isEmpty()) {
			backUrlMissingContainer.setVisibility(View.VISIBLE);
			backendUrlMissing = true;
		} else {
			showBackendUrlInfo();
			showSsoUrlInfo();
			
			// An info page URL absent from the import falls back to the one already stored in the
			// preferences, so the dialog shows the URL that will be in effect after import.
			if(infoPageUrl == null || infoPageUrl.trim().isEmpty()) {
				infoPageUrl = preferences.getPreferencesInfoPageUrl();
			}
			if(infoPageUrl == null || infoPageUrl.trim().isEmpty()) {
				infoPageUrlInfoContainer.setVisibility(View.GONE);
			} else {
				showInfoPageUrlInfo();
			}
			// The info message is already made visible by showBackendUrlInfo; this repeats it for
			// the non-missing branch as a whole.
			infoMessageTextview.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows information about the info page URL.
	 */
	private void showInfoPageUrlInfo() {
		infoPageUrlInfoContainer.setVisibility(View.VISIBLE);

		// An insecure URL shows the warning icon, the shared error message and red host text; a
		// secure one blanks the icon with an empty drawable.
		boolean infoPageURLIsSecure = SettingsImportUtility.isURLSecure(infoPageUrl);

		if(!infoPageURLIsSecure) {
			infoPageUrlImageView.setVisibility(View.VISIBLE);
			errorMessageTextview.setVisibility(View.VISIBLE);
			infoPageUrlTextview.setTextColor(Color.parseColor("#ff4444"));
		} else {
			infoPageUrlImageView.setImageDrawable(getResources().getDrawable(R.drawable.alert_empty));
		}
		try {
			URL url = new URL(infoPageUrl);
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

	/**
	 * Show sso url info.
	 */
	private void showSsoUrlInfo() {
		// Null, empty or whitespace-only SSO URLs leave the SSO row hidden.
		if(ssoUrl != null && ssoUrl.trim().length() != 0) {
			ssoUrlInfoContainer.setVisibility(View.VISIBLE);
			boolean ssoURLIsSecure = SettingsImportUtility.isURLSecure(ssoUrl);
			
			if(!ssoURLIsSecure) {
				ssoUrlImageview.setVisibility(View.VISIBLE);
				errorMessageTextview.setVisibility(View.VISIBLE);
				ssoUrlTextview.setTextColor(Color.parseColor("#ff4444"));
			} else {
				ssoUrlImageview.setImageDrawable(getResources().getDrawable(R.drawable.alert_empty));
			}
			try {
				URL url = new URL(ssoUrl);
				String host = url.getHost();
				String urlType = getResources().getString(R.string.preferences_sso_server_url_title);
				ssoUrlTextview.setText(urlType + ": " + host);
			} catch (MalformedURLException e) {
				logger.error("Could not create sso URL from string!", e);
				String urlType = getResources().getString(R.string.preferences_sso_server_url_title);
				ssoUrlTextview.setText(urlType + ": " + getResources().getString(R.string.settingsimport_host_invalid));
				ssoUrlTextview.setTextColor(Color.parseColor("#ff4444"));
			}
		} else {
			ssoUrlInfoContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows information about the back end URL. Shows
	 * an error if the backend url could not be parsed.
	 */
	private void showBackendUrlInfo() {
		// Reaching here means a backend URL is present, so the accept and decline buttons become
		// available.
		userChoiceContainer.setVisibility(View.VISIBLE);
		backendUrlInfoContainer.setVisibility(View.VISIBLE);
		infoMessageTextview.setVisibility(View.VISIBLE);
		boolean backendURLIsSecure = SettingsImportUtility.isURLSecure(backendUrl);

		if(!backendURLIsSecure) {
			backendUrlImageview.setVisibility(View.VISIBLE);
			errorMessageTextview.setVisibility(View.VISIBLE);
			backendUrlTextview.setTextColor(Color.parseColor("#ff4444"));
		} else {
			backendUrlImageview.setImageDrawable(getResources().getDrawable(R.drawable.alert_empty));
		}
		try {
			URL url = new URL(backendUrl);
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
	 * Confirm settings import by saving the contained parameters to the preferences
	 * and finishing the activity.
	 */
	private void confirmSettingsImport() {
		// With no backend URL nothing is written, but the application is still told that settings
		// were imported and the activity is finished.
		if(!backendUrlMissing) {
			getActivity().getApplicationContext();
			preferences.setBackendUrl(backendUrl);
			preferences.setBackendClientId(clientId);
			preferences.setDemoMode(false);

			// The SSO URL is stored even when null or empty, which replaces any previously stored
			// value; the info page URL, by contrast, is only written when non-empty, so an
			// existing one is kept.
			preferences.setSSOServerUrl(ssoUrl);

			// infoPageUrl may already hold the value read from the preferences in
			// prepareSettingsImportDialog, in which case this writes the same value back.
			if(infoPageUrl != null && infoPageUrl.length() > 0) {
				preferences.setInfoPageUrl(infoPageUrl);
			}
		}

		SuiteFramework app = (SuiteFramework) getActivity().getApplication();
		app.onSettingsImported();
		getActivity().finish();
	}

	/**
	 * Hide all view containers.
	 */
	private void hideAllViewContainers() {
		backUrlMissingContainer.setVisibility(View.GONE);
		infoMessageTextview.setVisibility(View.GONE);
		errorMessageTextview.setVisibility(View.GONE);
		
		backendUrlInfoContainer.setVisibility(View.GONE); 		
		ssoUrlInfoContainer.setVisibility(View.GONE);
		infoPageUrlInfoContainer.setVisibility(View.GONE);
		userChoiceContainer.setVisibility(View.GONE);
	}

	@Override
	public void onStop() {
		// Leaving the dialog in any way, including the app going to the background, finishes the
		// hosting activity.
		getActivity().finish();
		super.onStop();
	}
}
