package com.sap.mobile.healthcare.facets.entitydisplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.FacetPreview;
import com.sap.mobile.healthcare.facets.R;
import com.sap.mobile.healthcare.facets.base.BaseDetailFacet;
import com.sap.mobile.healthcare.facets.preview.EmptyPreviewAdapter;
import com.sap.mobile.healthcare.model.UserSession;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A facet class to display any type of entities that needs to be
 * displayed in an {@link AbsListView} to the user.
 * 
 * Some common functionality is provided by this class, such as support for
 * filtering the entities.
 * 
 * The actual display of the entities needs to be provided by
 * implementing {@link #createEntityDisplayAdapter()}.
 * 
 */
public abstract class EntityDisplayFacet<EntityType> extends
		BaseDetailFacet<List<EntityType>> {

	private final SAPLogger logger = SAPLogManager
			.getCategoryLogger(EntityDisplayFacet.class);

	/**
	 * An array list of all the items that will be displayed to the user.
	 * 
	 */
	private List<EntityType> entities;

	/**
	 * The entities that remain after applying all selected filters.
	 * 
	 */
	private List<EntityType> filteredEntities;

	private EntityDisplayAdapter<EntityType> adapter;

	private Map<String, ArrayList<String>> filterCriteria;
	private Map<String, ArrayList<String>> filterCriteriaLabels;
	private Map<String, String> currentlySelectedFilterCriteria;

	private AbsListView entityContainerView;
	private LinearLayout filterContainer;
	private LinearLayout accessoryView;
	private TextView filterTextView;

	private static final int FILTER_ENTITY_REQUEST = 232232;
	private static final int FILTER_ENTITY_RESULT_OK = 232222;

	@Override
	public void onResume() {
		super.onResume();
		if (entities != null && adapter != null) {
			// pre-filter again when returning from other "sub-activities"
			createFilters(entities);
			List<EntityType> filteredEntities = applyAllFilters();
			adapter.setEntities(filteredEntities);
		}
	}

	@Override
	public FacetPreview getPreview(final FacetContext facetContext, final Context androidContext) {
		// Fetch data for the preview.
		this.facetContext = facetContext;

		List<EntityType> loadedEntities = null;

		// Any exception from fetching is logged and turned into a disabled preview instead of
		// being passed on to the caller.
		try {
			loadedEntities = fetchPreviewEntities(facetContext);
		} catch (Exception e) {
			logger.error("Error! Fetching entities failed with an exception.", e);

			// return an empty, disabled preview adapter.
			logger.debug("Returning empty preview adapter since an error occurred.");

			EmptyPreviewAdapter emptyPreviewAdapter = new EmptyPreviewAdapter();
			// We also add an empty preview controller to render the preview disabled.
			FacetPreview facetPreview = new FacetPreview(emptyPreviewAdapter, FacetPreview.DEFAULT_FACET_PREVIEW_CONTROLLER);
			return facetPreview;
		}

		// An empty result gives the same disabled preview as a failed fetch, so the facet never
		// shows a preview with no rows.
		if (loadedEntities == null || loadedEntities.isEmpty()) {
			// return an empty, disabled preview facet.
			logger.warning("List of fetched entities from server is null or empty. Returning empty preview facet adapter.");

			EmptyPreviewAdapter emptyPreviewAdapter = new EmptyPreviewAdapter();
			// We also add an empty preview controller to render the preview disabled. 
			FacetPreview facetPreview = new FacetPreview(emptyPreviewAdapter, FacetPreview.DEFAULT_FACET_PREVIEW_CONTROLLER);
			return facetPreview;
		}

		EntityDisplayPreviewAdapterImpl previewAdapter = new EntityDisplayPreviewAdapterImpl(facetContext, androidContext);
		previewAdapter.setEntities(loadedEntities);

		FacetPreview facetPreview = new FacetPreview(previewAdapter, previewAdapter);
		return facetPreview;

	}

	protected final void initializeSubviews(View inflatedView, LayoutInflater inflater) {
		initializeContainerView(inflatedView);
		initializeAccessoryView(inflatedView, inflater);
		this.filterContainer = (LinearLayout) inflatedView.findViewById(R.id.filter_menu_container);
		this.filterTextView = (TextView) inflatedView.findViewById(R.id.filter_label);

	}

	private void initializeContainerView(View inflatedView) {
		int entityContainerViewId = R.id.entity_container;
		entityContainerView = (AbsListView) inflatedView.findViewById(entityContainerViewId);

		adapter = createEntityDisplayAdapter();
		if (adapter != null) {
			entityContainerView.setAdapter(adapter);
		} else {
			logger.error("Error! CreateEntityDisplayAdapter must return an adapter that is not null. Not setting adapter.");
		}
		// A transparent cache color hint and no fading edge keep the list background from being
		// painted over while scrolling.
		entityContainerView.setCacheColorHint(0);
		entityContainerView.setVerticalFadingEdgeEnabled(false);

		entityContainerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter displays the filtered entities.
				EntityType entity = filteredEntities.get(position);

				EntityDisplayFacet.this.onEntityClicked(entity);

			}
		});

	}

	private void initializeAccessoryView(View inflatedView, LayoutInflater inflater) {
		int accessoryContainerViewId = R.id.accessory_view;
		accessoryView = (LinearLayout) inflatedView.findViewById(accessoryContainerViewId);

		if (accessoryView != null) {
			View accessoryViewContents = getAccessoryViewContents(inflater, accessoryView);

			if (accessoryViewContents != null) {
				accessoryView.addView(accessoryViewContents);
				accessoryView.setVisibility(View.VISIBLE);
			} else {
				accessoryView.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Optionally overridable method to return the contents of an accessory view
	 * that appears on the top of the facet. If it is overridden, the returned view
	 * is added as the only child of the accessoryView container.
	 * 
	 * @param inflater
	 *            The inflater to inflate the Accessory
	 * @return the view to insert
	 */
	protected View getAccessoryViewContents(LayoutInflater inflater, ViewGroup parent) {
		return null;
	}

	protected AbsListView getEntityContainerView() {
		return entityContainerView;
	}

	protected abstract View getEntityDisplayContentView(LayoutInflater inflater,
			ViewGroup parent);

	/**
	 * Returns a set of strings, where each item has a unique identifier as a
	 * String. Override this method to add filter functionality to the facet.
	 * 
	 * @return a set with filter identifiers. If null, no filters are created.
	 *         An empty set means no filters are displayed.
	 */
	protected abstract LinkedHashSet<String> getFilterIdentifiers();

	/**
	 * Add all the filter criteria filterCriterion that this entity contributes
	 * for a specific filter <code>filterId</code> to the given set.
	 * 
	 * @param entity
	 * @param filterId
	 */
	protected abstract void addFiltersFromEntity(Set<String> filterCriteria, EntityType entity, String filterId);

	/**
	 * Returns the human-readable string for the filter entry identified with
	 * <code>filterEntryId</code> of the filter identified with
	 * <code>filterId</code>.
	 * 
	 * @param filterId
	 * @param filterEntryId
	 */
	protected String getFilterLabel(String filterId, String filterEntryId) {
		return filterEntryId;
	}

	@Override
	protected void onBeforeLoadData(FacetContext facetContext) {
		super.onBeforeLoadData(facetContext);
		// Clearing entities keeps onResume and onCreateOptionsMenu from working with data from a
		// previous load while the new load is in progress.
		entities = null;
	}

	@Override
	protected void onAfterLoadData(List<EntityType> result, FacetContext facetContext) {
		super.onAfterLoadData(result, facetContext);

		if (result == null) {
			logger.error("Error! Loaded list of entities is null. Cannot process entities.");
			entities = null;
			return;
		}

		entities = result;

		// Filters have to be rebuilt from the new data before filtering. createFilters resets the
		// selected criteria map, which applyAllFilters and updateFilterUIElements both read.
		createFilters(entities);
		List<EntityType> filteredEntities = applyAllFilters();

		updateFilterUIElements();

		//We have to set the entities again after
		//creating filters.
		adapter.setEntities(filteredEntities);
		// Rebuilds the options menu so onCreateOptionsMenu can decide again, based on the new
		// entities, whether the filter menu item is shown.
		getActivity().invalidateOptionsMenu();

		adapter.notifyDataSetChanged();
	}

	private ArrayList<String> getFilters(String filterId, List<EntityType> entities) {
		Set<String> filterCriterionSet = new LinkedHashSet<String>();
		if (entities != null) {
			for (EntityType entity : entities) {
				addFiltersFromEntity(filterCriterionSet, entity, filterId);
			}
			// The LinkedHashSet removes duplicate criteria that several entities contribute. After
			// sorting, "All" is put at index 0, the position createFilters relies on for the
			// default choice.
			ArrayList<String> filterCriteria = new ArrayList<String>(filterCriterionSet);

			/*
			 * Sort filters by id.
			 */
			Collections.sort(filterCriteria);
			filterCriteria.add(0, getString(R.string.all));
			return filterCriteria;
		} else {
			ArrayList<String> filterCriteria = new ArrayList<String>(filterCriterionSet);
			return filterCriteria;
		}
	}

	private ArrayList<String> getFilterLabels(String filterId, ArrayList<String> filterCriteria) {
		ArrayList<String> filterCriteriaLabels = new ArrayList<String>();

		for (String filterCriterion : filterCriteria) {
			// Null criteria are skipped here, so the label list can end up shorter than the
			// criteria list. In that case positions in the two lists no longer match.
			if (filterCriterion == null) {
				logger.warn("Warning! A filter criterion was null. Not retrieving label for null filter criterion.");
				continue;
			}

			String label = getFilterLabel(filterId, filterCriterion);
			// Falls back to the raw criterion so a subclass that returns null still gives the
			// spinner some text to show.
			if (label == null) {
				label = filterCriterion;
			}

			filterCriteriaLabels.add(label);
		}

		return filterCriteriaLabels;
	}

	private void applyFilter(String filterId, String filterCriterion) {
		this.currentlySelectedFilterCriteria.put(filterId, filterCriterion);
		List<EntityType> filteredEntities = applyAllFilters();

		adapter.setEntities(filteredEntities);
		logger.debug("ApplyFilter was called. Notifying adapter and updating UI!");
		updateFilterUIElements();
		adapter.notifyDataSetChanged();

		storeSelectedFilter(filterId, filterCriterion);
	}

	private void storeSelectedFilter(String filterId, String filterCriterion) {
		UserSession userSession = facetFramework.getModel().getUserSession();
		Preferences preferences = facetFramework.getPreferences();
		User user = userSession.getUser();
		// The canonical class name is used as the facet key, so each concrete subclass keeps its
		// own saved filter choices for each user.
		String facetId = this.getClass().getCanonicalName();
		preferences.storeFilterSelection(facetId, filterId, filterCriterion, user);
	}

	private String loadSelectedFilterCriterion(String filterId) {
		UserSession userSession = facetFramework.getModel().getUserSession();
		Preferences preferences = facetFramework.getPreferences();
		String facetId = this.getClass().getCanonicalName();
		User user = userSession.getUser();
		String criterion = preferences.loadFilterSelection(facetId, filterId, user);
		return criterion;

	}

	/*
	 * We have to apply all filters to our list here.
	 */
	private List<EntityType> applyAllFilters() {
		/*
		 * For every filter, there is an own selected filter criterion.
		 * 
		 * We gradually filter the list of all available items for
		 * each filter criterion.
		 */
		filteredEntities = entities;

		// currentlySelectedFilterCriteria must already exist, so createFilters has to run before
		// this method. Every caller depends on that order, and onResume only calls it when
		// entities and adapter are set.
		Set<String> filterIdentifiers = currentlySelectedFilterCriteria.keySet();
		String ALL = getString(R.string.all);

		for (String filterId : filterIdentifiers) {
			/*
			 * For every entity, check if the entity matches the filter criterion.
			 * A filter criterion may either be a constant, such as ALL.
			 * Or an actual criterion, such as "CT" for a tag.
			 */
			String filterCriterion = currentlySelectedFilterCriteria.get(filterId);
			// A null criterion or the "All" string leaves the list unchanged for this filter. The
			// check compares against the localized string, so a real criterion equal to that text
			// could never be filtered on.
			if (filterCriterion != null && !filterCriterion.equals(ALL)) {
				ArrayList<EntityType> severalTimesFilteredEntities = new ArrayList<EntityType>();
				for (EntityType entity : filteredEntities) {
					if (matches(entity, filterCriterion, filterId)) {
						severalTimesFilteredEntities.add(entity);
					}
				}

				filteredEntities = severalTimesFilteredEntities;
			}
		}
		return filteredEntities;
	}

	/**
	 * Override this method with the logic to determine if a specific
	 * <code>EntityType E</code> matches the given filter criterion and the given
	 * filter identifier.
	 * 
	 * @param entity
	 * @param filterCriterion
	 * @param filterId
	 */
	protected abstract boolean matches(EntityType entity, String filterCriterion,
			String filterId);

	private void updateFilterUIElements() {

		if (filterTextView != null) {
			StringBuilder filterText = new StringBuilder();
			filterText.append(this.getActivity().getString(R.string.documents_overview_filter_filterLabel));
			filterText.append(": ");

			StringBuilder addedFilters = new StringBuilder();
			String ALL = getString(R.string.all);

			Set<String> filterIdentifiers = currentlySelectedFilterCriteria.keySet();
			for (String filterId : filterIdentifiers) {
				String filterCriterion = currentlySelectedFilterCriteria.get(filterId);
				// Only concrete criteria are listed. The label view is hidden when every filter is
				// at "All" or null.
				if (filterCriterion != null && !filterCriterion.equals(ALL)) {
					// Add the corresponding label of this filterId/filterCriterion.
					String filterLabel = getFilterLabel(filterId, filterCriterion);
					if (filterLabel == null) {
						filterLabel = filterCriterion;
					}

					if (addedFilters.length() > 0) {
						addedFilters.append(", ");
					}

					addedFilters.append(filterLabel);
				}

			}

			if (addedFilters.length() > 0) {
				filterText.append(addedFilters);
				String appliedFiltersLabel = filterText.toString();
				filterTextView.setText(appliedFiltersLabel);
				filterTextView.setVisibility(View.VISIBLE);
			} else {
				filterTextView.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The options menu is the fallback for layouts without a filter_menu_container. When
		// spinners are shown inline, no menu item is added.
		if (this.filterContainer == null) {
			if (this.entities != null) {
				boolean displayFilters = false;

				Set<String> filterIdentifiers = this.currentlySelectedFilterCriteria.keySet();
				for (String filterId : filterIdentifiers) {
					ArrayList<String> filterCriteriaForFilterId = getFilters(filterId, entities);
					// The first entry is always "All", so a size above 2 means at least two real
					// choices. A filter with a single real value is not worth showing.
					if (filterCriteriaForFilterId.size() > 2) {
						displayFilters = true; // if there is only one choice except "All", don't display the filter!
					}
				}

				if (displayFilters) {
					inflater.inflate(R.menu.filter_menu_phone, menu);
				}
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.gridview_filter) {
			showFilterActivity();
		}

		return super.onOptionsItemSelected(item);
	}

	private void showFilterActivity() {
		Set<String> filterIdentifiers = currentlySelectedFilterCriteria.keySet();
		ArrayList<String> filterIdentifiersList = new ArrayList<String>(filterIdentifiers);

		Activity context = getActivity();

		/* pack everything in an intent */
		Intent filterIntent = new Intent(context, EntityDisplayFilterActivity.class);
		// The filter activity gets the filter ids and the current selection. For each id it also
		// gets that id's criteria, stored under the id itself, and their labels, stored under the
		// id with "_labels" appended.
		filterIntent.putStringArrayListExtra("ENTITY_DISPLAY_FILTERS", filterIdentifiersList);
		filterIntent.putExtra("ENTITY_DISPLAY_FILTERS_CURRENT", new HashMap<String, String>(currentlySelectedFilterCriteria));
		for (String filterId : filterIdentifiers) {
			filterIntent.putStringArrayListExtra(filterId, filterCriteria.get(filterId));
			filterIntent.putStringArrayListExtra(filterId + "_labels", filterCriteriaLabels.get(filterId));
		}

		startActivityForResult(filterIntent, FILTER_ENTITY_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult called in EntityDisplayFacet.");
		// Only results tagged with FILTER_ENTITY_RESULT_OK are applied. Any other result code
		// leaves the current filters untouched.
		if (requestCode == FILTER_ENTITY_REQUEST && resultCode == FILTER_ENTITY_RESULT_OK) {

			logger.debug("onActivityResult indicates its from the filter activity.");

			Set<String> filterIdentifiers = currentlySelectedFilterCriteria.keySet();
			for (String filterId : filterIdentifiers) {

				// The result intent carries each filter's new criterion under the filter id. A
				// missing extra keeps the previous selection for that filter.
				String newFilter = data.getStringExtra(filterId);
				logger.debug("new filter for " + filterId + " is set to: " + newFilter);
				if (newFilter != null) {
					currentlySelectedFilterCriteria.put(filterId, newFilter);
					// Also store the new filter criterion in persistent storage
					storeSelectedFilter(filterId, newFilter);

				}

			}

			List<EntityType> filteredEntities = applyAllFilters();
			adapter.setEntities(filteredEntities);
			updateFilterUIElements();
			adapter.notifyDataSetChanged();

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void createFilters(List<EntityType> entities) {
		// Spinners from an earlier call are removed first so repeated calls, such as from
		// onResume, do not pile up duplicate spinners.
		if (filterContainer != null) {
			//Remove the filter spinners of a previous call.
			filterContainer.removeAllViews();
		}
		this.filterCriteria = new HashMap<String, ArrayList<String>>();
		this.filterCriteriaLabels = new HashMap<String, ArrayList<String>>();
		this.currentlySelectedFilterCriteria = new HashMap<String, String>();

		Set<String> filterIdentifiers = getFilterIdentifiers();
		// With null identifiers the maps stay empty, so applyAllFilters returns the unfiltered
		// list and no filter UI appears.
		if (filterIdentifiers == null) {
			logger.info("Filter identifiers are null. Not creating filters.");
			return;
		}
		for (String filterId : filterIdentifiers) {
			final ArrayList<String> filterCriteriaForFilterId = getFilters(filterId, entities);
			this.filterCriteria.put(filterId, filterCriteriaForFilterId);
			final ArrayList<String> filterCriteriaLabelsForFilterId = getFilterLabels(filterId, filterCriteriaForFilterId);
			this.filterCriteriaLabels.put(filterId, filterCriteriaLabelsForFilterId);

			String lastSelectedFilterCriterion = loadSelectedFilterCriterion(filterId);
			int indexOfLastSelectedFilterCriterion = getIndexOfCriterion(lastSelectedFilterCriterion, filterCriteriaForFilterId);

			// A missing saved choice selects position 0, which getFilters fills with the "All"
			// string whenever the entity list is non-null. applyAllFilters treats "All" as no
			// restriction, so a first start shows every entity.
			if (lastSelectedFilterCriterion == null) {
				//Fresh start, this is the default for the filter.
				//Select "All", which is always at position 0!
				indexOfLastSelectedFilterCriterion = 0;
				this.currentlySelectedFilterCriteria.put(filterId, filterCriteriaForFilterId.get(indexOfLastSelectedFilterCriterion));
			} else {
				//Not fresh start. This could mean that the user has chosen
				//a filter in a previous call to this method.

				if (indexOfLastSelectedFilterCriterion < 0) {
					//last selected criterion does not exist in the current data set.
					//Add it as a new filter criterion.
					filterCriteriaForFilterId.add(lastSelectedFilterCriterion);
					// getFilterLabel may return null here. Unlike getFilterLabels, this line does
					// not fall back to the criterion itself, so the label list can then hold a
					// null entry.
					filterCriteriaLabelsForFilterId.add(getFilterLabel(filterId, lastSelectedFilterCriterion));

					indexOfLastSelectedFilterCriterion = filterCriteriaForFilterId.size() - 1;
					this.currentlySelectedFilterCriteria.put(filterId, filterCriteriaForFilterId.get(indexOfLastSelectedFilterCriterion));
				} else {
					// select the criterion with the index obtained earlier
					this.currentlySelectedFilterCriteria.put(filterId, lastSelectedFilterCriterion);
				}
			}

			if (filterContainer != null) {
				Spinner filterSpinner = (Spinner) getActivity().getLayoutInflater().inflate(R.layout.spinner, null);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				ArrayAdapter<String> filterAdapter = new FilterAdapter(this.getActivity(), filterCriteriaLabelsForFilterId);

				filterSpinner.setAdapter(filterAdapter);
				filterSpinner.setLayoutParams(params);
				filterSpinner.setVisibility(View.VISIBLE);

				if (indexOfLastSelectedFilterCriterion >= 0) {
					filterSpinner.setSelection(indexOfLastSelectedFilterCriterion);
				}

				filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// Spinner calls onItemSelected once for the selection made during setup. This
					// flag skips that first call, so applyFilter does not run again and does not
					// re-store a choice the user never made.
					private boolean setupUIDone = false;

					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Reads the filterCriteria field rather than the list captured when the
						// spinner was built. createFilters replaces that map on every call, so the
						// lookup always uses the latest criteria. Spinner positions match indices
						// in both the criteria and label lists only while no null criterion was
						// dropped from the labels.
						if (setupUIDone && EntityDisplayFacet.this.filterCriteria != null) {
							ArrayList<String> filterCriteriaForFilterId = EntityDisplayFacet.this.filterCriteria.get(filterId);
							String filterCriterion = filterCriteriaForFilterId.get(position);
							applyFilter(filterId, filterCriterion);
						}

						setupUIDone = true;
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}

				});

				filterContainer.addView(filterSpinner);
			} else {
				// When there is no inline container, the options menu is enabled so the filter
				// entry can be offered there instead.
				if (filterIdentifiers != null) {
					setHasOptionsMenu(true);
				}
			}
		}
	}

	/**
	 * Returns -1 for a null criterion, a null list or no match. createFilters reads -1 as "not
	 * present in the current data".
	 */
	private int getIndexOfCriterion(String criterion, ArrayList<String> listOfCriteria) {
		int currentIndex = 0;

		if (criterion == null) {
			return -1;
		}

		if (listOfCriteria == null) {
			return -1;
		}

		for (String listedCriterion : listOfCriteria) {
			if (criterion.equals(listedCriterion)) {
				return currentIndex;
			} else {
				currentIndex++;
			}
		}

		return -1;
	}

	@Override
	protected View getFacetContentView(LayoutInflater inflater, ViewGroup root) {
		View contentView = getEntityDisplayContentView(inflater, root);
		initializeSubviews(contentView, inflater);

		return contentView;
	}

	protected void addEntity(EntityType entity) {
		// entities can be null after a failed or pending load. A fresh list lets an added entity
		// still be shown.
		if (this.entities == null) {
			this.entities = new ArrayList<EntityType>();
		}
		// A new entity goes to the front of the list. It stays hidden if it does not match the
		// active filters.
		this.entities.add(0, entity);

		if (this.currentlySelectedFilterCriteria == null) {
			createFilters(this.entities);
		}
		List<EntityType> filteredEntities = applyAllFilters();

		adapter.setEntities(filteredEntities);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Override this method to react to a click on an item in the entityContainerView.<br/>
	 * 
	 * Optimally, you will use this method to start an activity for another facet.
	 * 
	 * @param item
	 */
	protected void onEntityClicked(EntityType item) {

	}

	protected abstract EntityDisplayAdapter<EntityType> createEntityDisplayAdapter();

	/**
	 * Override this method to fetch entities for the preview.
	 * 
	 * By default it will delegate to <code>loadData(FacetContext)</code>, but if
	 * you for example fetch documents and only want to show those with a
	 * specific category in the preview, override this method.<br/>
	 * 
	 * @param facetContext
	 */
	protected List<EntityType> fetchPreviewEntities(
			FacetContext facetContext) throws Exception {
		return loadData(facetContext);
	}

	/**
	 * Override this method with your implementation of an {@link EntityPreviewViewHolder}.
	 * 
	 * @param inflater
	 *            The inflater used to create the holder's views.
	 * 
	 * @param parent
	 *            The parent {@link ViewGroup}.
	 * 
	 * @return The view holder.
	 */
	protected abstract EntityPreviewViewHolder<EntityType> createPreviewViewHolder(
			LayoutInflater inflater, ViewGroup parent);

	/**
	 * Override this method to react on clicks to a preview item,
	 * for example start an activity.
	 * 
	 * @param item
	 */
	protected void onPreviewItemClicked(EntityType item,
			FacetContext facetContext, Context ctx) {

	}
	
	/**
	 * Override this method if you disable some items in your preview and want
	 * to indicate this to the framework.<br/>
	 * This comes in handy when you want to render a specific item in your adapter differently.<br/>
	 * 
	 * @param position The position of the item newly rendered in the preview.
	 */
	protected boolean isPreviewItemEnabled(EntityType e, int position) {
		return false;
	}

	private class FilterAdapter extends ArrayAdapter<String> {
		private BrandingManager brandingManager;

		public FilterAdapter(Context ctx,
				ArrayList<String> filterCriteriaLabelsForFilterId) {
			super(ctx, R.layout.dropdown_item, filterCriteriaLabelsForFilterId);

			brandingManager = facetFramework.getBrandingManager();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			if (v != null) {
				// Each spinner row gets the branding background from the BrandingManager. The
				// framework is read once, when the adapter is built.
				v.setBackgroundDrawable(brandingManager.getStateListDrawableBackground());
			}
			return v;
		}
	}

	private class EntityDisplayPreviewAdapterImpl extends EntityDisplayPreviewAdapter<EntityType>
			implements FacetPreview.FacetPreviewController {

		private LayoutInflater layoutInflater;
		private Context context;
		private FacetContext facetContext;

		public EntityDisplayPreviewAdapterImpl(FacetContext facetContext, Context context) {
			this.context = context;
			this.facetContext = facetContext;
		}

		@Override
		public void onPreviewItemClick(int position) {
			List<EntityType> previewEntities = getEntities();
			// Out-of-range positions are ignored, so a click that arrives after the preview data
			// changed does not throw.
			if (previewEntities != null && !previewEntities.isEmpty()
					&& position < previewEntities.size() && position >= 0) {
				EntityType previewEntity = previewEntities.get(position);

				EntityDisplayFacet.this.onPreviewItemClicked(previewEntity, facetContext, context);
			}
		}

		@Override
		protected boolean isItemEnabled(EntityType entity, int position) {
			List<EntityType> previewEntities = getEntities();
			if (previewEntities == null
					|| previewEntities.isEmpty()
					|| position < 0 || position >= previewEntities.size()) {
				return false; // just a safety fallback.
			}
			
			return isPreviewItemEnabled(entity, position);
		}

		@Override
		public final
				View
				getView(int pos, View convertView, ViewGroup parent) {

			EntityPreviewViewHolder<EntityType> viewHolder = null;
			// New rows get a view holder stored as the tag. Recycled rows reuse the holder from
			// their tag.
			if (convertView == null) {
				if (layoutInflater == null) {
					layoutInflater = (LayoutInflater) parent.getContext()
							.getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
				}

				viewHolder = (EntityPreviewViewHolder<EntityType>) this.createViewHolder(layoutInflater, parent);

				// Returning null from getView is a programming error surfaced by the log entry,
				// not a normal case.
				if (viewHolder == null) {
					logger.error("Error! The View Holder returned by abstract method createdViewHolder was null. Cannot create convert view. This is a programming error.");
					return null;
				}

				convertView = viewHolder.getBaseView();
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (EntityPreviewViewHolder<EntityType>) convertView.getTag();
			}

			EntityType entity = (EntityType) getItem(pos);
			if (entity != null && viewHolder != null) {
				viewHolder.getBaseView().setEnabled(isEnabled(pos));
				viewHolder.setEnabled(isEnabled(pos));
				viewHolder.fill(entity);
			}

			return convertView;
		}

		@Override
		protected EntityViewHolder<EntityType> createViewHolder(
				LayoutInflater inflater, ViewGroup parent) {

			EntityPreviewViewHolder<EntityType> previewViewHolder = createPreviewViewHolder(inflater, parent);

			if (previewViewHolder == null) {
				logger.error("Error! The preview view holder returned by the abstract method createPreviewViewHolder() was null. If your facet does not provide a preview, override getPreview(FacetContext) to return null.");
			}

			return previewViewHolder;

		}

	}

}
