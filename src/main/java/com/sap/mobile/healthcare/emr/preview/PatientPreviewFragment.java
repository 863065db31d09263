package com.sap.mobile.healthcare.emr.preview;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.usersettings.UserSettings;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.FacetPreview;
import com.sap.mobile.healthcare.facets.base.BaseFacet;
import com.sap.mobile.healthcare.facets.framework.DisplayContext;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor;
import com.sap.mobile.healthcare.facets.framework.FacetFactory;
import com.sap.mobile.healthcare.facets.framework.FacetFramework;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.R;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.allergies.AllergiesService;
import com.sap.mobile.healthcare.model.services.allergies.Allergy;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.risks.Risk;
import com.sap.mobile.healthcare.model.services.risks.RisksService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the patient preview: allergies and risks followed by the section headers and previews of the
 * available facets.
 */
public class PatientPreviewFragment extends BaseFacet implements AdapterView.OnItemClickListener {

	private static final int MAIN_LAYOUT = R.layout.patient_preview;

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(PatientPreviewFragment.class);

	private View mainView;
	private ListView listView;
	private ProgressBar loadingIndicator;
	private PatientPreviewListAdapter previewListAdapter;
	private OnSectionHeaderClickedListener sectionHeaderClickedListener;

	/**
	 * These task references are kept so onDestroyView can cancel any loading still running. Null
	 * means nothing has been started or the view was torn down.
	 */
	private AsyncTask<?, ?, ?> facetDescriptorsLoaderTask;
	private List<AsyncTask<?, ?, ?>> facetPreviewLoaderTasks;
	private FetchAllergiesAndRisksTask allergiesAndRisksTask;

	private FacetFramework facetFrameworkImplementation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views must be set up before the adapter, because the adapter is attached to listView.
		initializeViews(inflater, container);
		initializeFacetFramework();
		initializePatientPreviewListAdapter();

		showLoadingIndicator();

		return mainView;
	}

	@Override
	public void onDestroyView() {
		// Cancelling stops stale callbacks from touching views after they are gone.
		cancelLoadingTasks();
		super.onDestroyView();
	}

	/**
	 * Cancels the loads still running; the fields are then cleared so a later updateSubviews starts fresh.
	 */
	private void cancelLoadingTasks() {
		if (allergiesAndRisksTask != null) {
			allergiesAndRisksTask.cancel(true);
		}

		if (facetDescriptorsLoaderTask != null) {
			facetDescriptorsLoaderTask.cancel(true);
		}

		if (facetPreviewLoaderTasks != null) {
			for (AsyncTask<?, ?, ?> previewLoaderTask : facetPreviewLoaderTasks) {
				previewLoaderTask.cancel(true);
			}
		}

		allergiesAndRisksTask = null;
		facetDescriptorsLoaderTask = null;
		facetPreviewLoaderTasks = null;
	}

	private void initializeViews(LayoutInflater inflater, ViewGroup container) {
		this.mainView = inflater.inflate(MAIN_LAYOUT, container, false);
		this.listView = (ListView) mainView.findViewById(R.id.patient_preview_list_view);
		this.loadingIndicator = (ProgressBar) mainView.findViewById(R.id.patient_preview_loading_indicator);
	}

	private void initializeFacetFramework() {
		Activity activity = getActivity();
		SuiteFramework application = (SuiteFramework) activity.getApplication();
		FacetFactory facetFactory = application.getFacetFactory();
		// User settings and branding come from the inherited facetFramework. The local
		// FacetFramework built here is a separate instance tied to this fragment's activity.
		UserSettings userSettings = facetFramework.getUserSettings();
		boolean userFacetConfigEnabled = !userSettings.isUserFacetConfigDisabled();
		this.facetFrameworkImplementation = new FacetFramework(activity, facetFactory, application,
				userFacetConfigEnabled);
	}

	private void initializePatientPreviewListAdapter() {
		Activity activity = getActivity();
		LayoutInflater inflater = activity.getLayoutInflater();
		BrandingManager brandingManager = facetFramework.getBrandingManager();

		this.previewListAdapter = new PatientPreviewListAdapter(inflater, brandingManager, activity);
		this.listView.setAdapter(previewListAdapter);
		this.listView.setOnItemClickListener(this);

		// Fade in and slide down the appearing list items
		listView.setLayoutAnimation(buildListViewAnimation());
	}

	// ------------------------------------------------------------------------------------
	// ------------------------- Callback Methods registration ------------------------------------------
	// ------------------------------------------------------------------------------------

	/**
	 * Simple callback interface. Interested parties can implement this interface and register themselves via
	 * {@link PatientPreviewFragment#setOnFacetSectionHeaderClickedListener(OnSectionHeaderClickedListener)} to be
	 * called when the user clicks on the section header of a facet view.
	 */
	public interface OnSectionHeaderClickedListener {

		/**
		 * @param facetDescriptor
		 *            the facet descriptor that corresponds to the facet whose view was clicked
		 */
		public void onFacetSectionHeaderClicked(FacetDescriptor facetDescriptor);

		public void onAllergiesRisksSectionClicked();

	}

	/**
	 * As defined by the Android OnItemClickListener we are called when the user clicks on an Item in the facets list.
	 * A click on a section header is passed on to
	 * {@link OnSectionHeaderClickedListener#onFacetSectionHeaderClicked(FacetDescriptor)} with the concrete facet
	 * which the user selected, a click on a preview entry is forwarded to its preview controller and any other click
	 * is passed on to {@link OnSectionHeaderClickedListener#onAllergiesRisksSectionClicked()}.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The order of the checks matters. Anything that is neither a section header nor a facet
		// preview is treated as the allergies / risks entry.
		boolean clickedEntryIsSectionHeader = previewListAdapter.isSectionHeader(position);
		boolean clickedEntryIsFacetPreview = previewListAdapter.isFacetPreview(position);

		if (clickedEntryIsSectionHeader) {
			logger.debug("User clicked on Section Header.");
			FacetDescriptor facetDescriptor = this.previewListAdapter.getFacetForSectionHeader(position);
			handleClickOnFacet(facetDescriptor);
		} else if (clickedEntryIsFacetPreview) {
			logger.debug("User clicked on Preview Entry.");
			previewListAdapter.forwardClickToPreviewController(position);
		} else {
			logger.warn("Item in ListView was clicked that was neither section header nor preview. Must be allergies / risks.");
			handleClickOnAllergiesRisks();
		}
	}

	private void handleClickOnFacet(FacetDescriptor facetDescriptor) {
		if (sectionHeaderClickedListener != null) {
			sectionHeaderClickedListener.onFacetSectionHeaderClicked(facetDescriptor);
		}
	}

	private void handleClickOnAllergiesRisks() {
		if (sectionHeaderClickedListener != null) {
			sectionHeaderClickedListener.onAllergiesRisksSectionClicked();
		}
	}

	/**
	 * This method sets the listener which is notified when the user clicks on a section header or on the allergies /
	 * risks entry of this list view.
	 *
	 * @param listener
	 *            the listener to be notified of facet selections
	 */
	public void setOnFacetSectionHeaderClickedListener(OnSectionHeaderClickedListener listener) {
		this.sectionHeaderClickedListener = listener;
	}

	// --------------------------------------------------------------
	// --------------------- Display Context -------------------------------------
	// --------------------------------------------------------------

	@Override
	protected void updateSubviews(FacetContext facetContext) {

		// The previous loads are cancelled and the list is hidden and emptied before the new loads
		// start, so entries for the previous patient or time interval are never mixed with the new ones.
		cancelLoadingTasks();
		showLoadingIndicator();
		previewListAdapter.clear();

		// Pass display context to Facet Framework
		Patient patient = facetContext.getPatient();
		TimeInterval timeInterval = facetContext.getTimeInterval();

		DisplayContext displayContext = new DisplayContext(patient, timeInterval);
		facetFrameworkImplementation.setDisplayContext(displayContext);

		// Load allergies and risks from server
		Model model = facetFramework.getModel();
		// The allergies / risks fetch runs in parallel with the facet descriptor load. Whichever
		// finishes first hides the loading indicator.
		allergiesAndRisksTask = new FetchAllergiesAndRisksTask(model, facetContext);
		allergiesAndRisksTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());

		// Load facet descriptors and then their previews
		facetDescriptorsLoaderTask = facetFrameworkImplementation
				.getFacetDescriptors(new FacetFramework.FacetDescriptorsLoadedListener() {

					@Override
					public void onFacetDescriptorsLoaded(List<FacetDescriptor> facets) {
						// Previews are requested only after the descriptors are in the adapter, so
						// each arriving preview can be placed under its facet's section.
						previewListAdapter.setFacets(facets);
						hideLoadingIndicator();
						// The returned tasks are stored so onDestroyView can cancel them. Previews
						// arrive one at a time and in no fixed order.
						facetPreviewLoaderTasks = facetFrameworkImplementation.getFacetPreviews(facets,
								new FacetFramework.FacetPreviewLoadedListener() {

									@Override
									public void onFacetPreviewLoaded(FacetDescriptor facetDescriptor,
											FacetPreview preview) {
										previewListAdapter.addPreview(facetDescriptor, preview);
									}
								});
					}
				});
	}

	private void showLoadingIndicator() {
		this.listView.setVisibility(View.GONE);
		this.loadingIndicator.setVisibility(View.VISIBLE);
	}

	private void hideLoadingIndicator() {
		this.listView.setVisibility(View.VISIBLE);
		this.loadingIndicator.setVisibility(View.GONE);
	}

	private void updateAllergiesAndRisks(List<Allergy> allergies, List<Risk> risks) {
		previewListAdapter.setAllergiesAndRisks(allergies, risks);
		hideLoadingIndicator();
	}

	// --------------------------------------------------------------------------------------
	// ---------------------------- Animation -----------------------------------
	// --------------------------------------------------------------------------------------

	private LayoutAnimationController buildListViewAnimation() {
		// Animation set with all child animations
		AnimationSet animationSet = new AnimationSet(true);

		// Alpha Transition
		Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		// The fade lasts 50 ms and the slide lasts 100 ms, so items are fully opaque before they
		// settle in place.
		alphaAnimation.setDuration(50);
		animationSet.addAnimation(alphaAnimation);

		// Translate (Slide) Transition Downwards
		Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setDuration(100);
		animationSet.addAnimation(translateAnimation);

		// A delay of 0.5 starts each child's animation half of one animation's duration after the
		// previous child.
		LayoutAnimationController animationController = new LayoutAnimationController(animationSet, 0.5f);

		return animationController;
	}

	/**
	 * Loads allergies and risks for the patient in the given context on a pooled thread. It
	 * publishes them only if they still match the fragment's current selection.
	 */
	private class FetchAllergiesAndRisksTask extends PooledAsyncTask<Void, Void, Void> {

		private List<Allergy> allergies;
		private List<Risk> risks;

		private Model model;
		private FacetContext facetContext;

		public FetchAllergiesAndRisksTask(Model model, FacetContext facetContext) {
			this.model = model;
			this.facetContext = facetContext;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The patient is taken from the context captured at creation, not from the fragment's
			// current context.
			Patient patient = facetContext.getPatient();

			// fetch allergies
			try {
				AllergiesService allergiesService = model.getService(AllergiesService.class);
				this.allergies = allergiesService.getAllergies(patient);
			} catch (ServiceUnavailableException e) {
				logger.error("Error! Could not retrieve Allergies Service from Model. Cannot load Allergies.", e);
			} catch (ServiceException e) {
				logger.error("Error! Could not retrieve Allergies from server.", e);
			}

			// fetch Risks
			try {
				RisksService risksService = model.getService(RisksService.class);
				// When risks are not available, an empty list is used, so the adapter can tell "no
				// risks" apart from a failed fetch, which gives null.
				if (risksService.risksAvailable()) {
					this.risks = risksService.getRisks(patient);
				} else {
					this.risks = new ArrayList<Risk>();
				}
			} catch (ServiceUnavailableException e) {
				logger.error("Error! Could not retrieve Risks Service from Model. Cannot load Risks.", e);
			} catch (ServiceException e) {
				logger.error("Error! Could not retrieve Risks from server.", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isCancelled()) {
				logger.warn("Warning! Allergies and Risks were fetched but task is was cancelled. Discarding data not updating UI.");
			} else if (PatientPreviewFragment.this.facetContext.getPatient() != facetContext.getPatient()) {
				logger.warn("Warning! Allergies and Risks were fetched for patient which is no longer selected. Discarding data not updating UI.");
			} else if (PatientPreviewFragment.this.facetContext.getTimeInterval() != facetContext.getTimeInterval()) {
				logger.warn("Warning! Allergies and Risks were fetched for time interval which is no longer selected. Discarding data not updating UI.");
			} else {
				updateAllergiesAndRisks(allergies, risks);
			}
		}
	}

}
