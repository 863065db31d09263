/*
 * Shows one selected patient as a navigation list of facets beside a container that holds the
 * chosen facet's fragment, with a patient header popover and action bar menus for time interval,
 * creation, favorite color code and photo. onCreate first reads the patient, time interval, header
 * and facet selection from the saved Bundle or the user session, and then builds the navigation
 * fragment and the FacetFramework. The framework loads facet descriptors asynchronously and calls
 * back into showFacet to swap the container fragment. The current patient and time interval are
 * shared state: changing the interval rebuilds the framework's DisplayContext and starts a
 * background header load whose result is pushed into the navigation list. Switching facet,
 * pressing home, refreshing or changing the interval while the current facet is retained first
 * asks for confirmation in a dialog.
 */
package com.sap.mobile.healthcare.emr.ui.patientdetail;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.preferences.UserPreferences;
import com.sap.mobile.healthcare.commons.utils.FadeUtils;
import com.sap.mobile.healthcare.commons.utils.ScreenUtils;
import com.sap.mobile.healthcare.emr.ui.facets.clinicaltasks.capture.ClinicalTasksCaptureActivity;
import com.sap.mobile.healthcare.emr.ui.facets.demographics.capture.MemoCaptureActivity;
import com.sap.mobile.healthcare.emr.ui.facets.progressnotes.capture.ProgressNotesCaptureActivity;
import com.sap.mobile.healthcare.facets.Facet;
import com.sap.mobile.healthcare.facets.framework.DisplayContext;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor;
import com.sap.mobile.healthcare.facets.framework.FacetFactory;
import com.sap.mobile.healthcare.facets.framework.FacetFramework;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.R;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.EntityFactoryUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.patientheaders.PatientHeader;
import com.sap.mobile.healthcare.model.services.patientheaders.PatientHeaderService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeIntervalService;
import com.sap.mobile.healthcare.suite.commons.BaseActivity;
import com.sap.mobile.healthcare.suite.commons.PictureTaker;
import com.sap.mobile.healthcare.suite.commons.timeinterval.TimeIntervalActivity;
import com.sap.mobile.healthcare.suite.favoritecolorcode.FavoriteColorCodeActivity;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.patientheader.PatientHeaderHolder;
import com.sap.mobile.healthcare.util.logging.PerformanceLogger;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the navigation list's listener and as the framework's container view, so both the list
 * fragment and FacetFramework call back into this activity.
 */
public class PatientDetailActivity extends BaseActivity implements FacetNavigationListFragment.FacetNavigationListener, FacetFramework.FacetContainerView {

    /**
     * Bundle keys that onSaveInstanceState writes and the initializers called from onCreate read
     * back; each value stored under them must be Serializable.
     */
    private static final String SAVED_STATE_SELECTED_FACET                  = "com.sap.mobile.healthcare.patientdetail.SelectedFacet";
    private static final String SAVED_STATE_SELECTED_TIME_INTERVAL          = "com.sap.mobile.healthcare.patientdetail.SelectedTimeInterval";
    private static final String SAVED_STATE_SELECTED_PATIENT_HEADER         = "com.sap.mobile.healthcare.patientdetail.SelectedPatientHeader";

    /**
     * Container in which showFacet replaces facet fragments and which loadFacetDescriptors checks
     * for a retained fragment after re-creation.
     */
    private static final int    FACET_CONTAINER_ID                          = R.id.facet_content;
    private static final int    MAIN_LAYOUT                                 = R.layout.patient_detail;

    /**
     * Lets onActivityResult tell the time-interval picker's result apart from results it forwards
     * to pictureTaker.
     */
    private static final int    TIMEINTERVAL_REQUEST_CODE                   = 2;

    private static final SAPLogger logger = SAPLogger.getCategoryLogger(PatientDetailActivity.class);

    /**
     * Header for the current patient and time interval. It is null until a PatientHeaderLoaderTask
     * finishes or a saved state restores it, and it becomes null again when the server has no
     * header support or the load fails.
     */
    public PatientHeader        patientHeader;
    /**
     * Facet to select once the descriptors arrive: the saved selection after re-creation,
     * otherwise the one stored in the user session.
     */
    private FacetDescriptor     preSelectedFacet;
    private TimeInterval        currentTimeInterval;
    private ClientPatient       currentPatient;
    /**
     * True whenever onCreate received a saved state bundle, so it is set on any re-creation with
     * saved state, not only on rotation.
     */
    private boolean             deviceWasRotated;
    private View                patientHeaderPopover;
    private View                patientHeaderContent;
    private PatientHeaderHolder patientHeaderHolder;
    /**
     * Assigned only when addTimeIntervalMenu inflates the time-interval item, so it stays null
     * while the patient's intervals are still being fetched.
     */
    private MenuItem            timeIntervalMenuItem;
    private FacetFramework      facetFramework;
    private FacetNavigationListFragment facetNavigationListFragment;


    private static final String EMPTY_STRING = "";

    /**
     * Replaced on every photo request and kept so that onActivityResult can hand it the camera
     * result.
     */
    private PictureTaker pictureTaker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The data initializers below run before the UI initializers, because the action bar,
        // navigation menu and framework read the fields they set.
        super.onCreate(savedInstanceState);

        // determine if device was rotated
        deviceWasRotated = savedInstanceState != null;

        // Must precede every findViewById and fragment lookup below, since those views and the
        // navigation fragment come from this layout.
        setContentView(MAIN_LAYOUT);

        // Initialize the necessary data for Patient Detail Activity, based on the user session and
        // previously saved instance state.
        initializeCurrentPatient(savedInstanceState);
        // currentPatient is set by now, and the interval fallback reads its time intervals, so
        // these two calls must stay in this order.
        initializeCurrentTimeInterval(savedInstanceState);
        initializePatientHeader(savedInstanceState);
        intializeFacetSelection(savedInstanceState);

        // The UI setup uses the data above: the title comes from the patient, the navigation menu
        // gets patientHeader, and the framework gets the patient and interval.
        initializeStatusBar();
        initializeActionBar();
        initializePatientHeaderPopover();
        initializeFacetNavigationMenu(currentPatient);
        // Runs last because the framework's descriptor callback calls showFacet and
        // facetNavigationListFragment, which must already be initialized.
        initializeFacetFramework(currentPatient, currentTimeInterval, savedInstanceState);
    }

    /**
     * On a fresh start the header stays null; within this class only changeTimeInterval starts a
     * header load.
     */
    private void initializePatientHeader(Bundle savedInstanceState) {
        // if we have saved the Patient Header data from before the rotate, we restore it here
        if (savedInstanceState != null) {
            patientHeader = (PatientHeader) savedInstanceState.getSerializable(SAVED_STATE_SELECTED_PATIENT_HEADER);
        }
    }

    /**
     * The patient is read from the user session in every case, including re-creation, so it is
     * never part of the saved state; the cast assumes the session holds a ClientPatient under this
     * key.
     */
    private void initializeCurrentPatient(Bundle savedInstanceState) {
        // Load the currently selected patient from the application session.
        currentPatient = (ClientPatient) model.getUserSession().get("com.sap.mobile.healthcare.session.SelectedPatient");
    }

    /**
     * Picks the active interval. Example: a fresh start with patient intervals [A, B] selects A,
     * while a null or empty list gives null; after re-creation the saved value is used, which can
     * itself be null.
     */
    private void initializeCurrentTimeInterval(Bundle savedInstanceState) {

        // If available, take the saved time interval from before the rotate.
        if (savedInstanceState != null) {
            currentTimeInterval = (TimeInterval) savedInstanceState.getSerializable(SAVED_STATE_SELECTED_TIME_INTERVAL);
        } else {
            // If not available, then we set the currently selected time interval to the first one from the
            // patients time intervals.
            // If time intervals for the patient are not set, then the selected time interval will simply be
            // null.
            List<TimeInterval> patientTimeIntervals = currentPatient.getTimeIntervals();
            currentTimeInterval = patientTimeIntervals != null && !patientTimeIntervals.isEmpty() ? patientTimeIntervals.get(0) : null;
        }
    }

    /**
     * A saved selection takes priority over the session value, so after rotation the facet that
     * was actually showing is restored rather than the one originally requested.
     */
    private void intializeFacetSelection(Bundle savedInstanceState) {

        // determine if a facet has already been selected, such as in case of
        // a saved state
        if (savedInstanceState != null) {
            preSelectedFacet = (FacetDescriptor) savedInstanceState.getSerializable(SAVED_STATE_SELECTED_FACET);
        } else {
            preSelectedFacet = (FacetDescriptor) model.getUserSession().get("com.sap.mobile.healthcare.session.SelectedFacet");
        }
    }

    /**
     * The null check lets this run on a layout variant without the main view; in that case the
     * flags are left as they are.
     */
    private void initializeStatusBar() {
        // reset the system UI visibility of the main view to its default value
        View mainView = findViewById(R.id.patient_detail_view);
        if (mainView != null) {
            mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * A null or empty name label falls back to the empty string, so setTitle never receives null.
     */
    private void initializeActionBar() {
        String title = currentPatient.getNameLabel();
        if (title == null || title.isEmpty()) {
            title = EMPTY_STRING;
        }
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(title);
    }

    /**
     * The popover starts hidden; it is shown only while the navigation header is held (see
     * onNavigationHeaderPressed and onNavigationHeaderReleased).
     */
    private void initializePatientHeaderPopover() {
        patientHeaderPopover = findViewById(R.id.patient_detail_header_popup);
        patientHeaderContent = findViewById(R.id.patient_header_container);
        View patientHeaderView = findViewById(R.id.patient_header);
        // The holder is filled with patient data only in showPatientHeaderPopover, just before the
        // popover fades in.
        patientHeaderHolder = new PatientHeaderHolder(this, patientHeaderView, brandingManager);
        patientHeaderPopover.setVisibility(View.GONE);
    }

    /**
     * Configures the navigation list fragment declared in the layout with the patient, branding,
     * user preferences, a header row and the initial collapse state.
     */
    private void initializeFacetNavigationMenu(ClientPatient clientPatient) {
        facetNavigationListFragment = (FacetNavigationListFragment) getFragmentManager().findFragmentById(R.id.facet_navigation_list);

        // createNavigationHeader reads facetNavigationListFragment's root view, so the field must
        // be assigned on the line above first.
        PatientDetailsPatientViewHolder headerViewHolder = createNavigationHeader();
        User currentUser = model.getUserSession().getUser();
        UserPreferences userPreferences = preferences.getUserPreferences(currentUser);

        // Phone layouts start with the list collapsed; layouts without the marker view start
        // expanded.
        boolean forceCollapsedStart = shouldNavigationMenuBeCollapsed();

        facetNavigationListFragment.initialize(clientPatient, brandingManager, userPreferences, headerViewHolder, forceCollapsedStart);
        // On a fresh start this passes null; after re-creation it passes the restored header.
        facetNavigationListFragment.updatePatientHeader(patientHeader);
        // From here on the fragment reports facet selection, header press and release, and list
        // reordering to this activity.
        facetNavigationListFragment.setListener(this);
    }

    /**
     * Builds the framework, restores its own saved state from the bundle it is given (null on a
     * fresh start), sets the initial display context and this container, then starts loading
     * descriptors.
     */
    private void initializeFacetFramework(ClientPatient clientPatient, TimeInterval timeInterval, Bundle savedInstanceState) {
        FacetFactory facetFactory = application.getFacetFactory();
        // Facet configuration by the user is on unless the user settings disable it.
        boolean userFacetConfigEnabled = !userSettings.isUserFacetConfigDisabled();
        this.facetFramework = new FacetFramework(this, facetFactory, application, userFacetConfigEnabled);
        facetFramework.restoreInstanceState(savedInstanceState);

        Patient patient = clientPatient.getPatient();

        facetFramework.setDisplayContext(new DisplayContext(patient, timeInterval));

        // The container view is set before the descriptor load so that the showFacet calls it
        // triggers reach this activity.
        facetFramework.setFacetContainerView(this);

        loadFacetDescriptors();
    }

    /**
     * The callback fills the navigation list and then shows a facet: the preselected one if any,
     * otherwise the first loaded. With no preselection and an empty list, nothing is shown.
     */
    private void loadFacetDescriptors() {
        facetFramework.getFacetDescriptors(new FacetFramework.FacetDescriptorsLoadedListener() {
            @Override
            public void onFacetDescriptorsLoaded(List<FacetDescriptor> facets) {

                PatientDetailActivity.this.facetNavigationListFragment.setFacets(facets);

                Fragment facetFragment = getFragmentManager().findFragmentById(FACET_CONTAINER_ID);
                // Only a fragment still in the container that keeps its instance across
                // re-creation counts as retained.
                final boolean facetFragmentIsRetained = facetFragment != null && facetFragment.getRetainInstance();
                // a retained facet fragment does not need to be reloaded after a rotation
                final boolean skipFacetReload = deviceWasRotated && facetFragmentIsRetained;

                // The preselected descriptor is used as is, without being looked up in the loaded
                // list.
                if (preSelectedFacet != null) {
                    facetNavigationListFragment.select(preSelectedFacet);
                    facetFramework.showFacet(preSelectedFacet, null, skipFacetReload );
                } else if (!facets.isEmpty()) {
                    FacetDescriptor firstFacet = facets.get(0);
                    facetNavigationListFragment.select(firstFacet);
                    facetFramework.showFacet(firstFacet, null, skipFacetReload );
                }
            }
        });
    }

    /**
     * Any layout that contains the phone marker view is treated as a phone.
     */
    private boolean shouldNavigationMenuBeCollapsed() {

        // In case we can find the "phone marker" view, we know we are on a phone, so the navigation menu should be
        // collapsed from the beginning.

        return findViewById(R.id.phone_marker) != null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the framework's currently shown facet rather than preSelectedFacet, together with
        // the current interval and header. onCreate reads these back, and the framework then
        // stores its own state last.
        super.onSaveInstanceState(outState);
        logger.debug("Saving instance state before rotation.");

        saveFacetSelection(outState);
        saveTimeIntervalSelection(outState);
        savePatientHeader(outState);
        
        this.facetFramework.saveInstanceState(outState);
    }

    private void saveFacetSelection(Bundle outState) {
        // If no facet is showing, null is stored; after re-creation preSelectedFacet is then null,
        // and loadFacetDescriptors falls back to the first facet.
        outState.putSerializable(SAVED_STATE_SELECTED_FACET, this.facetFramework.getSelectedFacet());
    }

    private void saveTimeIntervalSelection(Bundle outState) {
        outState.putSerializable(SAVED_STATE_SELECTED_TIME_INTERVAL, currentTimeInterval);
    }

    private void savePatientHeader(Bundle outState) {
        outState.putSerializable(SAVED_STATE_SELECTED_PATIENT_HEADER, patientHeader);
    }

    /**
     * Inflates the navigation header row into the list fragment's root view. Photos are shown
     * unless the user settings disable them, and this activity is passed to the holder as well.
     */
    private PatientDetailsPatientViewHolder createNavigationHeader() {
        ViewGroup parent = (ViewGroup) facetNavigationListFragment.getView();
        boolean showPatientPhotos = !userSettings.isPatientPhotosDisabled();
        PatientDetailsPatientViewHolder headerViewHolder = new PatientDetailsPatientViewHolder(getLayoutInflater(), parent, brandingManager, showPatientPhotos, this);
        return headerViewHolder;
    }

    /**
     * When a header has been loaded, the patient is wrapped in a TimeDependentClientPatient so
     * that the popover shows data tied to the interval; otherwise the plain patient is shown.
     */
    private void showPatientHeaderPopover() {
        ClientPatient currentPatient = this.currentPatient;
        if (patientHeader != null) {
            currentPatient = new TimeDependentClientPatient(currentPatient, patientHeader);
        }
        patientHeaderHolder.setPatient(currentPatient);
        FadeUtils.show(patientHeaderPopover);
        // Places the content one full height above its parent and then animates it down to y = 120
        // px, so it slides in from the top while the popover fades in.
        patientHeaderContent.setTop(-patientHeaderContent.getHeight());
        patientHeaderContent.animate().y(120);
    }

    private void hidePatientHeaderPopover() {
        // The reverse of showPatientHeaderPopover: the popover fades out to GONE while the content
        // slides up by its own height.
        FadeUtils.hide(patientHeaderPopover, View.GONE);
        patientHeaderContent.animate().y(-patientHeaderContent.getHeight());
    }

    /**
     * When the current facet is retained, refresh first asks for confirmation; otherwise
     * BaseActivity's refresh runs at once.
     */
    @Override
    protected void onActionBarRefreshMenuItemPressed(final MenuItem refreshMenuItem) {
        // there might be unsaved data when refresh is pressed
        if(facetFramework.isCurrentFacetRetained()) {
            showFacetLeavingDialogBecauseOfRefresh(refreshMenuItem);
        } else {
            super.onActionBarRefreshMenuItemPressed(refreshMenuItem);
        }
    }

    @Override
    public void onRefreshStarted() {
        logger.debug("On refresh started.");
    }

    /**
     * After refresh the display context is rebuilt with the same time interval and the patient
     * instance now held by currentPatient.
     */
    @Override
    public void onRefreshFinished() {
        logger.debug("On refresh finished.");

        // Ensure that the display context uses the refreshed patient instance.
        Patient patient = currentPatient.getPatient();
        facetFramework.setDisplayContext(new DisplayContext(patient, currentTimeInterval));
    }

    /**
     * With a retained facet, leaving the screen needs confirmation; otherwise the activity
     * finishes right away.
     */
    @Override
    protected void onActionBarHomePressed() {
        logger.debug("On Action Bar Home pressed.");
        if (facetFramework.isCurrentFacetRetained()) {
            showFacetLeavingDialogBecauseOfHomeButtonPressed();
        } else {
            finish();
        }
    }

    /**
     * Pressing and releasing the navigation header shows and then hides the popover, so it is
     * visible only while the header is held.
     */
    @Override
    public void onNavigationHeaderPressed() {
        logger.debug("On Navigation Header pressed.");
        showPatientHeaderPopover();
    }

    @Override
    public void onNavigationHeaderReleased() {
        logger.debug("On Navigation Header released.");
        hidePatientHeaderPopover();
    }

    /**
     * With a retained facet the switch waits for the dialog's yes button; otherwise the framework
     * shows the new facet at once.
     */
    @Override
    public void onFacetSelected(final FacetDescriptor facet) {
        logger.debug("On Facet selected. Facet: " + facet.getId());

        // there might be unsaved data when switching facets
        if(facetFramework.isCurrentFacetRetained()) {
            showFacetLeavingDialogBecauseOfFacetSwitch(facet);
        } else {
            this.facetFramework.showFacet(facet, null);
        }
    }

    /**
     * Called by the framework to display a facet. The requested orientation is applied first, and
     * then the fragment is swapped in. commitAllowingStateLoss keeps the transaction from throwing
     * when it commits after the state has been saved, as can happen with asynchronous callbacks.
     */
    @Override
    public void showFacet(Fragment facetView, Facet.PreferredScreenOrientation preferredScreenOrientation) {
        handlePreferredOrientationRequest(preferredScreenOrientation);

        Fragment addedFragment = getFragmentManager().findFragmentById(FACET_CONTAINER_ID);
        
        // This is a reference comparison, so an equal but distinct fragment instance is still
        // replaced.
        if(addedFragment == facetView) {
            // the same fragment is already displayed, do not add it again
            logger.debug("FacetView is already added. Not displaying / adding again.");
        } else {
            logger.debug("Displaying Facet View.");
            getFragmentManager().beginTransaction().replace(FACET_CONTAINER_ID, facetView).setTransition(FragmentTransaction.TRANSIT_NONE).commitAllowingStateLoss();
        }
        // the navigation marks the facet shown, however it was switched to (a drop, a web facet)
        facetNavigationListFragment.select(facetFramework.getSelectedFacet());
    }

    /**
     * Maps the facet's preference to an activity orientation: ANY follows the user setting,
     * LANDSCAPE and PORTRAIT allow both sensor variants, and LOCK_CURRENT pins whatever
     * ScreenUtils reports for the current screen. The argument must not be null, because switching
     * on a null enum throws NullPointerException.
     */
    private void handlePreferredOrientationRequest(Facet.PreferredScreenOrientation preferredScreenOrientation) {
        switch (preferredScreenOrientation) {
            case ANY: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } break;
            case LANDSCAPE: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } break;
            case PORTRAIT: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } break;
            case LOCK_CURRENT: {
                int currentScreenOrientation = ScreenUtils.getScreenOrientation(this);
                setRequestedOrientation(currentScreenOrientation);
            } break;
        }
    }

    /**
     * Stores the new order through the framework so that later descriptor loads return the facets
     * in this order.
     */
    @Override
    public void onFacetListReordered(List<FacetDescriptor> reorderedFacets) {
        logger.debug("onFacetListReordered called. Storing reordered facet list.");
        facetFramework.storeFacetDescriptors(reorderedFacets);
    }

    /**
     * Runs again after each invalidateOptionsMenu call; each add method inflates its own menu
     * resource only when its feature applies to this patient and server.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);

        addTimeIntervalMenu(menu, inflater);
        addCreationMenu(menu, inflater);
        addFavouriteColorCodeMenu(menu, inflater);
        addPatientPhotoMenu(menu, inflater);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * While the intervals have not been fetched (null), no item is added and a background fetch
     * starts; its onPostExecute stores the list and invalidates the menu, so this runs again and
     * inflates the item. An empty list still inflates it.
     */
    private void addTimeIntervalMenu(Menu menu, MenuInflater inflater) {
        if (currentPatient.getTimeIntervals() == null) {
            new FetchTimeIntervalsTask(currentPatient).executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
        } else {
            inflater.inflate(R.menu.timeinterval_menu, menu);
            timeIntervalMenuItem = menu.findItem(R.id.timeinterval_menu);
            String currentTimeIntervalLabel = currentTimeInterval != null && currentTimeInterval.getLabel() != null ? currentTimeInterval.getLabel() : EMPTY_STRING;
            // Example: with no current interval, or with a null or empty label, the title from the
            // menu resource is kept; otherwise the interval's label replaces it.
            String menuTitle = !currentTimeIntervalLabel.isEmpty() ? currentTimeIntervalLabel : timeIntervalMenuItem.getTitle().toString();
            timeIntervalMenuItem.setTitle(menuTitle);
        }
    }

    private void addCreationMenu(Menu menu, MenuInflater inflater) {
        boolean isProgressNoteSupported = ProgressNotesCaptureActivity.progressNotesAvailable(model);
        boolean isMemoSupported = MemoCaptureActivity.memoAvailable(model);
        boolean isTodoSupported = ClinicalTasksCaptureActivity.clinicalTasksAvailable(model);

        boolean addingProgressNotesPossible = currentPatient.isAddProgressNoteAllowed() && isProgressNoteSupported;
        boolean addingMemosPossible = currentPatient.isAddMemoAllowed() && isMemoSupported;
        boolean addingTodosPossible = currentPatient.isAddTodoAllowed() && isTodoSupported;

        // True only when none of the three actions is possible, in which case the creation menu is
        // left out entirely.
        boolean creationActionsNotAvailable = !addingProgressNotesPossible && !addingMemosPossible && !addingTodosPossible;

        if (!creationActionsNotAvailable) {
            inflater.inflate(R.menu.creation_menu, menu);
            MenuItem createProgressNoteItem = menu.findItem(R.id.create_menu_progress_note);
            MenuItem createMemoItem = menu.findItem(R.id.create_menu_memo);
            MenuItem createTodoItem = menu.findItem(R.id.create_menu_clinical_task);
            if (!addingProgressNotesPossible) {
                createProgressNoteItem.setVisible(false);
                logger.warn("Warning! Creation menu for progress notes has been disabled, since it is not allowed for this patient / server combination.");
            }
            if (!addingMemosPossible) {
                createMemoItem.setVisible(false);
                logger.warn("Warning! Creation menu for memos has been disabled, since it is not allowed " + "for this patient / server combination.");
            }
            if (!addingTodosPossible) {
                createTodoItem.setVisible(false);
                logger.warn("Warning! Creation menu for todos has been disabled, since it is not allowed " + "for this patient / server combination.");
            }
        }
    }

    /**
     * The favorite menu appears only when the patient service reports the update as available; if
     * looking up the service or checking fails, the error is logged and the menu is left out.
     */
    private void addFavouriteColorCodeMenu(Menu menu, MenuInflater inflater) {
        try {
            PatientService patientService = model.getService(PatientService.class);
            boolean updateFavouriteColorCodeAvailable = patientService.isUpdateFavoriteColorCodeAvailable();
            if (updateFavouriteColorCodeAvailable) {
                inflater.inflate(R.menu.favourite_menu, menu);
            }
        } catch (ServiceUnavailableException e) {
            logger.error("Error! PatientService not available!", e);
        } catch (ServiceException e) {
            logger.error("Error! Checking for Favourite Update Function availability failed!", e);
        }
    }

    private void addPatientPhotoMenu(Menu menu, MenuInflater inflater) {
        if (!userSettings.isPatientPhotosDisabled()) {
            inflater.inflate(R.menu.patientphoto_menu, menu);
        }
    }

    /**
     * Unknown item ids, including those handled by BaseActivity, go to the superclass; every
     * handled id consumes the event by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.debug("On options item selected " + item);
        if (item.getItemId() == R.id.timeinterval_menu) {
            return showTimeIntervalsSelection();
        } else if ( item.getItemId() == R.id.menu_favorite) {
            return showFavoritesSelection();
        } else if ( item.getItemId() == R.id.menu_picture ) {
            return takePatientPicture();
        } else if ( item.getItemId() == R.id.menu_remove_picture ) {
            return removePatientPicture();
        } else if ( item.getItemId() == R.id.create_menu_memo ) {
            return createMemo();
        } else if ( item.getItemId() == R.id.create_menu_clinical_task ) {
            return createClinicalTask();
        } else if ( item.getItemId() == R.id.create_menu_progress_note ) {
            return createProgressNote();
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts a background removal that uses the patient service, a Binary factory, the current
     * patient and the unknown-person drawable as the image to show instead. If the service or
     * factory cannot be obtained, only an error is logged; the event is consumed in both cases.
     */
    private boolean removePatientPicture() {
        try {
            PatientService patientService = model.getService(PatientService.class);
            EntityFactory<Binary> binaryFactory = model.getEntityFactory(Binary.class);
            Bitmap alternativeBitmap = BitmapFactory.decodeResource(application.getResources(), R.drawable.unknownperson);
            RemovePatientPictureTask pictureRemovalTask = new RemovePatientPictureTask(patientService, binaryFactory, currentPatient, alternativeBitmap);
            pictureRemovalTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
        } catch (ServiceUnavailableException e) {
            logger.error("Error! Patient Service is not available.", e);
        } catch (EntityFactoryUnavailableException e) {
            logger.error("Error! Entity Factory for Binary is not available.", e);
        }
        return true;
    }

    /**
     * A fresh PictureTaker is created per request and kept in the field, because its result
     * arrives later through onActivityResult.
     */
    private boolean takePatientPicture() {
        pictureTaker = new PictureTaker(model, currentPatient, this);
        pictureTaker.takePhoto();
        return true;
    }

    private boolean showFavoritesSelection() {
        Intent intent = new Intent(this, FavoriteColorCodeActivity.class);
        startActivity(intent);
        return true;
    }

    /**
     * Opens the picker with the patient's intervals as a Serializable extra and waits for a result
     * under TIMEINTERVAL_REQUEST_CODE. If the list is null or empty nothing opens, but the event
     * is still consumed.
     */
    private boolean showTimeIntervalsSelection() {
        List<TimeInterval> patientTimeIntervals = currentPatient.getTimeIntervals();
        if (patientTimeIntervals != null && !patientTimeIntervals.isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), TimeIntervalActivity.class);
            intent.putExtra("com.sap.mobile.healthcare.suite.TimeIntervals", createSerializableFromList(patientTimeIntervals));
            startActivityForResult(intent, TIMEINTERVAL_REQUEST_CODE);
        }
        return true;
    }

    /**
     * The memo, clinical task and progress note creators differ only in their target activity;
     * each passes the patient and the current demo mode flag.
     */
    private boolean createMemo() {
        boolean isDemoMode = preferences.isDemoMode();
        Intent memoCaptureIntent = new Intent(getApplicationContext(), MemoCaptureActivity.class);
        memoCaptureIntent.putExtra("patient", currentPatient.getPatient());
        memoCaptureIntent.putExtra("demoMode", isDemoMode);
        startActivity(memoCaptureIntent);
        return true;
    }

    private boolean createClinicalTask() {
        boolean isDemoMode = preferences.isDemoMode();
        Intent clinicalTaskCaptureIntent = new Intent(getApplicationContext(), ClinicalTasksCaptureActivity.class);
        clinicalTaskCaptureIntent.putExtra("patient", currentPatient.getPatient());
        clinicalTaskCaptureIntent.putExtra("demoMode", isDemoMode);
        startActivity(clinicalTaskCaptureIntent);
        return true;
    }

    private boolean createProgressNote() {
        boolean isDemoMode = preferences.isDemoMode();
        Intent progressNoteCaptureIntent = new Intent(getApplicationContext(), ProgressNotesCaptureActivity.class);
        progressNoteCaptureIntent.putExtra("patient", currentPatient.getPatient());
        progressNoteCaptureIntent.putExtra("demoMode", isDemoMode);
        startActivity(progressNoteCaptureIntent);
        return true;
    }

    /**
     * Returns the list itself when it already implements Serializable, otherwise a copy in an
     * ArrayList; either way the elements must be Serializable for the extra to be written.
     */
    private <T> Serializable createSerializableFromList(List<T> list) {
        if (list instanceof Serializable) {
            return (Serializable) list;
        } else {
            return new ArrayList<>(list);
        }
    }

    /**
     * The chosen facet is shown only on the yes button; the no button just closes the dialog, and
     * the current facet stays.
     */
    private void showFacetLeavingDialogBecauseOfFacetSwitch(final FacetDescriptor targetFacet) {
        DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                facetFramework.showFacet(targetFacet, null);
            }
        };
        showFacetLeavingDialog(yesButtonListener);
    }

    private void showFacetLeavingDialogBecauseOfHomeButtonPressed() {
        DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                finish();
            }
        };
        showFacetLeavingDialog(yesButtonListener);
    }

    /**
     * PatientDetailActivity.super calls BaseActivity's handler directly, so confirming does not
     * pass through this class's override and its retained-facet check again.
     */
    private void showFacetLeavingDialogBecauseOfRefresh(final MenuItem refreshMenuItem) {
        DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PatientDetailActivity.super.onActionBarRefreshMenuItemPressed(refreshMenuItem);
            }
        };
        showFacetLeavingDialog(yesButtonListener);
    }

    private void showFacetLeavingDialogBecauseOfTimeIntervalChange(final TimeInterval timeInterval) {
        DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                changeTimeInterval(timeInterval);
            }
        };
        showFacetLeavingDialog(yesButtonListener);
    }

    /**
     * Shared confirmation dialog for leaving a retained facet. It cannot be dismissed with back or
     * an outside tap, so the user must choose; yes runs the given action, and no only cancels the
     * dialog.
     */
    private void showFacetLeavingDialog(final DialogInterface.OnClickListener yesButtonListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.facet_navigation_facet_leaving_dialog_title));

        DialogInterface.OnClickListener noButtonListener = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
            }
        };

        alertDialogBuilder
                .setMessage(getString(R.string.facet_navigation_facet_leaving_dialog_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.facet_navigation_facet_leaving_dialog_yes), yesButtonListener)
                .setNegativeButton(getString(R.string.facet_navigation_facet_leaving_dialog_no), noButtonListener);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * A time-interval result counts only with RESULT_OK and the index extra. Any other
     * combination, including a cancelled picker, is forwarded to pictureTaker if one exists, and
     * super is called at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TIMEINTERVAL_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data.hasExtra("com.sap.mobile.healthcare.suite.SelectedTimeInterval")) {
                // The index refers to the patient's current interval list. Example: index 1 with
                // intervals [A, B, C] selects B, while index 3 or -1 is ignored.
                int selectedTimeIntervalIndex = data.getExtras().getInt("com.sap.mobile.healthcare.suite.SelectedTimeInterval");
                logger.debug("Selected time interval index: " + selectedTimeIntervalIndex);

                List<TimeInterval> timeIntervalsForPatient = currentPatient.getTimeIntervals();
                if (timeIntervalsForPatient == null || timeIntervalsForPatient.isEmpty()
                        || selectedTimeIntervalIndex < 0 || selectedTimeIntervalIndex >= timeIntervalsForPatient.size()) {
                    // Returning here also skips the super.onActivityResult call at the end of the
                    // method.
                    return;
                }
                handleTimeIntervalChange(timeIntervalsForPatient.get(selectedTimeIntervalIndex));
            }
        } else if (pictureTaker != null) {
            pictureTaker.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reference comparison: picking the interval already selected does nothing, so no dialog,
     * reload or header fetch follows.
     */
    private void handleTimeIntervalChange(final TimeInterval timeInterval) {
        if (currentTimeInterval != timeInterval) {
            if(facetFramework.isCurrentFacetRetained()) {
                showFacetLeavingDialogBecauseOfTimeIntervalChange(timeInterval);
            } else {
                changeTimeInterval(timeInterval);
            }
        }
    }

    /**
     * Makes the given interval current: it updates the field, logs, renames the menu item,
     * rebuilds the menu, starts the header load and hands the framework a new display context.
     * timeIntervalMenuItem is expected to be non-null here, since the picker is reached through
     * that item.
     */
    private void changeTimeInterval(final TimeInterval timeInterval) {
        currentTimeInterval = timeInterval;

        logger.debug("New time interval selected:");
        logger.debug("-- ID:      " + currentTimeInterval.getId());
        logger.debug("-- Case ID: " + currentTimeInterval.getCaseId());
        logger.debug("-- Label:   " + currentTimeInterval.getLabel());

        // Starts a performance interaction step named after the new interval's label.
        PerformanceLogger.getInstance().startInteractionStep("Timeinterval (" + currentTimeInterval.getLabel() + ")");

        timeIntervalMenuItem.setTitle(currentTimeInterval.getLabel());
        // currentTimeInterval is already updated at this point, so the rebuilt menu's
        // addTimeIntervalMenu reads the new label.
        invalidateOptionsMenu();

        // The header loads asynchronously; patientHeader is not cleared here, so the popover keeps
        // showing the previous header until the task finishes.
        PatientHeaderLoaderTask task = new PatientHeaderLoaderTask(model, currentPatient, timeInterval);
        task.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
        
        // Passing a new DisplayContext is how the framework learns of the new interval.
        DisplayContext context = new DisplayContext(currentPatient.getPatient(), currentTimeInterval);
        facetFramework.setDisplayContext(context);
    }

    /**
     * BaseActivity's refresh works on this patient instance.
     */
    @Override
    protected ClientPatient getCurrentPatientForRefresh() {
        return currentPatient;
    }

    /**
     * Always shows the up arrow in the action bar, so a home press reaches onActionBarHomePressed.
     */
    @Override
    protected boolean shouldDisplayHomeAsUp() {
        return true;
    }

    /**
     * Loads the patient header for one patient and interval in the background, then stores the
     * result in the activity and forwards it to the navigation list.
     */
    private class PatientHeaderLoaderTask extends PooledAsyncTask<Void, Void, PatientHeader> {

        private Model            model;
        private ClientPatient    clientPatient;
        private TimeInterval     timeInterval;

        public PatientHeaderLoaderTask(Model model, ClientPatient patient, TimeInterval timeInterval) {
            this.model = model;
            this.clientPatient = patient;
            this.timeInterval = timeInterval;
        }

        /**
         * Returns null when the server reports no header support or when the service cannot be
         * obtained or fails; in those cases the errors are only logged.
         */
        @Override
        protected PatientHeader doInBackground(Void... params) {
            PatientHeader header = null;
            try {
                PatientHeaderService patientHeaderService = model.getService(PatientHeaderService.class);
                if (!patientHeaderService.patientHeadersAvailable()) {
                    logger.debug("No PatientHeaders supported by server. Returning null.");
                } else {
                    header = patientHeaderService.getPatientHeader(clientPatient.getPatient(), timeInterval);
                }
            } catch (ServiceUnavailableException e) {
                logger.error("PatientHeaderService not available.", e);
            } catch (ServiceException e) {
                logger.error("ServiceException while trying to fetch PatientHeaders.", e);
            }
            return header;
        }

        /**
         * Runs on the UI thread and overwrites patientHeader even when the result is null, so a
         * failed load clears any earlier header.
         */
        @Override
        protected void onPostExecute(PatientHeader result) {
            patientHeader = result;
            facetNavigationListFragment.updatePatientHeader(patientHeader);
        }
    }

    /**
     * Fetches the time intervals of one patient in the background through the activity's model,
     * and on success stores them on that patient so that the menu can show the interval item.
     */
    private class FetchTimeIntervalsTask extends PooledAsyncTask<Void, Void, List<TimeInterval>> {

        private ClientPatient patientToFetchTimeIntervalsFor;

        public FetchTimeIntervalsTask(ClientPatient patient) {
            this.patientToFetchTimeIntervalsFor = patient;
        }

        /**
         * Both failure kinds are logged with the patient id, and the method returns null.
         */
        @Override
        protected List<TimeInterval> doInBackground(Void... params) {
            List<TimeInterval> list = null;
            try {
                TimeIntervalService timeIntervalService = model.getService(TimeIntervalService.class);
                list = timeIntervalService.getTimeIntervals(patientToFetchTimeIntervalsFor.getPatient());
            } catch (ServiceException e) {
                logger.error("Error! There was an error while getting time intervals for patient with id: " + patientToFetchTimeIntervalsFor.getId(), e);
            } catch (ServiceUnavailableException e) {
                logger.error("Error! There was an error while getting time intervals for patient with id: " + patientToFetchTimeIntervalsFor.getId(), e);
            }
            return list;
        }

        /**
         * A null result is only logged. A result for a patient that is no longer currentPatient (a
         * reference comparison) is dropped. Otherwise the list is stored and the menu is rebuilt,
         * so that addTimeIntervalMenu now inflates the interval item.
         */
        @Override
        protected void onPostExecute(List<TimeInterval> timeIntervals) {
            if (timeIntervals == null) {
                logger.error("Time Intervals could not be fetched for patient. See error log.");
            } else if (currentPatient != patientToFetchTimeIntervalsFor) {
                logger.debug("Time Intervals finished loading, but the patient they were fetched for is no longer selected. Ignoring result.");
            } else {
                logger.debug("Time Intervals fetched for patient.");
                patientToFetchTimeIntervalsFor.setTimeIntervals(timeIntervals);
                invalidateOptionsMenu();
            }
        }
    }
}
