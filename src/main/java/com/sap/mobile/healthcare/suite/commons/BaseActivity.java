/*
 * Supplies the shared behaviour of suite activities. onCreate pulls the model, current user,
 * branding, preferences and user settings from the SuiteFramework application, then styles the
 * action bar and, if enabled, hooks into PerformanceLogger. The options menu is built from
 * resources plus optional support-file, performance and refresh items, and onOptionsItemSelected
 * routes each item to logout, settings, upload, refresh or stopping the interaction step. The
 * activity is a refresh listener between onResume and onStop. Subclasses supply the patient to
 * refresh, the home action and whether home shows as up.
 */
package com.sap.mobile.healthcare.suite.commons;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.commons.usersettings.UserSettings;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.suite.commons.refresh.RefreshCacheCleanerTask;
import com.sap.mobile.healthcare.suite.commons.refresh.RefreshListener;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.preferences.PreferencesActivity;
import com.sap.mobile.healthcare.suite.supportfiles.SupportfileUploadFragment;
import com.sap.mobile.healthcare.util.logging.PerformanceLogger;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

/**
 * Base class for activities within the suite. 
 */
public abstract class BaseActivity extends Activity implements PerformanceLogger.InteractionStepListener, RefreshListener {

	/**
	 * These protected fields are filled in onCreate from the application, so subclasses may read
	 * them only after super.onCreate has run.
	 */
	protected User user;
	protected SuiteFramework application;
	protected Model model;
	protected AlertDialog supportfileUploadDialog;
	/**
	 * Built on the first logout request that needs confirmation and reused afterwards.
	 */
	protected AlertDialog logoutDialog;
	protected BrandingManager brandingManager;
	protected Preferences preferences;
	protected UserSettings userSettings;
	
	/**
	 * Name of the interaction step to show in the menu; null means no performance item is added.
	 */
	private String performanceMeasurementCurrentInteractionStep;
	/**
	 * True after the last callback was a stop; picks the start icon and the " stopped." title
	 * suffix.
	 */
	private boolean stopped = false;
	
	/**
	 * Id of the performance menu item added in code; onOptionsItemSelected tests the resource ids
	 * first, so a resource id with this value would be handled by that branch instead.
	 */
	private static final int STOP_INTERACTION_STEP_ACTION = 5344;
	
	/**
	 * Fragment tag used to find and replace an upload dialog that is already shown.
	 */
	private static final String TAG_SUPPORTFILE_UPLOAD_DIALOG = "supportfileUploadDialog";
	
	private static final SAPLogger logger = SAPLogManager.getCategoryLogger(BaseActivity.class);
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the application class to be SuiteFramework; otherwise a
		// ClassCastException ends onCreate.
		application = (SuiteFramework)getApplication();
		
		model = application.getModel();
		user = application.getModel().getUserSession().getUser();
		brandingManager = application.getBrandingManager();
		preferences = application.getPreferences();
		userSettings = application.getUserSettings();
		
		// Must follow the assignments above, since setupActionBar reads brandingManager and
		// initializePerformanceMeasurements reads preferences.
		setupActionBar();
		
		initializePerformanceMeasurements();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration happens on every resume but removal only in onStop, so a paused but not yet
		// stopped activity is still registered.
		application.registerRefreshListener(this);
	}
	
	@Override
	public void onStop() {
		application.deregisterRefreshListener(this);
		super.onStop();
	}

	/**
	 * Runs inside onCreate, so a subclass's shouldDisplayHomeAsUp is called before any subclass
	 * code placed after super.onCreate and must not depend on state set there.
	 */
	private void setupActionBar() {
		// getActionBar returns null when the theme provides no action bar, so subclasses need a
		// theme that has one.
		final ActionBar actionBar = getActionBar();
		
		actionBar.setBackgroundDrawable(brandingManager.getActionBarDrawable());
		
		// set display home as up to shouldDisplayHomeAsUp()
		actionBar.setDisplayHomeAsUpEnabled(shouldDisplayHomeAsUp());		
	}
	
	private void initializePerformanceMeasurements() {
		logger.debug("Performance logging enabled: " + preferences.isPerformanceLoggingEnabled());
		// When disabled nothing is registered and the step field stays null, so the menu never
		// shows a performance item.
		if (preferences.isPerformanceLoggingEnabled()) {
			logger.debug("Performance logging is enabled, registering activity as interactionsteplistener.");
			
			// when performance logging is enabled, register itself as an interaction step listener
			PerformanceLogger.getInstance().setEnabled(this, true);
			PerformanceLogger.getInstance().setInteractionStepListner(this);
			
			// show interaction step in menu if one is already active
			showPerformanceMeasurementInteractionStepInMenu(PerformanceLogger.getInstance().getCurrentInteractionStep());
		}
	}
	
	@Override
	public void onInteractionStepStarted(String interactionStep) {
		logger.debug("onInteractionStepStarted: " + interactionStep);
		
		// The flag is cleared before the menu is invalidated so the rebuilt item shows the stop
		// icon and no suffix.
		stopped = false;
		
		showPerformanceMeasurementInteractionStepInMenu(interactionStep);
	}

	@Override
	public void onInteractionStepStopped(String interactionStep) {
		logger.debug("onInteractionStepStopped: " + interactionStep);
		
		// Marking the step stopped keeps the item visible, now with the start icon and a "
		// stopped." suffix, rather than removing it.
		stopped = true;
		
		showPerformanceMeasurementInteractionStepInMenu(interactionStep);
	}
	
    private void showPerformanceMeasurementInteractionStepInMenu(String interactionStep) {
    	// invalidateOptionsMenu makes the framework call onCreateOptionsMenu again, which reads
    	// this field in addPerformanceMeasurementMenuItem.
    	performanceMeasurementCurrentInteractionStep = interactionStep;
    	
    	// rebuild the option menu
        invalidateOptionsMenu();
	}

    /**
     * Show the confirm logout dialog.
     * If configured in preferences, the user is shown a confirmation dialog when trying to logout
     * of the application.  
     * If disabled in preferences, the user is taken straight to the logout screen.
     */
    protected void showLogoutConfirmationDialog() {
		// When confirmation is off, logout runs at once without any dialog.
		if (preferences.isConfirmLogout()) {            			
			// The dialog is built once, so later calls show the same instance.
			if (logoutDialog == null) {
				logoutDialog = new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.logout_confirm)
					.setPositiveButton(R.string.confirm_logout_yes_button_label, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) {
							application.logout();
						}})
					.setNegativeButton(R.string.confirm_logout_no_button_label, new DialogInterface.OnClickListener() {
						// The negative button does nothing itself; AlertDialog dismisses the
						// dialog after a button's listener runs.
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Cancel */
						}})
							.create();
			}
			
            logoutDialog.show();
			
		} else {
			application.logout();
		}
    }
    
	/**
	 * Navigates to the preferences activity.
	 */
	protected void showSettings() {
		Intent settings = new Intent(this, PreferencesActivity.class);
		startActivity(settings);
	}
    
	/*
	 * Handle menu item selection
	 */
	@Override	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for each item handled here; only unknown items take the superclass result.
		boolean ok = true;
		if (item.getItemId() == R.id.refreshMenuItem) {
			onActionBarRefreshMenuItemPressed(item);
		} else if (item.getItemId() == android.R.id.home) {
			onActionBarHomePressed();
		} else if (item.getItemId() == R.id.menu_supportfile_upload) {
			showUploadSupportfileDialog();
		} else if (item.getItemId() == R.id.menu_settings) {
			showSettings();
		} else if (item.getItemId() == R.id.menu_logout) {
			showLogoutConfirmationDialog();
		} else if (item.getItemId() == STOP_INTERACTION_STEP_ACTION) {
			// Selecting the performance item always asks PerformanceLogger to stop the current
			// step, even when the item already shows it as stopped.
			PerformanceLogger.getInstance().stopInteractionStep();
		} else {
			ok = super.onOptionsItemSelected(item);
		}
		return ok ;
	}
	
	/*
	 * Create the activity menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Items are added in this order: main menu, performance item, support-file upload,
		// refresh.
		inflater.inflate(R.menu.main_menu, menu);
        
        addPerformanceMeasurementMenuItem(menu);

        addSupportFileUploadMenuItem(menu, inflater);
        
        addRefreshMenuItem(menu, inflater);

        return super.onCreateOptionsMenu(menu);
	}
	
    /**
     * Adds refresh menu item.
     * 
     * @param menu
     * @param inflater
     */
	private void addRefreshMenuItem(Menu menu,
			MenuInflater inflater) {
        inflater.inflate(R.menu.refresh, menu);
	}
	
    /**
     * Adds menu item for support file upload which is configurable
     * 
     * @param menu
     * @param inflater
     */
	private void addSupportFileUploadMenuItem(Menu menu,
			MenuInflater inflater) {
        if (preferences.isSupportfileUploadEnabled()) {
        	inflater.inflate(R.menu.supportfile_upload_menu, menu);
        }
	}

    private void addPerformanceMeasurementMenuItem(Menu menu) {
		if (performanceMeasurementCurrentInteractionStep != null) {
			logger.debug("Building option menu for interaction step: " + performanceMeasurementCurrentInteractionStep);
			
			String title = "Performance Logging";
			
			// The resource title given here is replaced by setTitle below; for a running step
			// named Login the title reads "Performance Logging: Login", and after a stop
			// "Performance Logging: Login stopped."
			MenuItem perfMenu = menu.add(Menu.NONE, STOP_INTERACTION_STEP_ACTION, Menu.NONE, R.string.perflog);
			// Shows the start icon once the step is stopped and the stop icon while it runs.
			perfMenu.setIcon(stopped ? R.drawable.ic_action_perflog_start : R.drawable.ic_action_perflog_stop);
			perfMenu.setTitle(title + ": " + performanceMeasurementCurrentInteractionStep + (stopped ? " stopped." : ""));
			perfMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}
    
    private void showUploadSupportfileDialog() {
    	FragmentManager fragmentManager = getFragmentManager();
    	Fragment fragment = fragmentManager.findFragmentByTag(TAG_SUPPORTFILE_UPLOAD_DIALOG);
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	// Removing an existing dialog in the same transaction means a second request replaces the
    	// shown dialog instead of stacking another.
    	if (fragment != null) {
    		fragmentTransaction.remove(fragment);
    	}
    	// Adding to the back stack lets the back key undo the transaction.
    	fragmentTransaction.addToBackStack(null);
    	
    	//Create and show the dialog.
        SupportfileUploadFragment uploadFragment = new SupportfileUploadFragment();
        // DialogFragment.show adds the fragment under the tag and commits the transaction.
        uploadFragment.show(fragmentTransaction, TAG_SUPPORTFILE_UPLOAD_DIALOG);
	}
    
	protected void onActionBarRefreshMenuItemPressed(MenuItem refreshMenuItem) {
		logger.debug("OnActionBarRefreshMenuItemPressed.");
    	
		logger.debug("Refreshing cache...");
		
		// A null patient from the subclass means the cache is refreshed for all patients, as the
		// log below states.
		ClientPatient patientToRefreshCacheFor = getCurrentPatientForRefresh();
		if (patientToRefreshCacheFor == null)
		{
			logger.debug("Refreshing cache for ALL patients!");
		}
		
    	RefreshCacheCleanerTask refreshTask =new RefreshCacheCleanerTask(application, patientToRefreshCacheFor, refreshMenuItem);
        // The task runs on the shared pooled executor with no arguments; its inputs, including the
        // pressed menu item, come through the constructor.
        refreshTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor(), new Void[0]);
	}
	
	/**
	 * Returns the current patient needed for refreshing data within the action bar.
	 * @return the current patient on the view.
	 */
	protected abstract ClientPatient getCurrentPatientForRefresh();

	/**
	 * Handles the pressing of the home icon.
	 */
	protected abstract void onActionBarHomePressed();

	/**
	 * Sets if the "Home as Up" application icon should be displayed.
	 */
	protected abstract boolean shouldDisplayHomeAsUp();
}
