/*
 * Shows a bundled HTML license from the app assets in a dialog that can't be cancelled, with
 * accept and decline buttons. Accepting stores the acceptance flag in the application preferences,
 * dismisses the dialog and recreates the host activity, so the host starts over with the flag
 * already stored. Declining finishes the host activity. onAttach must succeed first: it requires
 * the host to be a LoginActivity and supplies the preferences that the accept path writes to.
 * assetExists lists the asset root on first use and caches the result.
 */
package com.sap.mobile.healthcare.suite.login;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class LoginEulaFragment extends DialogFragment
{

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(LoginEulaFragment.class);

	private Button eulaAcceptButton;
	private Button eulaDeclineButton;
	private LoginActivity loginScreenActivity = null;
	private Preferences preferences;
	/**
	 * Names in the root assets folder; null until assetExists first runs, then reused.
	 */
	private List<String> fileList = null;
	private AssetManager am;

	static LoginEulaFragment newInstance()
	{
		LoginEulaFragment f = new LoginEulaFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light);
		// Not cancelable, so the back key and taps outside the dialog don't close it; the user has
		// to press one of the two buttons.
		setCancelable(false);
	}
	
	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// Both casts happen here, so a wrong host fails at attach time with a message naming
			// the expected type.
			loginScreenActivity = (LoginActivity) activity;
			SuiteFramework application = (SuiteFramework) activity.getApplication();
			preferences = application.getPreferences();
		}

		catch (final ClassCastException ccException)
		{
			throw new ClassCastException(activity.toString() + " must be of type LoginScreenActivity");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		logger.debug("onCreateView");
		final View view = inflater.inflate(R.layout.eula, container, false);
		
		// If the license file is not in the assets, the web view stays empty but both buttons
		// still work.
		if(assetExists(getActivity().getApplicationContext(), "sap_eula.html")){
	    	WebView eulaWebView = (WebView) view.findViewById(R.id.eulaWebView);
	    	try {
				String eulaContentString = LoadFile("sap_eula.html"); 
				// The asset base URL lets relative links, images or styles in the HTML resolve
				// against the assets folder.
				eulaWebView.loadDataWithBaseURL("file:///android_asset/", eulaContentString, "text/html", "UTF-8", "");
			} catch (IOException e) {
				logger.error("Error Loading Asset", e);
			}
	    }
		
		eulaAcceptButton = (Button) view.findViewById(R.id.acceptEulaButton);
		eulaAcceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eulaAccepted();
			}
		});
		
		eulaDeclineButton = (Button) view.findViewById(R.id.declineEulaButton);
		eulaDeclineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eulaDeclined();
			}
		});
		
		return view;
	}
	
	private void eulaAccepted(){
		preferences.setEulaAccepted(true);
		// Dismissing while allowing state loss avoids an exception if the host has already saved
		// its state; recreate then runs the host's lifecycle again with the flag stored.
		dismissAllowingStateLoss();
		getActivity().recreate();
	}
	
	private void eulaDeclined(){
		// Declining writes nothing to preferences and closes the host activity.
		getActivity().finish();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Reads the named asset into a byte array sized by the stream's available count, copies it
	 * into a ByteArrayOutputStream and decodes it with the platform default charset through
	 * toString.
	 */
	public String LoadFile(String fileName) throws IOException {
	     //Create a InputStream to read the file into    
	    InputStream iS;
	    // get the file as a stream
	    iS = getResources().getAssets().open(fileName);
	    // create a buffer that has the same size as the InputStream  
	    byte[] buffer = new byte[iS.available()];
	    // read the text file as a stream, into the buffer
	    iS.read(buffer);
	    // create a output stream to write the buffer into
	    ByteArrayOutputStream oS = new ByteArrayOutputStream();
	    // write this buffer to the output stream
	    oS.write(buffer);
	    // Close the Input and Output streams
	    oS.close();
	    iS.close();
	    // return the output stream as a String
	    return oS.toString();
	}
	
	/**
	 * Lists the asset root once and keeps the result in fileList, so later calls are a simple list
	 * lookup. A name matches only if it sits at the top level of the assets folder under exactly
	 * that name.
	 */
	private boolean assetExists(Context context, String assetName){
    	//list assets once
    	if(fileList == null ){
    		am = context.getAssets();
    		try {
    			fileList = Arrays.asList(am.list(""));
    		} catch (IOException e) {
    			logger.error("Eula Asset does not exist!", e);
    		}
    	}
		return fileList.contains(assetName);
    }

	public LoginActivity getLoginScreenActivity()
	{
		return loginScreenActivity;
	}

	public void setLoginScreenActivity(LoginActivity loginScreenActivity)
	{
		this.loginScreenActivity = loginScreenActivity;
	}

}
