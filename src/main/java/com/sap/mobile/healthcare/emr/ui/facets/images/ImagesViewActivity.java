package com.sap.mobile.healthcare.emr.ui.facets.images;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;

/**
 * Base activity for the image viewers. Sets up a branded ActionBar in tab navigation mode and can show an
 * "All Images" and a "Key Images" tab.
 */

public abstract class ImagesViewActivity extends Activity implements ActionBar.TabListener {

	private android.app.ActionBar actionBar;
	private ActionBar.Tab allImagesTab;
	private ActionBar.Tab keyImagesTab;
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		setupActionBar();
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void setupActionBar(){
		// Depends on ImagesFacet.init having run earlier in the process; otherwise the branding
		// manager is null and this throws.
		BrandingManager brandingManager=ImagesFacet.getBrandingManager();
		actionBar = getActionBar();
		actionBar.setBackgroundDrawable(brandingManager.getActionBarDrawable());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getActionBarTitle());
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}
	
	/**
	 * Adds the "All Images" and "Key Images" tabs to the ActionBar.
	 */
	protected void addKeyImagesTab(){
		boolean defaultTabSelect = performDefaultTabSelection();

		actionBar = getActionBar();
		
		Resources resources = getResources();
		allImagesTab = actionBar.newTab().setText(resources.getString(R.string.picures_single_allImages))
				.setTabListener(this);
		keyImagesTab = actionBar.newTab().setText(resources.getString(R.string.picures_single_keyImages))
					.setTabListener(this);
	
		// With default selection, adding the first tab selects it and triggers
		// onAllImagesSelected. When false, no callback fires until selectAllImagesTab or
		// selectKeyImagesTab is called.
		if(defaultTabSelect){
			actionBar.addTab(allImagesTab);
			actionBar.addTab(keyImagesTab);
		} else {
			actionBar.addTab(allImagesTab, false);
			actionBar.addTab(keyImagesTab, false);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Any tab other than allImagesTab is treated as the key-images tab.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		if (tab == allImagesTab) {
			onAllImagesSelected();
		} else {
			onKeyImagesSelected();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	/**
	 * This does nothing until addKeyImagesTab has created the tabs.
	 */
	protected void selectAllImagesTab() {
		if (allImagesTab!=null) {
			allImagesTab.select();
		}
	}
	
	protected void selectKeyImagesTab() {
		if (keyImagesTab!=null) {
			keyImagesTab.select();
		}
	}
	
	protected abstract String getActionBarTitle();
	protected abstract void onAllImagesSelected();
	protected abstract void onKeyImagesSelected();

	/**
	 * Whether the ActionBar selects a tab by default when the tabs are added.
	 * @return true to let the ALL IMAGES tab be selected when added.
	 * <br>false to add both tabs without selecting one.
	 */
	protected abstract boolean performDefaultTabSelection();

}
