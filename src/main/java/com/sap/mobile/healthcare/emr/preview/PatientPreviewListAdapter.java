package com.sap.mobile.healthcare.emr.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.facets.FacetPreview;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor;
import com.sap.mobile.healthcare.model.R;
import com.sap.mobile.healthcare.model.services.allergies.Allergy;
import com.sap.mobile.healthcare.model.services.risks.Risk;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Backs a ListView whose entries are laid out as: the allergies header marker at 0, the allergies
 * and risks entries at 1 and 2 once set, then each enabled facet descriptor followed directly by
 * its preview items.
 */
public class PatientPreviewListAdapter extends BaseAdapter {

	private static final String EMPTY_STRING = "";
	private static final int NOT_FOUND = -1;
	private static final String COMMA = ", ";
	
	private static final int ALLERGIES_HEADER_POSITION = 0;
	private static final int ALLERGIES_ENTRY_POSITION = 1;
	private static final int RISKS_ENTRY_POSITION = 2;
	
	/**
	 * Facet descriptors go right after the header marker, or after the allergies and risks entries
	 * when those are already present.
	 */
	private static final int FACET_DESC_ENTRY_POSITION_IF_ALLERGIES_RISKS_NOT_SET = 1;
	private static final int FACET_DESC_ENTRY_POSITION_IF_ALLERGIES_RISKS_SET = 3;
	
	private static final int VIEW_TYPE_SECTION_HEADER = 1;
	
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(PatientPreviewListAdapter.class);
	
	private LayoutInflater inflater;
	private BrandingManager brandingManager;
	private Context context;
	private LinkedList<Object> entries;
	private Set<String> facetsWhosePreviewIsBeingDisplayed;
	private boolean allergiesAndRisksSet;
	
	private static class PreviewItem {
		public FacetPreview preview;
		public int adapterLocalIndex;
	}
	
	private static class RisksEntry {
		public List<Risk> risks;
	}
	
	private static class AllergiesEntry {
		public List<Allergy> allergies;
	}
	
	/**
	 * Compared by identity in isEnabled and getView, so only this instance is recognised as the
	 * allergies header.
	 */
	private static final Object ALLERGIES_SECTION_HEADER_MARKER = new Object();
	
	public PatientPreviewListAdapter(LayoutInflater inflater, BrandingManager brandingManager, Context context) {
		this.entries = new LinkedList<Object>();
		this.inflater = inflater;
		this.brandingManager = brandingManager;
		this.context = context;
		this.facetsWhosePreviewIsBeingDisplayed = new LinkedHashSet<String>();
		
		/* Add marker object to signal that this element in the list is a section header. We can identify the
		 * entry as allergies/risks section header by using the == operator.
		 */
		this.entries.add(ALLERGIES_HEADER_POSITION, ALLERGIES_SECTION_HEADER_MARKER);
	}


	@Override
	public int getViewTypeCount() {
		// Must be at least the number of distinct non-ignored types returned by getItemViewType.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		return (item instanceof SectionHeaderViewHolder) ? VIEW_TYPE_SECTION_HEADER : IGNORE_ITEM_VIEW_TYPE;
	}
	
	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int index) {
		return entries.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever entries are inserted before an item.
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		
		/* Positions outside the list are disabled. */
		boolean isEnabled = false;
		
		if (position >= 0 && position < entries.size()) {
			Object listViewEntry = getItem(position);

			if (listViewEntry == ALLERGIES_SECTION_HEADER_MARKER
					||  listViewEntry instanceof AllergiesEntry 
					||  listViewEntry instanceof RisksEntry
					||  listViewEntry instanceof FacetDescriptor) {
				isEnabled = true;
			} else if (listViewEntry instanceof PreviewItem) {
				PreviewItem previewItem = (PreviewItem) listViewEntry;
				BaseAdapter previewAdapter = previewItem.preview.getPreviewAdapter();
				int adapterLocalPosition = previewItem.adapterLocalIndex;
				
				/* If preview has no adapter, display it as disabled. */
				isEnabled = (previewAdapter == null) ? false : previewAdapter.isEnabled(adapterLocalPosition);
				
			} else {
				// Unknown entries are treated as enabled rather than rejected.
				logger.warn("Found entry in list view for which type and enabled state cannot be determined.");
				isEnabled = true;
			}
		}
		
		return isEnabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View resultView = null;

		/* Retrieve item to be displayed by this view at position. */
		Object entryForView = getItem(position);

		/* 
		 * The list view may contain different types of items. We use the item at the given
		 * position to determine the right type and use type specific logic and views to 
		 * provide and populate a matching view.
		 */
		if (entryForView == ALLERGIES_SECTION_HEADER_MARKER) {
			resultView = getAllergiesSectionHeader(convertView, parent);
		} else if (entryForView instanceof AllergiesEntry) {
			AllergiesEntry allergiesEntry = (AllergiesEntry) entryForView;
			resultView = getAllergiesEntryView(allergiesEntry, convertView, parent);
		} else if (entryForView instanceof RisksEntry) {
			RisksEntry risksEntry = (RisksEntry) entryForView;
			resultView = getRisksEntryView(risksEntry, convertView, parent);
		} else if (entryForView instanceof FacetDescriptor) {
			FacetDescriptor facetDescriptor = (FacetDescriptor) entryForView;
			resultView = getFacetSectionHeader(facetDescriptor, convertView, parent);
		} else if (entryForView instanceof PreviewItem) {
			PreviewItem previewItem = (PreviewItem) entryForView;
			resultView = getPreviewItemView(previewItem, convertView, parent);
		} else {
			logger.error("Found an entry in the list backing the ListView which is unknown.");
		}

		return resultView;
	}
	
	private View getAllergiesSectionHeader(View convertView, ViewGroup parent) {
		View resultView;
		SectionHeaderViewHolder sectionHeaderViewHolder;

		if (convertView == null) {
			// A new holder is stored as the view's tag so a recycled convertView can be cast back
			// to it.
			sectionHeaderViewHolder = new SectionHeaderViewHolder(inflater, parent, brandingManager, context.getResources());
			resultView = sectionHeaderViewHolder.getBaseView();
			resultView.setTag(sectionHeaderViewHolder);
		} else {
			sectionHeaderViewHolder = (SectionHeaderViewHolder) convertView.getTag();
			resultView = convertView;
		}

		/* Retrieve field values. */
		String label = context.getString(R.string.demographics_allergies_title);
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.risks);

		/* Display section header. */
		sectionHeaderViewHolder.fill(label, icon);
		
		/* Show busy indicator until we present some content. */
		sectionHeaderViewHolder.showLoadingSpinner(!allergiesAndRisksSet);
		
		return resultView;
	}
	
	private View getAllergiesEntryView(AllergiesEntry allergiesEntry, View convertView, ViewGroup parent) {
		View resultView;
		AllergiesRisksItemViewHolder itemViewHolder;

		if (convertView == null) {
			itemViewHolder = new AllergiesRisksItemViewHolder(inflater, parent, brandingManager);
			resultView = itemViewHolder.getBaseView();
			resultView.setTag(itemViewHolder);
		} else {
			itemViewHolder = (AllergiesRisksItemViewHolder) convertView.getTag();
			resultView = convertView;
		}

		/* Retrieve field values. */
		String firstLine = concatenateAllergies(allergiesEntry.allergies);
		String secondLine = context.getString(R.string.demographics_allergy_title);

		/* Display allergies. */
		itemViewHolder.fill(firstLine, secondLine);

		return resultView;
	}
	
	private View getRisksEntryView(RisksEntry risksEntry, View convertView, ViewGroup parent) {
		View resultView;
		AllergiesRisksItemViewHolder itemViewHolder;

		if (convertView == null) {
			itemViewHolder = new AllergiesRisksItemViewHolder(inflater, parent, brandingManager);
			resultView = itemViewHolder.getBaseView();
			resultView.setTag(itemViewHolder);
		} else {
			itemViewHolder = (AllergiesRisksItemViewHolder) convertView.getTag();
			resultView = convertView;
		}

		/* Retrieve field values. */
		String firstLine = concatenateRisks(risksEntry.risks);
		String secondLine = context.getString(R.string.demographics_risks_title);

		/* Display risks. */
		itemViewHolder.fill(firstLine, secondLine);

		return resultView;
	}

	private View getFacetSectionHeader(FacetDescriptor facetDescriptor, View convertView, ViewGroup parent) {
		View resultView;
		SectionHeaderViewHolder sectionHeaderViewHolder;

		if (convertView == null) {
			sectionHeaderViewHolder = new SectionHeaderViewHolder(inflater, parent, brandingManager, context.getResources());
			resultView = sectionHeaderViewHolder.getBaseView();
			resultView.setTag(sectionHeaderViewHolder);
		} else {
			sectionHeaderViewHolder = (SectionHeaderViewHolder) convertView.getTag();
			resultView = convertView;
		}

		/* Retrieve field values. */
		String label = facetDescriptor.getLabel();
		// A null label is shown as an empty string.
		label = (label == null) ? EMPTY_STRING : label;
		Bitmap icon = facetDescriptor.getIcon();

		/* Display section header. */
		sectionHeaderViewHolder.fill(label, icon);

		/* 
		 * Show busy indicator until we present some content that is not a section header. We check
		 * if preview data for the respective facet is available.
		 */
		String facetId = facetDescriptor.getId();
		// The spinner is hidden once addPreview has been called for this facet ID, even if that
		// facet supplied no preview.
		boolean previewDataIsBeingDisplayed = facetsWhosePreviewIsBeingDisplayed.contains(facetId);
		sectionHeaderViewHolder.showLoadingSpinner(!previewDataIsBeingDisplayed);
		
		return resultView;
	}
	
	private View getPreviewItemView(PreviewItem previewItem, View convertView, ViewGroup parent) {
		int adapterLocalPosition = previewItem.adapterLocalIndex;
		FacetPreview facetPreview = previewItem.preview;
		BaseAdapter previewAdapter = facetPreview.getPreviewAdapter();
		// The convertView is handed to the preview adapter, so it must be a view that adapter can
		// reuse.
		View previewItemView = previewAdapter.getView(adapterLocalPosition, convertView, parent);
		return previewItemView;
	}
	
	/**
	 * Each call inserts a fresh pair at positions 1 and 2, shifting any facet entries down by two;
	 * clear() is what removes them.
	 */
	public void setAllergiesAndRisks(List<Allergy> allergies, List<Risk> risks) {

		AllergiesEntry allergiesEntry = new AllergiesEntry();
		allergiesEntry.allergies = allergies;
		entries.add(ALLERGIES_ENTRY_POSITION, allergiesEntry);
		
		RisksEntry risksEntry = new RisksEntry();
		risksEntry.risks = risks;
		entries.add(RISKS_ENTRY_POSITION, risksEntry);
		
		allergiesAndRisksSet = true;
		notifyDataSetChanged();
	}
	
	public void setFacets(List<FacetDescriptor> facets) {
		
		/* Do not modify argument list. */
		LinkedList<FacetDescriptor> facetsCopy = new LinkedList<FacetDescriptor>(facets);

		/* Remove all disabled facets and sort according to preview position. */
		removeDisabledFacets(facetsCopy);
		sortFacets(facetsCopy);
		
		/* Add copied list of facet descriptors (so we do not affect caller's list) to entries list. */
		final int insertionPosition = allergiesAndRisksSet ? FACET_DESC_ENTRY_POSITION_IF_ALLERGIES_RISKS_SET
															: FACET_DESC_ENTRY_POSITION_IF_ALLERGIES_RISKS_NOT_SET;
		entries.addAll(insertionPosition, facetsCopy);
		notifyDataSetChanged();
	}
	
	public void addPreview(FacetDescriptor facetDescriptor, FacetPreview preview) {
		
		/* Register that ListView is trying to display the preview for the facets with the given ID. */
		facetsWhosePreviewIsBeingDisplayed.add(facetDescriptor.getId());
		
		if (preview == null) {
			
			if (logger.isLoggable(Level.FINE)) {
				logger.debug("Facet with ID " + facetDescriptor.getId() + " does not provide preview.");
			}
			return;
		}
		
		/* Find entry in entries list for which we received the preview. */
		int listIndexOfFacetDescriptor = getIndexOfFacet(facetDescriptor);
		if (listIndexOfFacetDescriptor == NOT_FOUND) {
			/* The preview belongs to a facet that is not part of the list, e.g. because it is disabled. */
			logger.warn("Warning! PatientPreviewListAdapter was provided with a facet preview for a facet that is not enabled. Ignoring preview entry.");
			return;
		}
		
		/* Retrieve the preview adapter count. */
		BaseAdapter previewAdapter = preview.getPreviewAdapter();
		int previewCount = previewAdapter.getCount();
		
		// Preview items start directly after the facet header and keep adapter order: a header at
		// index 3 with a count of 2 gives items at 4 and 5.
		int insertionIndexInList = listIndexOfFacetDescriptor + 1;
		
		/*
		 * Add a preview item for each data entry in the preview adapter provided
		 * by the facet preview.
		 */
		for (int index = 0; index < previewCount; ++index) {
			PreviewItem previewItem = new PreviewItem();
			previewItem.adapterLocalIndex = index;
			previewItem.preview = preview;
			entries.add(insertionIndexInList, previewItem);
			++insertionIndexInList;
		}
		
		notifyDataSetChanged();
	}
	
	public void clear() {
		// Clearing everything also forgets which facets have previews, so all headers show their
		// spinners again.
		entries.clear();
		
		/* The allergies section header marker is always the first entry. */
		entries.add(ALLERGIES_HEADER_POSITION, ALLERGIES_SECTION_HEADER_MARKER);
		
		facetsWhosePreviewIsBeingDisplayed.clear();
		allergiesAndRisksSet = false;
		notifyDataSetChanged();
	}
	
	public boolean isSectionHeader(int position) {

		boolean result = false;

		if (position >= 0 && position < entries.size()) {

			/*
			 *  We retrieve the object at the given position and interpret it
			 *  as facet descriptor. In case 'position' is a section header 
			 *  position, the instanceof operation returns true.
			 */
			Object object = getItem(position);
			// Only facet headers count; the allergies header marker is not reported as a section
			// header.
			result = (object instanceof FacetDescriptor);
		}

		return result;
	}
	
	public boolean isFacetPreview(int position) {

		boolean result = false;

		if (position >= 0 && position < entries.size()) {

			/*
			 *  We retrieve the object at the given position and check whether
			 *  it is a preview item. In case 'position' is a facet preview 
			 *  position, the instanceof operation returns true.
			 */
			Object object = getItem(position);
			result = (object instanceof PreviewItem);
		}

		return result;
	}
	
	public FacetDescriptor getFacetForSectionHeader(int position) {

		FacetDescriptor facetDescriptor = null;
		boolean isFacetDescriptor = isSectionHeader(position);

		if (isFacetDescriptor) {

			/*
			 *  We retrieve the object at the given position and interpret it
			 *  as facet descriptor. In case 'position' is a section header 
			 *  position, the instanceof operation returns true.
			 */
			Object facetDescriptorObject = getItem(position);
			facetDescriptor = (FacetDescriptor) facetDescriptorObject;
		}

		return facetDescriptor;
	}
	
	public void forwardClickToPreviewController(int position) {
		
		// Only preview items carry a controller and a local index to forward.
		if (!isFacetPreview(position)) {
			logger.warn("Warning! You are trying to forward a click to preview controller at position " + position + " but there is no preview controller at that position.");
			return;
		}
		
		PreviewItem previewItem = (PreviewItem) getItem(position);
		FacetPreview facetPreview = previewItem.preview;
		int previewItemIndex = previewItem.adapterLocalIndex;
		
		FacetPreview.FacetPreviewController previewController = facetPreview.getPreviewController();
		if (previewController == null) {
			logger.warn("Warning! Forwarding click to preview controller at position " + position + " failed. Preview controller is null.");
			return;
		}
		
		// The controller receives the index within its own preview adapter.
		previewController.onPreviewItemClick(previewItemIndex);
	}
	
	private String concatenateAllergies(List<Allergy> allergies) {
		
		String NO_INFORMATION = context.getString(R.string.demographics_noinformation); //$NON-NLS-1$
		
		/* Test if no allergies to concatenate. */
		if (allergies == null || allergies.isEmpty()) {
			return NO_INFORMATION;
		}
		
		/* List of allergies is known and non-empty. */
		StringBuilder b = new StringBuilder();
		
		for (int pos = 0; pos < allergies.size(); ++pos) {
			
			Allergy allergy = allergies.get(pos);
			
			String allergen = allergy.getAllergen();
			String indicationResult = allergy.getIndicationResult();
			
			// Whitespace-only fields are treated as absent.
			if ((allergen == null) || (allergen.trim().isEmpty())) {
				allergen = EMPTY_STRING;
			}
			if ((indicationResult == null) || (indicationResult.trim().isEmpty())) {
				indicationResult = EMPTY_STRING;
			}

			StringBuffer allergyString = new StringBuffer();
			
			if (!allergen.isEmpty()) {
				allergyString.append(allergen);
			}
			if (!indicationResult.isEmpty()) {
				// An allergen "Peanut" with indication "severe" becomes "Peanut (severe)"; with
				// the allergen blank, only "severe" is shown.
				if (!allergen.isEmpty()){
					allergyString.append(" ").append("(").append(indicationResult).append(")");
				} else {
					allergyString.append(indicationResult);
				}
			}
			
			String allergyInfo = allergyString.toString();
			
			/* Filter out whitespace-only fields. */
			if (!allergyInfo.trim().isEmpty()) {
				
				/* The allergy is known. Append its description. */
				b.append(allergyInfo);

				/* Append comma if this was not last allergy in list and allergy was not whitespace-only. */
				if (pos < allergies.size() - 1) {
					b.append(COMMA);
				}
			}

		}
		
		NO_INFORMATION = b.toString();
		
		return NO_INFORMATION;
	}
	
	private String concatenateRisks(List<Risk> risks) {
		
		String NO_INFORMATION = context.getString(R.string.demographics_noinformation);
		
		/* Test if no risks to concatenate. */
		if (risks == null || risks.isEmpty()) {
			return NO_INFORMATION;
		}
		
		/* List of risks is known and non-empty. */
		StringBuilder b = new StringBuilder();
		
		for (int pos = 0; pos < risks.size(); ++pos) {
			
			Risk risk = risks.get(pos);
			
			/* Filter out null risks. */
			String riskString = risk.getName();
			if (riskString != null) {
				
				/* The risk is known. */
				b.append(riskString);
				
				/* Append comma if this was not last risk in list. */
				if (pos < risks.size() - 1) {
					b.append(COMMA);
				}
			}
		}
		
		NO_INFORMATION = b.toString();
		
		return NO_INFORMATION;
	}
	
	private void sortFacets(List<FacetDescriptor> facets) {
		/* Patient preview: sort components according to preview position ascending */
		Collections.sort(facets, new Comparator<FacetDescriptor>() {
			@Override
			public int compare(FacetDescriptor lhs, FacetDescriptor rhs) {
				Integer p1 = lhs.getPreviewPosition();
				Integer p2 = rhs.getPreviewPosition();
				
				// A missing preview position sorts as 0, ahead of any positive position.
				if (p1 == null) {
					logger.warn("Preview Position of facet with ID " + lhs.getId() + " is null. Assuming position 0.");
					p1 = 0;
				}
				if (p2 == null) {
					logger.warn("Preview Position of facet with ID " + rhs.getId() + " is null. Assuming position 0.");
					p2 = 0;
				}
				return p1 - p2;
			}
		});
	}
	
	private void removeDisabledFacets(LinkedList<FacetDescriptor> facetsCopy) {
		Iterator<FacetDescriptor> facetsIterator = facetsCopy.iterator();
		while (facetsIterator.hasNext()) {
			FacetDescriptor facet = facetsIterator.next();
			/* filter out disabled facets, note that their positions might be null */
			Boolean facetDisabled = facet.isFacetDisabled();
			Boolean previewDisabled = facet.isPreviewDisabled();
			
			// A missing flag counts as not disabled, so the facet is kept.
			facetDisabled = (facetDisabled == null) ? Boolean.valueOf(false) : facetDisabled;
			previewDisabled = (previewDisabled == null) ? Boolean.valueOf(false) : previewDisabled;
			
			// A facet is dropped if either the whole facet or only its preview is disabled.
			if (facetDisabled || previewDisabled) {
				facetsIterator.remove();
			}
		}
	}
	
	/**
	 * Retrieves the index of the passed facet descriptor in the entries
	 * list. If the facet is no part of the entries list, the method returns
	 * {@link #NOT_FOUND}.
	 * 
	 * @param facet The facet descriptor for which the index is to be found.
	 * 
	 * @return The index of the passed facet descriptor in the entries list or
	 * 		   {@link #NOT_FOUND} if the descriptor is not part of the list.
	 */
	private int getIndexOfFacet(FacetDescriptor facet) {
		
		int pos = 0;
		Iterator<Object> iterator = entries.iterator();
		
		while (iterator.hasNext()) {
			Object entry = iterator.next();
			
			// Non-facet entries still advance the position so the returned index matches the
			// entries list.
			if (!(entry instanceof FacetDescriptor)) {
				++pos;
				continue;
			}
			
			FacetDescriptor facetEntry = (FacetDescriptor) entry;
			
			/* Is this the desired facet? */
			if (facetEntry.getId().equals(facet.getId())) {
				return pos;
			}
			
			++pos;
		}
		
		return NOT_FOUND;
	}
}
