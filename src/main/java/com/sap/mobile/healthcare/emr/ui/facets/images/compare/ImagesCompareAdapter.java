/*
 * Supplies ImagesCompareFragment pages for a list of compare items. It keeps its own map from
 * position to fragment, so getItem returns the same instance for a position until destroyItem
 * drops it. The activity relies on this to reach the fragment on screen.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.compare;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.HashMap;
import java.util.List;

/**
 * The Adapter governing the collection of Fragments.
 */
public class ImagesCompareAdapter 
extends 	FragmentStatePagerAdapter {

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(ImagesCompareAdapter.class);
	
	private List<ImagesCompareItem> imageCompareItemList = null;
	
	/**
	 * Filled by getItem and emptied per position by destroyItem, so it holds only fragments that
	 * have not been destroyed.
	 */
	private HashMap<Integer, ImagesCompareFragment> fragmentsByPosition;
	
	public ImagesCompareAdapter(FragmentManager fragmentManager, List<ImagesCompareItem> imageCompareItemList) {
		super(fragmentManager);
		
		this.imageCompareItemList = imageCompareItemList;
		
		this.fragmentsByPosition = new HashMap<>();
	}

	@Override
	public Fragment getItem(int position) {
		ImagesCompareFragment fragment = this.fragmentsByPosition.get(position);

		if (fragment != null) {
			logger.debug("Found cached fragment.");
		} else {
			logger.debug("Did not find cached fragment. Creating new one.");
			
			// Position must be within the list, or List.get throws.
			fragment = new ImagesCompareFragment(this.imageCompareItemList.get(position));

			this.fragmentsByPosition.put(position, fragment);
		}

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing the entry makes a later getItem at this position build a fresh fragment. If
		// nothing was cached there, remove returns null and the log shows null.
		ImagesCompareFragment removedFragment = this.fragmentsByPosition.remove(position);
		logger.debug("Removed Fragment: " + removedFragment);
		
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		// The page count is the list size, so an empty list gives a pager with no pages.
		return this.imageCompareItemList.size();
	}
}
