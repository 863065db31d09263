/*
 * Backs a sectioned, scrollable patient list: it flattens ClientPatient objects into one row list
 * of section header strings, patients and an optional server search row. It tells the list widget
 * which row type sits at each position and which section a position belongs to, for fast
 * scrolling. Patients are grouped by their grouping value, shown as today, tomorrow, a medium
 * date, the raw value, or a shared label for ungrouped patients, which are listed first. Three
 * lists are kept: the full list, the result of a patient list filter, and a text search applied on
 * top of whichever of the two is active; each change rebuilds headers and rows and notifies the
 * widget. setPatients should come first, since most row accessors read the flat list it builds.
 * Photos are fetched in background tasks, one per patient, and are cancelled whenever the list is
 * replaced.
 */
package com.sap.mobile.healthcare.suite.patientlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.usersettings.UserSettings;
import com.sap.mobile.healthcare.commons.utils.BitmapUtils;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patientlists.PatientListFilter;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class PatientListAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * Enumeration that keeps track of the server search indicator in the list of displayed contents.
	 */
	private enum ServerSearchIndicator {

		/**
		 * Single marker value placed in the row list; rows holding it are reported as
		 * TYPE_SERVER_SEARCH.
		 */
		SERVER_SEARCH_ITEM
	}

	/**
	 * Utility class for formatting dates in the list.
	 */
	private static class DateUtils {

		/**
		 * Parses grouping values written as four-digit year, two-digit month and two-digit day;
		 * one instance serves every call.
		 */
		private static final SimpleDateFormat GROUP_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
		/**
		 * Medium-length date style of the default locale, used for days other than today and
		 * tomorrow.
		 */
		private static final DateFormat DEFAULT_FORMATTER = DateFormat.getDateInstance(DateFormat.MEDIUM);

		/**
		 * Returns the today string when the parsed day falls in the half-open range from today's
		 * midnight to tomorrow's, the tomorrow string for the next such range, and the medium
		 * formatted date otherwise; returns null when the value cannot be parsed, which getSection
		 * takes as a cue to show the raw value.
		 */
		public static final String formatDate(final String dateString, final Context context) {
			// The three midnights are computed on each call, so rows rebuilt after midnight get
			// headers for the new day.
			final DateMidnight TODAY_MIDNIGHT = new DateTime().toDateMidnight();
			final DateMidnight TOMORROW_MIDNIGHT = new DateTime().plusDays(1).toDateMidnight();
			final DateMidnight INTWODAYS_MIDNIGHT = new DateTime().plusDays(2).toDateMidnight();
			String formattedDate = null;

			try {
				Date parsedDate = GROUP_DATE_FORMAT.parse(dateString);
				// A parsed value lands on midnight of its day, so it is not before TODAY_MIDNIGHT
				// exactly when it is today or later.
				DateTime dateTime = new DateTime(parsedDate);

				// Check if it is today or tomorrow, if so return corresponding header.
				// Otherwise format normally.
				if (!dateTime.isBefore(TODAY_MIDNIGHT) && dateTime.isBefore(TOMORROW_MIDNIGHT)) {
					formattedDate = context.getString(R.string.date_today);
				} else if (!dateTime.isBefore(TOMORROW_MIDNIGHT) && dateTime.isBefore(INTWODAYS_MIDNIGHT)) {
					formattedDate = context.getString(R.string.date_tomorrow);
				} else {
					formattedDate = DEFAULT_FORMATTER.format(dateTime.toDate());
				}
			} catch (ParseException e) {}

			return formattedDate;
		}
	}

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(PatientListAdapter.class);

	/**
	 * Distinct section titles in display order; the ungrouped label, when present, comes first.
	 */
	private List<String> sectionHeaders;
	/**
	 * Flat row list shown by the widget: String headers, ClientPatient rows and at most one server
	 * search marker, always at index 0.
	 */
	private List<Object> entireContents;
	/**
	 * Full patient list as passed to setPatients; the filters read it, and removePatients edits it
	 * in place.
	 */
	private List<ClientPatient> patients;
	/**
	 * Text search result, or null when no search is active; it takes precedence over the other two
	 * lists.
	 */
	private List<ClientPatient> filteredPatients;
	/**
	 * Patient list filter result, or null when none is active; searches run on it when it is set.
	 */
	private List<ClientPatient> filteredPatientsByPatientListFilter;
	/**
	 * Photo tasks started for the current list, kept so they can be cancelled when the list is
	 * replaced.
	 */
	private List<AsyncPatientImageFetchTask> imageFetchingTasks = new ArrayList<AsyncPatientImageFetchTask>();
	private Activity context;
	private SuiteFramework application;
	private PatientService patientService;
	private LayoutInflater inflater;
	/**
	 * Label for patients without grouping info; getSectionHeaders compares against this exact
	 * object.
	 */
	private String sectionForUngroupedPatients;
	private BrandingManager brandingManager;
	/**
	 * Read only when rows are rebuilt; setPatients clears it.
	 */
	private boolean serverSearchAvailable;
	/**
	 * Read only when getView builds a new PatientViewHolder.
	 */
	private boolean patientPhotosEnabled;

	/**
	 * Returned for rows of no known kind; not counted in getViewTypeCount.
	 */
	private static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_SECTION_HEADER = 0;
	public static final int TYPE_PATIENT = 1;
	public static final int TYPE_SERVER_SEARCH = 2;

	/**
	 * Returned by getFirstPatientIndex when the rows hold no patient.
	 */
	public static final int NO_PATIENT_FOUND = -1;

	public PatientListAdapter(final Activity context, final PatientService patientService) {
		super();
		this.context = context;
		this.application = (SuiteFramework) context.getApplication();
		this.patientService = patientService;
		this.patientPhotosEnabled = true;

		this.inflater = context.getLayoutInflater();
		this.sectionForUngroupedPatients = context.getString(R.string.patient_selection_no_patient_group);
		this.brandingManager = application.getBrandingManager();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Reuses the holder stored in convertView's tag; the widget hands back only views of the
		// same row type, so the cast matches. Headers and patients are filled from their row item,
		// while the server search row needs no data.
		View view = null;
		ViewHolderBase<?> viewHolder = null;
		int type = getItemViewType(position);

		if (convertView == null) {
			switch (type) {
				case TYPE_SECTION_HEADER:
					// The holder inflates its own view, with a null parent.
					viewHolder = new PatientListSectionHeaderViewHolder(inflater, null, brandingManager);
					convertView = viewHolder.getBaseView();
					break;
				case TYPE_PATIENT:
					viewHolder = new PatientViewHolder(inflater, null, brandingManager, patientPhotosEnabled, context);
					convertView = viewHolder.getBaseView();
					break;
				case TYPE_SERVER_SEARCH:
					viewHolder = new ServerSearchItemViewHolder(inflater, null, brandingManager);
					convertView = viewHolder.getBaseView();
					break;
			}

			// convertView stays null for a TYPE_UNKNOWN row, since no case matches it.
			if (convertView != null) {
				convertView.setTag(viewHolder);
			}
		} else {
			viewHolder = (ViewHolderBase<?>) convertView.getTag();
		}

		if (viewHolder == null) {
			logger.error("Error! ViewHolder instance from convertView.getTag() is null. Cannot return view.");
		} else {
			switch (type) {
				case TYPE_SECTION_HEADER:
					PatientListSectionHeaderViewHolder patientListSectionHeader =
							(PatientListSectionHeaderViewHolder) viewHolder;
					String sectionHeaderTitle = (String) this.getItem(position);
					patientListSectionHeader.fill(sectionHeaderTitle);
					break;
				case TYPE_PATIENT:
					ClientPatient patient = (ClientPatient) this.getItem(position);
					PatientViewHolder patientViewHolder = (PatientViewHolder) viewHolder;
					patientViewHolder.fill(patient);
					break;
			}

			view = convertView;
		}

		return view;
	}

	@Override
	public int getCount() {
		if (entireContents == null) {
			return 0;
		} else {
			return entireContents.size();
		}
	}

	/**
	 * Must equal the number of non-negative types getItemViewType returns: header, patient and
	 * server search.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(final int position) {
		int viewType = TYPE_UNKNOWN;
		Object item = entireContents.get(position);

		if (item instanceof String) {
			viewType = TYPE_SECTION_HEADER;
		} else if (item instanceof ClientPatient) {
			viewType = TYPE_PATIENT;
		} else if (item instanceof ServerSearchIndicator) {
			viewType = TYPE_SERVER_SEARCH;
		} else {
			logger.error("There was a object in the entire list displayed by the adapter, that was unknown. "
						+ "This is an error and will destabilize the application.");
		}

		return viewType;
	}

	@Override
	public Object getItem(final int position) {
		return entireContents.get(position);
	}

	/**
	 * The position doubles as id, so ids change whenever rows are rebuilt.
	 */
	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public Object[] getSections() {
		// Section titles for the fast scroll index; empty before any patients are set.
		return (sectionHeaders == null) ? new Object[0] : sectionHeaders.toArray();
	}

	@Override
	public int getPositionForSection(final int section) {
		// Finds the header row by object identity, which works because serializeSections inserts
		// the same String objects that sectionHeaders holds. Example: sections [Today, Tomorrow]
		// over rows [Today, p1, Tomorrow, p2] give 2 for section 1.
		Object sectionHeader = sectionHeaders.toArray()[section];
		int index = 0;

		for (Object o : entireContents) {
			if (o == sectionHeader) {
				return index;
			}

			index += 1;
		}

		logger.warn("Warning! Apparently, the section " + sectionHeader + " was not found in the list of the entire contents. Returning 0.");
		return 0;
	}

	@Override
	public int getSectionForPosition(final int position) {
		// A header row maps to its own section and a patient row to the title derived again from
		// its grouping info; the server search row falls back to section 0.
		Object listItem = this.getItem(position);
		int sectionHeaderIndex = 0;

		if (listItem instanceof String) {
			String section = (String) listItem;
			sectionHeaderIndex = getSectionHeaderIndex(position, section);
		} else if (listItem instanceof ClientPatient) {
			ClientPatient patient = (ClientPatient) listItem;
			String section = getSection(patient);
			sectionHeaderIndex = getSectionHeaderIndex(position, section);
		}

		return sectionHeaderIndex;
	}

	private int getSectionHeaderIndex(final int position, final String section) {
		// Linear search by equals; an unknown title is logged and yields 0.
		int sectionIndex = 0;

		for (String entry : sectionHeaders) {
			if (entry.equals(section)) {
				return sectionIndex;
			}
			sectionIndex += 1;
		}

		logger.warn("Warning! Apparently, the section index for list position " + position + " was not found. List item is: "
				+ section);
		return 0;
	}

	public void setPatients(final List<ClientPatient> patients) {
		// Stop all running AsyncPatientImageFetchTasks if the patient list is changed.
		// This makes sure that a running task cannot start a notifyDatasetChanged if it was from
		// the old list.
		stopPatientImageFetchingTasks();

		this.patients = patients;
		// A new list clears any text search; the patient list filter result is left as it was.
		filteredPatients = null;
		// Keeps the server search row out of the rebuilt rows.
		serverSearchAvailable = false;
		regenerateHeadersAndContents(this.patients);
		logger.debug("Number of loaded patients in Display Adapter: " + this.patients.size());
		// Photos load for the full list, whatever filter is active.
		fetchImagesForPatients(this.patients);

		notifyDataSetChanged();
	}

	private void regenerateHeadersAndContents(final List<ClientPatient> patients) {
		// Rebuilds headers, the per-section map and the flat rows from the given list; a null list
		// leaves the previous rows in place. The server search marker goes in front of the first
		// header.
		if (patients != null) {
			sectionHeaders = getSectionHeaders(patients);
			Map<String, List<ClientPatient>> sections = getSections(patients);
			entireContents = serializeSections(sectionHeaders, sections);

			if (serverSearchAvailable) {
				entireContents.add(0, ServerSearchIndicator.SERVER_SEARCH_ITEM);
			}
		}
	}

	private String getSection(final ClientPatient patient) {
		// Gives the ungrouped label for null grouping info; otherwise the today, tomorrow or
		// medium date text, or the raw grouping value when it does not parse.
		String dateString = null;

		if (patient.getGroupingInfo() == null) {
			dateString = sectionForUngroupedPatients;
		} else {
			dateString = DateUtils.formatDate(patient.getGroupingInfo(), context);

			if (dateString == null) {
				dateString = patient.getGroupingInfo();
			}
		}

		return dateString;
	}

	private List<String> getSectionHeaders(final List<ClientPatient> patients) {
		// The LinkedHashSet drops repeated titles and keeps the order in which each first appears,
		// so sections follow the input order of patients. Example: patients grouped Tomorrow,
		// none, Today, Tomorrow give [ungrouped label, Tomorrow, Today].
		boolean ungroupedPatientsExist = false;

		LinkedHashSet<String> orderedSet = new LinkedHashSet<String>();
		for (ClientPatient patient : patients) {
			String section = getSection(patient);

			// Identity check; it works because getSection returns this very field object for
			// ungrouped patients.
			if (section != sectionForUngroupedPatients) {
				orderedSet.add(section);
			} else {
				ungroupedPatientsExist = true;
			}
		}

		// Now that we have an ordered set of grouping headers, we need to convert this to a list for
		// easy access and so that we can add the header for ungrouped items at the beginning if they
		// exist.
		List<String> sectionHeaders = new ArrayList<String>(orderedSet);

		if (ungroupedPatientsExist) {
			sectionHeaders.add(0, sectionForUngroupedPatients);
		}

		return sectionHeaders;
	}

	private Map<String, List<ClientPatient>> getSections(final List<ClientPatient> patients) {
		// Groups patients by title, each list keeping input order; the keys match sectionHeaders
		// because both come from getSection.
		HashMap<String, List<ClientPatient>> sectionMappings = new HashMap<String, List<ClientPatient>>();

		for (ClientPatient patient : patients) {
			String section = getSection(patient);

			List<ClientPatient> patientsForSection = sectionMappings.get(section);

			if (patientsForSection == null) {
				// This must be a new section. Insert a new list.
				patientsForSection = new ArrayList<ClientPatient>();
				sectionMappings.put(section, patientsForSection);
			}

			patientsForSection.add(patient);
		}

		return sectionMappings;
	}

	private List<Object> serializeSections(final List<String> sectionHeaders,
			final Map<String, List<ClientPatient>> patientsForSections) {
		// Writes each header followed by its patients, in header order. Example: headers [Today,
		// Tomorrow] with Today holding p1 and p2 and Tomorrow holding p3 give [Today, p1, p2,
		// Tomorrow, p3]. Every header needs an entry in the map, because addAll rejects null.
		ArrayList<Object> serializedMap = new ArrayList<Object>();

		for (String sectionHeader : sectionHeaders) {
			List<ClientPatient> patientsInSection = patientsForSections.get(sectionHeader);
			serializedMap.add(sectionHeader);
			serializedMap.addAll(patientsInSection);
		}

		return serializedMap;
	}

	private void fetchImagesForPatients(final List<ClientPatient> patients) {
		// Skips all fetching when user settings are absent or photos are turned off; otherwise
		// starts one task per patient on the shared pooled executor and records it for cancelling.
		UserSettings userSettings = application.getUserSettings();

		if ((userSettings == null) || userSettings.isPatientPhotosDisabled()) {
			// Do not load patient photos if there are no user settings or the setting
			// for "Patient Photos" is off.
			return;
		}

		for (ClientPatient patient : patients) {
			AsyncPatientImageFetchTask imageFetchingTask = new AsyncPatientImageFetchTask(patientService, patient);
			imageFetchingTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
			imageFetchingTasks.add(imageFetchingTask);
		}
	}

	private void stopPatientImageFetchingTasks() {
		// Cancels each task with interruption allowed and removes it through the iterator, so the
		// list is not modified behind the loop.
		Iterator<AsyncPatientImageFetchTask> taskIt = imageFetchingTasks.iterator();

		while (taskIt.hasNext()) {
			AsyncPatientImageFetchTask task = taskIt.next();
			task.cancel(true);
			taskIt.remove();
		}
	}

	public void resetSearchFilter() {
		// Drops the text search and shows the patient list filter result if one is active, else
		// the full list.
		filteredPatients = null;

		// If the patient list was already filtered by the patient list filter that was selected, then
		// we want to return to that filtered list.
		if (filteredPatientsByPatientListFilter != null) {
			regenerateHeadersAndContents(filteredPatientsByPatientListFilter);
		} else {
			regenerateHeadersAndContents(patients);
		}

		notifyDataSetChanged();
	}

	public void resetPatientListFilter() {
		// Clears both filters and shows the full list.
		filteredPatientsByPatientListFilter = null;
		filteredPatients = null;
		regenerateHeadersAndContents(patients);
		notifyDataSetChanged();
	}

	public void applySearchFilter(final String filter) {
		// Searches within the patient list filter result when one is active, so the two filters
		// combine.
		if (filteredPatientsByPatientListFilter != null) {
			filteredPatients = applySearchFilter(filter, filteredPatientsByPatientListFilter);
		} else {
			filteredPatients = applySearchFilter(filter, patients);
		}

		regenerateHeadersAndContents(filteredPatients);
		notifyDataSetChanged();
	}

	private List<ClientPatient> applySearchFilter(final String filter, final List<ClientPatient> patients) {
		List<ClientPatient> filteredPatients = null;

		// If the list to be filtered is null, an empty list is returned so that no exception occurs.
		if (patients == null) {
			logger.warn("List of patients to apply filter to is null. Returning empty list.");
			filteredPatients = new ArrayList<ClientPatient>();
		} else if (filter == null) {
			// A null filter keeps every patient, as a copy, so later removals leave the source
			// list alone.
			filteredPatients = new ArrayList<ClientPatient>(patients);
		} else {
			filteredPatients = new ArrayList<ClientPatient>();

			for (ClientPatient patient : patients) {
				if (patient.matchesFilter(filter)) {
					filteredPatients.add(patient);
				}
			}
		}

		return filteredPatients;
	}

	/**
	 * Filters the patient list using the filter passed in the parameter.
	 * <p>
	 * If the patient list is then displayed, most likely one will want to make sure that
	 * {@link #resetSearchFilter() resetSearchFilter()} will be called if a selection from a previously
	 * selected filter was done.
	 *
	 * @param filter the filter to be applied
	 */
	public void applyPatientListFilter(final PatientListFilter filter) {
		// Always filters the full list, so a new filter replaces the previous one instead of
		// narrowing it. The search result stays set, and getCurrentlyDisplayedPatients keeps
		// returning it until the search is reset.
		filteredPatientsByPatientListFilter = applyPatientListFilter(filter, patients);
		regenerateHeadersAndContents(filteredPatientsByPatientListFilter);
		notifyDataSetChanged();
	}

	private List<ClientPatient> applyPatientListFilter(final PatientListFilter filter, final List<ClientPatient> patients) {
		List<ClientPatient> filteredPatients = null;

		// If the list to be filtered is null, an empty list is returned so that no exception occurs.
		if (patients == null) {
			logger.warn("List of patients to apply filter to is null. Returning empty list.");
			filteredPatients = new ArrayList<ClientPatient>();
		} else if (filter == null) {
			// A null filter keeps every patient, as a copy.
			filteredPatients = new ArrayList<ClientPatient>(patients);
		} else {
			filteredPatients = new ArrayList<ClientPatient>();

			for (ClientPatient patient : patients) {
				if (matchesPatientListFilter(filter, patient)) {
					filteredPatients.add(patient);
				}
			}
		}

		return filteredPatients;
	}

	private static final String COMMA = ",";

	private boolean matchesPatientListFilter(final PatientListFilter filter, final ClientPatient patient) {
		// True when any comma-separated key of the patient equals the text of the filter's key.
		// Example: keys "A,B" match a filter key of B, and a patient without keys never matches. A
		// null filter key is logged and gives no match.
		boolean matches = false;

		String patientListFilterKeysString = patient.getFilterKeys();						// may contain more than one key, is comma-separated list
		if (patientListFilterKeysString != null) {	// if no keys exist -> no match of patient to this filter
			String[] patientListFilterKeys = patientListFilterKeysString.split(COMMA, 0);
			for (String patientListFilterKey : patientListFilterKeys) {
				if (filter.getPatientFilterKey() == null) {
					logger.error("Patient Filter Key from server is null. Returning no match of patient to filter.");
					return matches;
				} else if (patientListFilterKey.equals(filter.getPatientFilterKey().toString())) {		// check if one of the keys from the list matches the key of the filter
					matches = true;
					break;
				}
			}
		}
		return matches;
	}

	public void setServerSearchAvailable(final boolean enabled) {
		// Disabling removes the marker from the current rows at once; enabling only sets the flag,
		// so the marker appears at the next rebuild.
		serverSearchAvailable = enabled;

		if (!serverSearchAvailable && (entireContents != null)) {
			entireContents.remove(ServerSearchIndicator.SERVER_SEARCH_ITEM);
		}

		notifyDataSetChanged();
	}

	public void setPatientPhotosEnabled(final boolean patientImagesEnabled) {
		this.patientPhotosEnabled = patientImagesEnabled;
	}

	public int getFirstPatientIndex() {
		// Skips the marker and headers. Example: rows [marker, header, patient] give 2. Reads
		// entireContents, so rows must have been built.
		int index = 0;

		for (Object object : entireContents) {
			if (object instanceof ClientPatient) {
				return index;
			}

			index += 1;
		}

		return NO_PATIENT_FOUND;
	}

	public List<ClientPatient> getCurrentlyDisplayedPatients() {
		// Returns a read-only view of the most specific active list: the search result, then the
		// patient list filter result, then the full list, or null if none is set.
		return (filteredPatients != null) ? Collections.unmodifiableList(filteredPatients)
										: (filteredPatientsByPatientListFilter != null) ?
											Collections.unmodifiableList(filteredPatientsByPatientListFilter)
													: (patients != null) ? Collections.unmodifiableList(patients) : null;
	}

	/**
	 * Removes a set of patients from the list to which the adapter renders the views.
	 * <p>
	 * Note that if both the search filter and the patient list filter are active, the patients are not
	 * removed from the list filtered by the patient list filter, so they are shown again after a call to
	 * {@link #resetSearchFilter() resetSearchFilter()}.
	 *
	 * @param patientsToRemove the patients to be removed
	 */
	public void removePatients(final List<ClientPatient> patientsToRemove) {
		// Removes from the list being shown and rebuilds the rows from it; removeAll matches
		// patients by equals.
		if (filteredPatients != null) {
			filteredPatients.removeAll(patientsToRemove);
			regenerateHeadersAndContents(filteredPatients);
		} else if (filteredPatientsByPatientListFilter != null) {
			filteredPatientsByPatientListFilter.removeAll(patientsToRemove);
			regenerateHeadersAndContents(filteredPatientsByPatientListFilter);
		} else {
			patients.removeAll(patientsToRemove);
			regenerateHeadersAndContents(patients);
		}

		// If one of the filtered lists exists, the patients must also be removed from the
		// complete list of patients.
		if ((filteredPatients != null) || (filteredPatientsByPatientListFilter != null)) {
			patients.removeAll(patientsToRemove);
		}

		notifyDataSetChanged();
	}

	/**
	 * Loads one patient's photo off the main thread and stores it on the patient.
	 */
	private class AsyncPatientImageFetchTask extends PooledAsyncTask<Void, Void, Bitmap> {

		private PatientService patientService;
		private ClientPatient patient;

		public AsyncPatientImageFetchTask(final PatientService patientService, final ClientPatient patient) {
			super();
			this.patientService = patientService;
			this.patient = patient;
		}

		@Override
		protected Bitmap doInBackground(final Void... nothing) {
			// Fetches only when the patient has a photo and the cached bitmap is missing or
			// recycled; it returns null in those cases, on a null binary and on a
			// ServiceException.
			if (patientService == null) {
				logger.warn("Warning! PatientService instance is null in AsyncPatientImageFetchTask. Returning null image.");
				return null;
			}

			try {
				boolean patientImageIsNotLoaded = (patient.getImage() == null)
						|| patient.getImage().isRecycled();
				boolean fetchPatientImage = patient.hasPhoto() && patientImageIsNotLoaded;

				if (fetchPatientImage) {
					Patient modelPatient = patient.getPatient();
					Binary patientImage = patientService.getBinaryData(modelPatient);

					if (patientImage != null) {
						Bitmap loadedPatientImage = BitmapUtils.binaryToBitmap(patientService.getBinaryData(modelPatient));
						logger.info("Returning patient image.");
						return loadedPatientImage;
					}
				}
			} catch (ServiceException e) {
				logger.error("Error! Error fetching ClientPatient image.", e);
			}

			logger.warn("Warning! AsyncImageFetchingTask could not retrieve a non-null image. Returning null.");
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap loadedPatientImage) {
			// Only a non-null bitmap is stored; notifyDataSetChanged makes visible rows refill
			// from the patient with the new image.
			if (loadedPatientImage != null) {
				patient.setImage(loadedPatientImage);
				notifyDataSetChanged();
			}
		}
	}
}
