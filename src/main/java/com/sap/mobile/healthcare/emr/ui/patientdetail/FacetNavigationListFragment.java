/*
 * Shows a patient's facets as a single-choice list under a patient header, with a button that
 * animates the panel between two widths and a mode for reordering facets by drag and drop.
 * onCreateView inflates and wires the subviews, and initialize must come after it because it sets
 * the button background, the width and the header on views that onCreateView found. setFacets
 * installs the adapter that the click, drag and drop callbacks all read. FacetNavigationListView
 * reports finger movement here, this fragment moves rows in the adapter, and the save button hands
 * the new order to the FacetNavigationListener. The expanded flag is read from and written to
 * UserPreferences under one key.
 */
package com.sap.mobile.healthcare.emr.ui.patientdetail;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.preferences.UserPreferences;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor;
import com.sap.mobile.healthcare.model.R;
import com.sap.mobile.healthcare.model.services.patientheaders.PatientHeader;
import com.sap.mobile.healthcare.suite.commons.BaseFragment;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.patientlist.ViewHolderBase;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;
import java.util.logging.Level;

/**
 * The FacetNavigationListFragment implements the facet navigation of the patient details.
 * For this the fragment has to be passed a list of FacetDescriptors.
 */
public class FacetNavigationListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DragListener, DropListener, ClientPatient.ClientPatientListener {

	/**
	 * The layout of this fragment.
	 */
       private static final int MAIN_LAYOUT = R.layout.patient_detail_navigation;

	/**
	 * Expand and collapse icon.
	 */
	private static final int EXPAND_ICON = R.drawable.expand, COLLAPSE_ICON = R.drawable.collapse;

       /**
        * Preference key for the expanded flag; getExpandedState reads it at start and
        * storeExpandedState writes it on every toggle.
        */
       private static final String FACET_NAVIGATION_EXPANDED_STATE = "com.sap.mobile.healthcare.emr.facetnavigation.FACET_MENU_EXPANDED";

	/**
	 * The SAPLogger.
	 */	
	private static final SAPLogger logger = SAPLogger.getLocationLogger(FacetNavigationListFragment.class);
	
	/**
	 * The adapter for the ListView.
	 */
	private FacetNavigationAdapter adapter;
	
	/**
	 * The facet navigation listener.
	 */
	private FacetNavigationListener facetNavigationListener;
	
	/**
	 * The navigation area composed of an icon and a list of facets.
	 */
	private View mainView;
	
	/**
	 * Interface implemented by FacetNavigationListener.
	 */
	public interface FacetNavigationListener {
		
		/**
		 * Called when the a facet was selected.
		 * @param facetDescriptor The FacetDescriptor of the selected facet.
		 */
		public void onFacetSelected(FacetDescriptor facetDescriptor);
		
		/**
		 * Called on touch down of the navigation header.
		 */
		public void onNavigationHeaderPressed();
		
		/**
		 * Called on touch up of the navigation header.
		 */
		public void onNavigationHeaderReleased();
		
		/**
		 * Called when the user has reordered the facet list. 
		 * This event is triggered when the reordering user interface is left. 
		 * 
		 * @param facetList 
		 * 		the ordered list of facet descriptors
		 */
		public void onFacetListReordered(List<FacetDescriptor> facetList);
		
	}
		
	/**
	 * ExpandCollapse. Determined at startup and toggled by the expand collapse button.
	 */
	private boolean expanded = true;
	
	/**
	 * The dragged from position within the reorder functionality of this fragment.
	 */
	private int draggedFromPosition;
	
	/**
	 * The container containing the facet list header if any.
	 */
	private LinearLayout facetNavigationListHeaderContainer;
	
	/**
	 * The ListView. Is main content of this fragment
	 */
	private FacetNavigationListView facetNavigationListView;
	
	/**
	 * The expand collapse button container.
	 */
	private View expandCollapseButton;
	
	/**
	 * The patient of this view.
	 */
	private ClientPatient patient;
	
	/**
	 * The applied patient header
	 */
       private PatientHeader patientHeader;

	/**
	 * Indicator whether reordering of facets is enabled.
	 */
	private boolean reorderingEnabled = true;
	
	/**
	 * The userPreferences, needed for storage of expanded state
	 */
	private UserPreferences userPreferences;
	
	/**
	 * The ImageView of the expand collapse button.
	 */
	private ImageView expandCollapseButtonImageView;
	
	/**
	 * The ViewHolderBase of the header view.
	 */
	private ViewHolderBase<ClientPatient> headerViewHolder;
	
	/**
	 * The save reordered facets button.
	 */
	private Button facetReorderSaveButton;

	/**
	 * The brandingmanager.
	 */
	private BrandingManager brandingManager;
	
	/**
	 * The spinner representing current loading state.
	 */
	private ProgressBar facetsLoadingSpinner;

	/**
	 * Widths are read before the subviews are wired, and the view is returned without any patient
	 * data; initialize fills that in later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mainView is kept because the width setup and both animations resize it through its
		// layout params.
		mainView = inflater.inflate(MAIN_LAYOUT, container, false);
		initializeExpandCollapseWidths();
		initializeSubviews(mainView);	
		return mainView;
	}
	
	@Override
	public void onDestroyView(){
		// Unregisters so that patient changes no longer reach updateHeaderView once the view is
		// gone.
		patient.removeListener(this);
		super.onDestroyView();
	}

	/**
	 * Binds the fragment to one patient and must run after onCreateView, because the steps below
	 * use expandCollapseButton, mainView and the header container. A null patient or branding
	 * manager throws IllegalArgumentException. userPreferences is read unless forceCollapsedStart
	 * is true, and it is written on every toggle. headerViewHolder may be null, and then no header
	 * is shown.
	 */
	public void initialize(ClientPatient patient, 
			               BrandingManager brandingManager,
			               UserPreferences userPreferences,
			               ViewHolderBase<ClientPatient> headerViewHolder,
			               boolean forceCollapsedStart) {
		if(patient==null) {
			throw new IllegalArgumentException("ClientPatient instance is null. Make sure you have passed it using passArguments(...)");
		}
		
		if (brandingManager==null) {
			throw new IllegalArgumentException("BrandingManager instance is null. Make sure you have passed it using passArguments(...)");
		}	
		
		this.patient=patient;
		// While registered, onPatientModified refreshes the header whenever this patient changes,
		// until onDestroyView removes the listener.
		patient.addListener(this);
		this.brandingManager=brandingManager;	
		this.userPreferences=userPreferences;
		
		// The expanded flag must be settled before initializeWidth, which narrows the panel only
		// when it is collapsed.
		initializeExpandedState(forceCollapsedStart);
		initializeWidth();					
		initializeHeaderView(headerViewHolder);
	}

	private void initializeHeaderView(ViewHolderBase<ClientPatient> headerViewHolder) {			
		this.headerViewHolder=headerViewHolder;					
		// Filling right away shows the current data without waiting for a patient change event.
		updateHeaderView(patient); // Initialize with the current patient data
	}
	
	private void initializeExpandedState(boolean forceCollapsedStart) {
		expandCollapseButton.setBackgroundDrawable(brandingManager.getStateListDrawableBackground());	
		// A forced collapse wins over the stored preference. Otherwise the stored flag is used,
		// and expanded is the default when nothing has been saved.
		if((forceCollapsedStart)){
			this.expanded=false;
		}else{
			this.expanded=getExpandedState(true);
		}
	}
	
	/**
	 * Only the collapsed case needs work; an expanded start leaves the inflated width and the
	 * collapse icon set in initializeExpandCollapseButton as they are.
	 */
	private void initializeWidth() {
		boolean isCollapsed = (!expanded);
		if (isCollapsed) {
			mainView.getLayoutParams().width = collapsedWidth;
			expandCollapseButtonImageView.setImageResource(EXPAND_ICON);
		}
	}	

	/**
	 * Takes the patient as a parameter so that updatePatientHeader can pass a wrapped patient
	 * instead of the field. It does nothing without a header holder. Otherwise it fills the holder
	 * and swaps its base view into the container, removing the old child first so the same base
	 * view is never added twice.
	 */
	private void updateHeaderView(ClientPatient patient) {
		if(headerViewHolder!=null){
			View headerView=headerViewHolder.getBaseView();
			headerViewHolder.fill(patient);			
			facetNavigationListHeaderContainer.removeAllViews();
			facetNavigationListHeaderContainer.addView(headerView);
		}
	}
	
	/**
	 * Only gates starting a new reorder session on long press; a session already running continues
	 * until the save button ends it.
	 */
	public void setReorderingEnabled(boolean enabled) {
		reorderingEnabled = enabled;
	}
	
	/**
	 * Sets the list of facets to the FacetNavigationListView.
	 * @param facetDescriptors List of facets that are displayed in the list.
	 */
	public void setFacets(List<FacetDescriptor> facetDescriptors) {
		// Before attachment there is no activity to supply a LayoutInflater, so the call is
		// dropped and the facets are not kept for later.
		if (getActivity()==null) { 
			logger.warn("Warning! Facet Navigation Fragment is not attached yet. Activity is still null. Returning from setFacets without doing anything."); 
			return; 
		}
		// A non-empty list builds a new adapter on each call, and select, clicks, drags and the
		// save button all read that adapter. A null or empty list counts as still loading: the
		// spinner shows and the list is emptied.
		if (facetDescriptors != null && !facetDescriptors.isEmpty()) {	
			hideLoadingSpinner();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			adapter = new FacetNavigationAdapter(brandingManager, facetDescriptors, inflater);
			facetNavigationListView.setAdapter(adapter);			
		} else {
			logger.warn("Warning! List of facet descriptors is null or empty. Showing loading progress instead.");
			showLoadingSpinner();
			facetNavigationListView.setAdapter(null);
		}
	}	

	/**
	 * Both spinner helpers change visibility only when it differs from the target, so repeated
	 * calls do nothing. Hiding uses GONE, so the spinner then takes no space.
	 */
	private void showLoadingSpinner() {
		if(facetsLoadingSpinner.getVisibility()!=View.VISIBLE){
			facetsLoadingSpinner.setVisibility(View.VISIBLE);
		}		
	}
	
	private void hideLoadingSpinner() {
		if(facetsLoadingSpinner.getVisibility()==View.VISIBLE){
			facetsLoadingSpinner.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Selects/Highlights the supplied {@link FacetDescriptor} in the {@link FacetNavigationListFragment}
	 * 
	 * @param facet The facet that should be selected in this view 
	 */
	public void select(FacetDescriptor facet) {
		// The position comes from the current adapter, so setFacets must have installed one.
		// Checking the row relies on single-choice mode to highlight it, and the scroll brings it
		// into view.
		int position = adapter.getPosition(facet);
		facetNavigationListView.setItemChecked(position, true);
		facetNavigationListView.smoothScrollToPosition(position);
	}	

	/**
	 * Sets the listener for the facet navigation.
	 * @param listener listener for the facet navigation fragment
	 */
	public void setListener(FacetNavigationListener listener) {
		this.facetNavigationListener = listener;
	}
	
	/**
	 * Holds the state chosen in initialize or set by the last toggle, even while an animation is
	 * still running.
	 */
	public boolean isExpanded() {
		return expanded;
	}
	
	/**
	 * The collapsed and expanded width of the view.
	 */
	private int expandedWidth, collapsedWidth;	
	
	/**
	 * getDimension returns pixels as a float and the cast truncates it, so for example 180.75
	 * becomes 180. Both values bound the width animations, and collapsedWidth also sets the width
	 * for a collapsed start.
	 */
	private void initializeExpandCollapseWidths() {
		expandedWidth = (int) getResources().getDimension(R.dimen.facet_navigation_list_width_expanded);
		collapsedWidth = (int) getResources().getDimension(R.dimen.facet_navigation_list_width_collapsed);
		if (logger.isLoggable(Level.FINE)) {
			logger.debug("Expanded Width:  " + expandedWidth);
			logger.debug("Collapsed Width: " + collapsedWidth);
		}
	}	
	
	/**
	 * Each step finds its view in the inflated layout and stores it in a field that later code
	 * reads.
	 */
	private void initializeSubviews(View mainView) {
		initializeLoadingSpinner(mainView);
		initializeReorderSaveButton(mainView);	
		initializeExpandCollapseButton(mainView);
		initializeFacetNavigationHeader(mainView);
		initializeFacetNavigationList(mainView);
	}
	
	private void initializeLoadingSpinner(View mainView) {
		facetsLoadingSpinner = (ProgressBar) mainView.findViewById(R.id.facets_loading_spinner);
	}
	
	private void initializeReorderSaveButton(View mainView) {
		facetReorderSaveButton = (Button) mainView.findViewById(R.id.saveFacetReorderingButton);
		facetReorderSaveButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {				
				// Reordering is ended before the listener gets the list, so drag mode is already
				// off and the save button hidden when onFacetListReordered runs. The list passed
				// is the adapter's current order.
				stopReordering();
				if (facetNavigationListener != null) {
					facetNavigationListener.onFacetListReordered(adapter.getFacets());
				}
			}
		});
		// Hidden until a long press starts reordering.
		facetReorderSaveButton.setVisibility(View.GONE);
	}
	
	private void initializeExpandCollapseButton(View mainView) {
		expandCollapseButton = mainView.findViewById(R.id.expand_collapse_button);
		expandCollapseButtonImageView = (ImageView) mainView.findViewById(R.id.expand_collapse_button_image_view);
		// The collapse icon is the default for a wide start; initializeWidth swaps it when
		// starting collapsed.
		expandCollapseButtonImageView.setImageResource(COLLAPSE_ICON);
		expandCollapseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {								
				toggleExpanded();
			}
		});
	}

	/**
	 * The animation is chosen from the old state before the flag flips, and the icon and stored
	 * preference follow the new state. For example, when expanded is true, it plays the collapse
	 * animation, sets expanded to false, shows the expand icon and stores false.
	 */
	private void toggleExpanded() {
		if (expanded) {
			playCollapseAnimation();
		} else {
			playExpandAnimation();
		}
		expanded = !expanded;
		expandCollapseButtonImageView.setImageResource((expanded ? COLLAPSE_ICON : EXPAND_ICON));  
		storeExpandedState(expanded);
	}

	/**
	 * Animates the width from collapsedWidth to expandedWidth over 150 ms. Each frame writes the
	 * width into the layout params and then calls requestLayout, because changing the params alone
	 * does not re-measure the view.
	 */
	private void playExpandAnimation() {		
		ValueAnimator anim = ValueAnimator.ofInt(collapsedWidth, expandedWidth);
		anim.setDuration(150);						
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	            mainView.getLayoutParams().width = (Integer) animation.getAnimatedValue();
	            mainView.requestLayout();
	        }
	    });
		anim.start();
	}

	/**
	 * Same as playExpandAnimation but runs from expandedWidth down to collapsedWidth.
	 */
	private void playCollapseAnimation() {						
		ValueAnimator anim = ValueAnimator.ofInt(expandedWidth, collapsedWidth);
		anim.setDuration(150);						
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	            mainView.getLayoutParams().width = (Integer) animation.getAnimatedValue();
	            mainView.requestLayout();
	        }
	    });
		anim.start();
	}

	private void initializeFacetNavigationHeader(View mainView) {
		facetNavigationListHeaderContainer = (LinearLayout) mainView.findViewById(R.id.facet_navigation_list_header_container);			
		// Returning true on ACTION_DOWN keeps the rest of the gesture coming to this listener, so
		// ACTION_UP arrives too. Other actions, and every event when no listener is set, return
		// false.
		facetNavigationListHeaderContainer.setOnTouchListener(new View.OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (facetNavigationListener != null) {				
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							facetNavigationListener.onNavigationHeaderPressed();
							return true;
						case MotionEvent.ACTION_UP:
							facetNavigationListener.onNavigationHeaderReleased();
							return true;
					}
				}
				return false;
			}
		});
	}

	private void initializeFacetNavigationList(View mainView) {
		// Initialize ListView		
		facetNavigationListView = (FacetNavigationListView) mainView.findViewById(R.id.facetnav_listview);		
		facetNavigationListView.setDividerHeight(1);
		facetNavigationListView.setOnItemClickListener(this);
		// Single choice mode is what lets select and onStartDrag check and uncheck rows.
		facetNavigationListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	
		facetNavigationListView.setOnItemLongClickListener(this);						
		// The fragment gets both the drop and the drag callbacks, so it moves rows in the adapter
		// while the list view only draws the floating copy.
		facetNavigationListView.setDropListener(this);
		facetNavigationListView.setDragListener(this);			
		// The scroll listener only logs.
		facetNavigationListView.setOnScrollListener(new AbsListView.OnScrollListener() {					
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				logger.debug("OnScrollStateChanged called.");
			}					
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,  int visibleItemCount, int totalItemCount) {
				logger.debug("OnScroll called. FirstVisible: " + firstVisibleItem +	" visibleItemCount: " + visibleItemCount + " totalItemCount: " + totalItemCount);  
			}
		});
	}		
	
	/**
	 * While reordering is on, taps are ignored; otherwise the tapped descriptor goes to the
	 * listener.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignore items when in reordering mode !
		if (!adapter.isReorderingEnabled()) {
			logger.debug("onItemClick of ListView called for item at position: " + position);			
			if (facetNavigationListener != null) {									
				FacetDescriptor selectedFacet = (FacetDescriptor) adapter.getItem(position);
				facetNavigationListener.onFacetSelected(selectedFacet);
			}
		}
	}
	
	/**
	 * Always returns true, so the long press is consumed and no click follows it. Reordering
	 * starts only when it is allowed and not already on, so a long press during reordering does
	 * nothing.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		if (logger.isLoggable(Level.FINE)) {
			logger.debug("onItemLongClick of ListView called for item: " + adapter.getItemId(pos));
		}
		// Only handle drag & drop in case explicitly enabled !
		if (reorderingEnabled && !adapter.isReorderingEnabled()) {
			startReordering();
		}
		return true;
	}

	/**
	 * All four switches go together: the save button replaces the expand button, the list moves
	 * its touch handling to drag and drop, and the adapter flag is what onItemClick and
	 * onItemLongClick test.
	 */
	private void startReordering() {
		logger.debug("Starting reordering of facets.");
		facetReorderSaveButton.setVisibility(View.VISIBLE);
		expandCollapseButton.setVisibility(View.INVISIBLE);
		facetNavigationListView.setDragAndDropEnabled(true);
		adapter.setReorderingEnabled(true);
	}
	
	/**
	 * Undoes startReordering step for step and is called only from the save button.
	 */
	private void stopReordering() {
		logger.debug("Stopping reordering of facets.");
		facetReorderSaveButton.setVisibility(View.GONE);
		expandCollapseButton.setVisibility(View.VISIBLE);
		facetNavigationListView.setDragAndDropEnabled(false);
		adapter.setReorderingEnabled(false);
	}
	
	@Override
	public void onStartDrag(int dragPosition) {
		logger.debug("Starting drag of facet at position: " + dragPosition);
		draggedFromPosition = dragPosition;
		
		int checkedItem = facetNavigationListView.getCheckedItemPosition();
		facetNavigationListView.setItemChecked(checkedItem, false);
		facetNavigationListView.setItemChecked(dragPosition, false);
	}

	@Override
	public void onDrag(int x, int y, ListView listView) {
		if (logger.isLoggable(Level.FINE)) {
			logger.debug("onDrag x: " + x + " y: " + y);
		}
		final int draggedToPosition = listView.pointToPosition(x, y);	
		final boolean draggedToInvalidPosition = ((draggedToPosition == AdapterView.INVALID_POSITION) ? true : false);
		if (!draggedToInvalidPosition) {
			if (logger.isLoggable(Level.FINE)) {
				logger.debug("Dragging item from position: " + draggedFromPosition + " to position: " + draggedToPosition);
			}
			if (draggedFromPosition != draggedToPosition) {
				adapter.reorder(draggedFromPosition, draggedToPosition);
				draggedFromPosition = draggedToPosition;
			}
		}
	}
	
	/**
	 * Only logs; FacetNavigationListView removes the floating copy itself.
	 */
	@Override
	public void onStopDrag(View itemView, int stopPosition) {
		logger.debug("Stopping to drag facet at stop position: " + stopPosition);
	}

	@Override
	public void onDrop(int fromPosition, int toPosition) {	
		logger.debug("onDrop - from: " + fromPosition + " to: " + toPosition);
		
		// Update Details View directly after drop, as drop happens after screen touch up, not drag.
		if (facetNavigationListener != null) {									
			FacetDescriptor selectedFacet = (FacetDescriptor) adapter.getItem(toPosition);
			facetNavigationListener.onFacetSelected(selectedFacet);					
		}
	}

	@Override
	public void onDropUnsuccessful() {
		// Any order already built up by onDrag stays in the adapter; only this notice is logged.
		logger.debug("UnSuccessful Drop! Cannot change / store / pass on facet reordering.");
	}

	@Override
	public void onPatientModified(ClientPatient patient) {
		updateHeaderView(patient);
	}

	@Override
	public void onRefreshStarted() {
		
	}

	@Override
	public void onRefreshFinished() {
		
	}
	

	/**
	 * Fills the header from a TimeDependentClientPatient built from the fragment's patient and the
	 * given header. A later onPatientModified fills it with the plain patient again.
	 */
	public void updatePatientHeader(PatientHeader patientHeader) {
		this.patientHeader = patientHeader;
		TimeDependentClientPatient timeDependentClientPatient = new TimeDependentClientPatient(this.patient, patientHeader);
		updateHeaderView(timeDependentClientPatient);		
	}
	
	
	/**
	 * Returns the value stored by storeExpandedState, or defaultExpanded when nothing has been
	 * stored yet.
	 */
	private boolean getExpandedState(boolean defaultExpanded){
		return userPreferences.getBoolean(FACET_NAVIGATION_EXPANDED_STATE, defaultExpanded);
	}

	private void storeExpandedState(boolean expanded) {
		userPreferences.putBoolean(FACET_NAVIGATION_EXPANDED_STATE, expanded);		
	}
	
}
