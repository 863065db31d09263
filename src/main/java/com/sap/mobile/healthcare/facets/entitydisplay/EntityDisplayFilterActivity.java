/*
 * Shows one radio-button group per filter id passed in the launching intent and returns the chosen
 * values to the caller. onCreate reads the filter ids and the current selections from the intent,
 * then for each id reads a value list and a parallel label list stored under id + "_labels", and
 * builds a header and a radio group for it. A tap on a row records that value in selectedFilters.
 * accept writes each recorded id/value pair back into the launching intent and finishes with
 * FILTER_CODE_RESULT. When there is exactly one filter, the accept and cancel buttons are hidden
 * and a single tap accepts at once.
 */
package com.sap.mobile.healthcare.facets.entitydisplay;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.ApplicationController;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.facets.R;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class EntityDisplayFilterActivity extends Activity {

	/**
	 * Each id in this list is also the extra key for that filter's value list, and id + "_labels"
	 * is the key for its labels.
	 */
	public static final String IE_ENTITY_GRID_FILTERS = "ENTITY_DISPLAY_FILTERS"; // List<String>
	/**
	 * Extra key for a serializable map from filter id to the value that is checked when the screen
	 * opens.
	 */
	public static final String IE_ENTITY_GRID_FILTERS_CURRENT = "ENTITY_DISPLAY_FILTERS_CURRENT";
	public static final int FILTER_CODE = 232232;
	/**
	 * Result code that accept passes to setResult.
	 */
	public static final int FILTER_CODE_RESULT = 232222;

	/**
	 * Filter ids in display order, read from the intent by initializeFilters.
	 */
	List<String> availableFilters;
	private Map<String, String> currentlySelectedFilters;
	/**
	 * Flag indicating if it should display the activity in short mode, where no
	 * action buttons are displayed to accept or reject the selection
	 */
	private boolean shortmode;
	/**
	 * Main layout of this activity
	 */
	private static final int MAIN_LAYOUT = R.layout.entity_display_filter_activity;
	/** The content wrapper for the table cells */
	private ViewGroup container;
	/**
	 * Holds the accept and cancel buttons and is hidden in short mode.
	 */
	private View actionButtons;

	private BrandingManager brandingManager;

	/** Holder for the selected values for the different filterList */
	private Map<String, String> selectedFilters = new HashMap<String, String>();

	private static final SAPLogger logger = SAPLogManager.getCategoryLogger(EntityDisplayFilterActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initializeSubviews looks up content_wrapper and actions.
		setContentView(MAIN_LAYOUT);

		// The order matters: fillHeader and fillRadioButtons need brandingManager, and
		// initializeSubviews reads availableFilters.size() to decide shortmode.
		initializeBranding();
		initializeFilters();
		initializeSubviews();

		for (String availableFilterID : availableFilters) {
			// Values and labels are parallel lists, so the label at index i is shown for the value
			// at index i.
			List<String> filterValues = getIntent().getStringArrayListExtra(availableFilterID);
			List<String> filterValueLabels = getIntent().getStringArrayListExtra(
					availableFilterID + "_labels");

			if (logger.isLoggable(Level.FINE)) {
				logger.debug("filter count: " + filterValues.size() + ", Labels count: "
						+ filterValueLabels.size());
			}

			// Sections are appended to the container in the order of availableFilters.
			addFilterSection(availableFilterID, filterValues, filterValueLabels);
		}

	}

	private void initializeFilters() {
		availableFilters = getIntent().getStringArrayListExtra(IE_ENTITY_GRID_FILTERS);
		// fillRadioButtons looks up each filter id in this map to decide which row starts checked.
		currentlySelectedFilters = (Map<String, String>)getIntent().getSerializableExtra(IE_ENTITY_GRID_FILTERS_CURRENT);
	}
	
	private void initializeSubviews(){
		container = (ViewGroup) findViewById(R.id.content_wrapper);
		actionButtons = findViewById(R.id.actions);

		Button acceptButton = (Button) actionButtons.findViewById(R.id.accept_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});
		
		Button cancelButton = (Button) actionButtons.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		// For example, with filters ["Ward"] shortmode is true, the buttons are GONE and the first
		// tap accepts; with two or more filters the user must press accept.
		shortmode = availableFilters.size() == 1;
		actionButtons.setVisibility(shortmode ? View.GONE : View.VISIBLE);
	}

	private void initializeBranding() {
		Application app = getApplication();
		if (app instanceof ApplicationController) {
			ApplicationController appController = (ApplicationController) app;
			brandingManager = appController.getBrandingManager();
			getActionBar().setBackgroundDrawable(brandingManager.getActionBarDrawable());
		} else {
			// Throws here because later steps dereference brandingManager for colors and
			// drawables.
			throw new IllegalArgumentException(
					"Error! Application this activity is running in does not implement ApplicationController interface.");
		}
	}
	
	

	/**
	 * store the currently selected values for the different filterList
	 */
	private void setFilter(String filterName, String filterVal) {
		selectedFilters.put(filterName, filterVal);
		// In short mode the single choice completes the screen immediately.
		if (shortmode) {
			accept();
		}
	}

	public void accept() {
		// returns with selected filter list
		for (String filterId : selectedFilters.keySet()) {
			// Each value goes onto the intent that launched the activity, so the caller gets back
			// the original extras, and the filter's id key now holds the chosen String in place of
			// its value list.
			getIntent().putExtra(filterId, selectedFilters.get(filterId));
		}
		setResult(this.FILTER_CODE_RESULT, getIntent());
		finish();
	}

	public void cancel() {
		// Finishes without calling setResult, so the caller receives the default canceled result.
		finish();
	}

	/**
	 * Adds a filter group containing all filters
	 * 
	 * @param filterID
	 * @param filterValues
	 * @param filterValueLabels
	 */
	private void addFilterSection(String filterID, List<String> filterValues, List<String> filterValueLabels) {
		// A filter with no value list is skipped entirely and gets no header.
		if (filterID == null || filterValues == null)
			return;

		LayoutInflater inflater = getLayoutInflater();

		// Fill header
		TextView header = fillHeader(filterID, inflater);
		
		// Fill radiobuttons
		RadioGroup filterValuesRadioButtonGroup = fillRadioButtons(filterID, filterValues, filterValueLabels, inflater);

		// The header is added before its group so each title sits above its options.
		container.addView(header);
		container.addView(filterValuesRadioButtonGroup);

	}

	private TextView fillHeader(String filterName, LayoutInflater inflater) {
		TextView header = (TextView) inflater.inflate(R.layout.filtergroup_header, null);
		header.setText(filterName);
		header.setBackgroundColor(brandingManager.getListSectionHeaderColor());
		header.setTextColor(brandingManager.getListSectionHeaderTextColor());
		return header;
	}

	private RadioGroup fillRadioButtons(final String filterID, List<String> filterValues,
			List<String> filterValueLabels, LayoutInflater inflater) {
		// The group is built in code and gets one inflated row per value.
		final RadioGroup filterValuesRadioButtonGroup = new RadioGroup(this);
		// Fill the width of the parent
		filterValuesRadioButtonGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		int filterLabelIndex = 0;
		for (final String filterValue : filterValues) {
			View row = inflater.inflate(R.layout.right_radiobutton, null);
			row.setBackgroundDrawable(brandingManager.getStateListDrawableBackground());

			row.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			TextView text = (TextView) row.findViewById(R.id.text);
			text.setText(filterValueLabels.get(filterLabelIndex));

			// Set the radio button
			final RadioButton btn = (RadioButton) row.findViewById(R.id.radio);
			// The radio itself ignores taps, so the row's listener is what changes its checked
			// state.
			btn.setClickable(false);

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rows are layouts that wrap the radio rather than direct RadioButtons, so
					// this code clears every other radio in the group itself before toggling the
					// tapped one.
					deselectAllRadios(filterValuesRadioButtonGroup, btn);
					btn.toggle();
					setFilter(filterID, filterValue);
				}
			});

			// If there is a filterValue preselected
			String selectedFilterValue = currentlySelectedFilters.get(filterID);
			// Preselects the row whose value matches the current selection for this filter id.
			if (selectedFilterValue != null && filterValue.equals(selectedFilterValue)) {
				btn.setChecked(true);

				// Has to be here because user can decide afterwards to not to
				// change the filter
				selectedFilters.put(filterID, selectedFilterValue);
			}

			filterValuesRadioButtonGroup.addView(row);
			// Keeps the label index aligned with the position of the value.
			filterLabelIndex++;
		}
		return filterValuesRadioButtonGroup;
	}

	// Unchecks every radio button in the view hierarchy of the group except the given one
	private void deselectAllRadios(ViewGroup group, CompoundButton except) {
		// Recurses into child layouts because each RadioButton sits inside an inflated row.
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof ViewGroup) {
				deselectAllRadios((ViewGroup) v, except);
			} else if (v instanceof RadioButton && v != except) {
				((RadioButton) v).setChecked(false);
			}
		}
	}

}
