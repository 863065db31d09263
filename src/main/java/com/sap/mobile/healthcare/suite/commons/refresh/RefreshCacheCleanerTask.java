/*
 * Runs a cache refresh as a pooled background task. Before it runs, it reads demo mode and, if a
 * menu item was given, swaps the item's icon for a spinner view. In the background it invalidates
 * the model cache for one patient, or for every patient when no patient is given. Afterwards it
 * restores the menu item. Outside demo mode the application gets dispatchRefreshStarted before the
 * work and dispatchRefreshFinished after it. The demo flag read in onPreExecute decides both
 * dispatches.
 */
package com.sap.mobile.healthcare.suite.commons.refresh;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.ModelCacheControl;
import com.sap.mobile.healthcare.model.exceptions.CacheControlUnavailableException;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

public class RefreshCacheCleanerTask extends PooledAsyncTask<Void, Void, Void> {

	private static final SAPLogger logger = SAPLogManager
			.getCategoryLogger(RefreshCacheCleanerTask.class);

	private SuiteFramework application;
	private Preferences preferences;
	private ClientPatient clientPatient;

	/**
	 * Captured once on the UI thread in onPreExecute. doInBackground and onPostExecute reuse it,
	 * so the started and finished dispatches are either both sent or both skipped, even if the
	 * preference changes mid-run.
	 */
	private boolean demoModeEnabled;
	
	/**
	 * Stays null when the two-argument constructor is used; in that case no spinner is shown and
	 * nothing is restored.
	 */
	private MenuItem refreshMenuItem;
	
	public RefreshCacheCleanerTask(SuiteFramework application,
			ClientPatient clientPatient) {
		this.application = application;
		this.clientPatient = clientPatient;
		preferences = application.getPreferences();
	}

	public RefreshCacheCleanerTask(SuiteFramework application,
			ClientPatient clientPatient, MenuItem refreshMenuItem) {
		this.application = application;
		this.clientPatient = clientPatient;
		preferences = application.getPreferences();
		this.refreshMenuItem = refreshMenuItem;
	}

	@Override
	protected void onPreExecute() {
		demoModeEnabled = preferences.isDemoMode();
		if (refreshMenuItem != null) {
			LayoutInflater inflater = (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View refreshActionView = inflater.inflate(R.layout.refresh_action_view, null);
			ProgressBar spinnerProgressBar = (ProgressBar) refreshActionView.findViewById(R.id.refresh_progress);
			
			// The spinner copies the current icon drawable's bounds so it takes the icon's place;
			// this needs the menu item to have an icon.
			Rect refreshIconBounds = refreshMenuItem.getIcon().getBounds();
			spinnerProgressBar.setTop(refreshIconBounds.top);
			spinnerProgressBar.setLeft(refreshIconBounds.left);
			spinnerProgressBar.setBottom(refreshIconBounds.bottom);
			spinnerProgressBar.setRight(refreshIconBounds.right);
			
			refreshMenuItem.setActionView(refreshActionView);
		}
		if (!demoModeEnabled) {
			application.dispatchRefreshStarted();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {

		if (demoModeEnabled) {
			logger.debug("Demo Mode is enabled. Ignoring refresh.");
		}

		else {
			if (application == null) {
				logger
						.error("Error! SuiteFramework null! Aborting Refresh");
			}

			else {
				try {
					Model model = application.getModel();
					// A null model skips invalidation silently, with nothing logged, and the task
					// still completes normally.
					if (model != null) {
						ModelCacheControl cacheControl = model
								.getCacheControl();
						// A null patient means refresh everything: every patient's cache is
						// invalidated instead of one.
						if (clientPatient == null) {
							cacheControl.invalidateCacheOfAllPatients();
						}

						else {
							cacheControl.invalidateCacheOfPatient(clientPatient
									.getPatient());
						}
					}
				} catch (CacheControlUnavailableException e) {
					logger
							.error(
									"Error! CacheControl could not be retrieved! Cache Invalidation aborted!",
									e);
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		
		if (!demoModeEnabled) {
			application.dispatchRefreshFinished();
		}
		
		if (refreshMenuItem != null) {
			// Removing the action view brings back the menu item's normal icon.
			refreshMenuItem.setActionView(null);
		}
	}
}
