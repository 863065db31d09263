/*
 * Shows two side-by-side pagers over the same list of compare items, each with its own adapter and
 * line indicator, and the right pager starts one page ahead. A lock button decides whether the
 * image views on the two currently visible pages reference each other;
 * setupReferencingTouchImageViews redoes that linking after every page selection and every lock
 * change. The lock flag survives recreation and pause through savedLockState: onCreate reads it
 * from the bundle, onPause copies the live flag into it, and onResume applies it. While the
 * activity is resumed, the screen orientation is pinned to the current one, and onPause releases
 * it to the user setting.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.compare;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.utils.ScreenUtils;
import com.sap.mobile.healthcare.emr.ui.facets.images.ImagesFacet;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.TouchImageView;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

public class ImagesCompareActivity 
extends 		FragmentActivity {
	
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(ImagesCompareActivity.class);

	/** value that represents the locked state internally */
	private static final boolean LOCK_ACTIVE = true;
	
	/**
	 * Two adapters over the same list, so each pager keeps its own fragment cache and current
	 * position.
	 */
	private ImagesCompareAdapter leftImagesCompareAdapter;
	private ImagesCompareAdapter rightImagesCompareAdapter;
	
	private ViewPager leftImageCompareViewPager;
	private ViewPager rightImageCompareViewPager;
	
	private ImagesCompareLinePageIndicator leftPageIndicator;
	private ImagesCompareLinePageIndicator rightPageIndicator;
	
	/**
	 * Shows the locked or unlocked drawable, which setLockState swaps.
	 */
	private ImageButton compareLockButton;
	
	/** lock status for the images compare view*/
	private boolean lockActive;
	
	/**
	 * Image view of the page last seen on the left, kept so its partner reference can be cleared
	 * when the page or the lock changes.
	 */
	private TouchImageView leftTouchImageView;
	
	private TouchImageView rightTouchImageView;
	
	/** key for managing retained lock state */
	private static final String RETAINED_LOCKED_STATE = "retainedLockedState"; 
	
	/**
	 * Lock state read back from the saved bundle in onCreate or kept in onPause, and applied in onResume, once the
	 * pagers and the lock button exist.
	 */
	boolean savedLockState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setupActionBar();
	    
	    setContentView(R.layout.images_compare);
	    
	    // The extra must be present: cdo is dereferenced right away, so a missing extra throws a
	    // NullPointerException here.
	    ImagesCompareDataObject cdo = (ImagesCompareDataObject) getIntent().getSerializableExtra(ImagesCompareDataObject.COMPARE_DATA_OBJECT);
	    
	    this.leftImagesCompareAdapter 	= new ImagesCompareAdapter(getSupportFragmentManager(), cdo.getImageCompareList());
	    this.rightImagesCompareAdapter 	= new ImagesCompareAdapter(getSupportFragmentManager(), cdo.getImageCompareList());
	    
	    this.leftImageCompareViewPager = (ViewPager) findViewById(R.id.left_images_viewpager);
	    leftImageCompareViewPager.setAdapter(leftImagesCompareAdapter);
	    
	    this.leftPageIndicator = (ImagesCompareLinePageIndicator) findViewById(R.id.left_line_page_indicator);
	    this.leftPageIndicator.setViewPager(leftImageCompareViewPager);
	    // A new page on either side means new visible image views, so the lock partners are linked
	    // again.
	    this.leftPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			    logger.debug("onPageSelected: (left)" + position);
			    setupReferencingTouchImageViews();
			}
			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			    logger.debug("onPageScrollStateChanged: (left)" + state);
			}
	    });
	    
	    this.rightImageCompareViewPager = (ViewPager) findViewById(R.id.right_images_viewpager);
	    rightImageCompareViewPager.setAdapter(rightImagesCompareAdapter);
	    
	    this.rightPageIndicator = (ImagesCompareLinePageIndicator) findViewById(R.id.right_line_page_indicator);
	    this.rightPageIndicator.setViewPager(rightImageCompareViewPager);
	    this.rightPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
	            logger.debug("onPageSelected: (right)" + position);
	            setupReferencingTouchImageViews();
			}
			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
	            logger.debug("onPageScrollStateChanged: (right)" + state);
			}
	    });
	    
	    // The right side starts at index 1, so the two sides open on items 0 and 1; with a
	    // one-item list, ViewPager clamps this to page 0.
	    rightImageCompareViewPager.setCurrentItem(1);

	    
	    compareLockButton = (ImageButton) findViewById(R.id.compare_lock_button);
	    compareLockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLockState();	
			}
		});
	    
		// Only stores the flag here; onResume applies it. On a first start, savedLockState keeps
		// its default of false, so the view opens unlocked.
		if (savedInstanceState != null) {
		    this.savedLockState = savedInstanceState.getBoolean(RETAINED_LOCKED_STATE);
		    logger.debug("Saved Lock State: " + this.savedLockState);
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Pins the orientation to the one in use while visible; onPause undoes this.
		this.setRequestedOrientation(ScreenUtils.getScreenOrientation(this));
		logger.debug("Resuming Activity");
		// Applies the pending lock, which also sets the button icon and links or unlinks the image
		// views.
		this.setLockState(this.savedLockState);
	}
	
	/**
	 * Uses the facet's branding drawable for the bar and enables the up arrow, which
	 * onOptionsItemSelected handles.
	 */
	private void setupActionBar() {
	    BrandingManager brandingManager = ImagesFacet.getBrandingManager();
        final ActionBar actionBar = this.getActionBar();
        actionBar.setBackgroundDrawable(brandingManager.getActionBarDrawable());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    }
	
	// allow back navigation
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Up navigation closes this activity instead of going to a parent.
		if (item.getItemId() == android.R.id.home) {
	        finish();
	    }
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Keeps the live flag so that the onResume which follows a pause puts the same lock state
		// back.
		this.savedLockState = this.isLockActive();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
	
	@Override
	protected void onDestroy() {
		logger.debug("onDestroy called!");
		super.onDestroy();
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Writes the live flag under RETAINED_LOCKED_STATE so onCreate can read it after the
		// activity is recreated.
		savedInstanceState.putBoolean(RETAINED_LOCKED_STATE, this.isLockActive());
	}
	
	private void toggleLockState() {
		this.setLockState(!this.isLockActive());
	}
	
	/**
	 * Stores the flag first, because setupReferencingTouchImageViews reads it through isLockActive
	 * to decide whether to link.
	 */
	private void setLockState(boolean state) {
		this.setLockActive(state);
		
		if (state) {
			this.compareLockButton.setImageDrawable(this.getResources().getDrawable(R.drawable.locked));
		} else {
			this.compareLockButton.setImageDrawable(this.getResources().getDrawable(R.drawable.unlocked));
		}
		
		this.setupReferencingTouchImageViews();
	}
	
	/**
	 * Clears the partner references on the previously remembered views so an off-screen view keeps
	 * no partner. It then takes each pager's current index, gets that fragment from its adapter
	 * and reads its image view. For example, with the left pager on 0 and the right pager on 1, it
	 * pairs fragment 0's view with fragment 1's view.
	 */
	public void setupReferencingTouchImageViews() {
		if (this.leftTouchImageView != null) {
			this.leftTouchImageView.setReferencingTouchImageView(null);
		}
		if (this.rightTouchImageView != null) {
			this.rightTouchImageView.setReferencingTouchImageView(null);
		}

		int leftImageIndex = this.leftImageCompareViewPager.getCurrentItem();
		ImagesCompareFragment currentLeftImagesCompareFragment = (ImagesCompareFragment) this.leftImagesCompareAdapter.getItem(leftImageIndex);
		this.leftTouchImageView = currentLeftImagesCompareFragment.getClientImageView();
		
		int rightImageIndex = this.rightImageCompareViewPager.getCurrentItem();
		ImagesCompareFragment currentRightImagesCompareFragment = (ImagesCompareFragment) this.rightImagesCompareAdapter.getItem(rightImageIndex);
		this.rightTouchImageView = currentRightImagesCompareFragment.getClientImageView();

		// Links both ways only when both views exist; a fragment whose view is not yet created
		// returns null from getClientImageView.
		if (this.leftTouchImageView != null && this.rightTouchImageView != null) {
			if (this.isLockActive()) {
				logger.debug("Lock is active! We try to set referencing touch image views!");
				this.leftTouchImageView.setReferencingTouchImageView(this.rightTouchImageView);
				this.rightTouchImageView.setReferencingTouchImageView(this.leftTouchImageView);
			} else {
				logger.debug("Lock is inactive! We try to reset referencing touch image views!");
				this.leftTouchImageView.setReferencingTouchImageView(null);
				this.rightTouchImageView.setReferencingTouchImageView(null);
			}
		}
		else {
			// With a view missing, nothing is linked, and the references stay cleared until the
			// next page change or lock change.
			if (this.leftTouchImageView == null)
				logger.error("leftTouchImageView is null!");

			if (this.rightTouchImageView == null)
				logger.error("rightTouchImageView is null!");
		}
	}

	public boolean isLockActive() {
		return this.lockActive;
	}

	public void setLockActive(boolean lockActive) {
		this.lockActive = lockActive;
	}

}
