/*
 * Hosts a patient overview screen made of a patient header fragment, a preview area and a content
 * facet. The preview area switches among loading, no-patient, header-only and filled states. The
 * content facet is shown through a FacetFramework, which calls back into showFacet. A selection
 * comes either from the user session at creation or from a patient list callback, and both routes
 * go through selectPatient, which moves the listener registration, resets the time interval, picks
 * a visible state and starts a background fetch of time intervals. currentPatient and
 * currentTimeInterval are the shared state that the menu builders, menu handlers, activity results
 * and preview facet updates all read, while two pooled background tasks fetch intervals and blank
 * the stored patient picture and apply their results on the UI thread.
 */
package com.sap.mobile.healthcare.suite;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.connectivity.ConnectivityCheck;
import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.commons.usersettings.UserSettings;
import com.sap.mobile.healthcare.facets.Facet;
import com.sap.mobile.healthcare.facets.framework.DisplayContext;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor;
import com.sap.mobile.healthcare.facets.framework.FacetFramework;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.EntityFactoryUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeIntervalService;
import com.sap.mobile.healthcare.suite.commons.BaseActivity;
import com.sap.mobile.healthcare.suite.commons.PictureTaker;
import com.sap.mobile.healthcare.suite.commons.timeinterval.TimeIntervalActivity;
import com.sap.mobile.healthcare.suite.favoritecolorcode.FavoriteColorCodeActivity;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.patientheader.PatientHeaderFragment;
import com.sap.mobile.healthcare.suite.patientlist.PatientListFragment;
import com.sap.mobile.healthcare.util.logging.PerformanceLogger;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Implements three callbacks: patient modification notices redraw the header, the facet framework
 * hands over fragments to display, and the patient list reports selections.
 */
public class PatientOverviewBaseActivity extends BaseActivity implements
        ClientPatient.ClientPatientListener,
        FacetFramework.FacetContainerView,
        PatientListFragment.OnPatientSelectedListener {

    private static final int MAIN_LAYOUT = R.layout.patient_overview_base_activity;
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(PatientOverviewBaseActivity.class);
    /**
     * Request code checked in onActivityResult to tell the time interval picker's result apart
     * from the photo capture result, which arrives under PictureTaker.REQUEST_CODE_TAKE_PHOTO.
     */
    private static final int TIMEINTERVAL_REQUEST_CODE = 2;

    /**
     * Patient whose data is shown, or null while none is selected. While it is non-null and the
     * activity is started, this activity is registered as its listener, and selectPatient moves
     * that registration when the patient changes.
     */
    protected ClientPatient         currentPatient;
    /**
     * Interval used to build the preview's DisplayContext, where null means none chosen. It is
     * reset on every patient selection and set from the picker result.
     */
    protected TimeInterval          currentTimeInterval;
    private FacetFramework          facetFramework;
    /**
     * Created anew for each photo request and kept so the camera result can be forwarded to it in
     * onActivityResult.
     */
    private PictureTaker            pictureTaker;
    /**
     * These preview subviews stay null when the layout has no patientPreviewArea, which is why
     * every show method checks each one before changing its visibility.
     */
    private View                    previewAreaView;
    private View                    loadingView;
    private View                    no_data_for_patientView;
    private View                    noPatientSelectedView;
    private View                    shadow;
    private View                    previewContentAreaView;

    /**
     * Looked up from the layout and may be null, in which case header updates are skipped.
     */
    protected PatientHeaderFragment patientHeaderFragment;

    /* ---------------------------------------------------------------------- */
    /*       Activity / Fragment Lifecycle methods & Overridden methods        */
    /* ---------------------------------------------------------------------- */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate called.");

        super.onCreate(savedInstanceState);

        // Order matters: the layout must be set before subviews are looked up, and the facet
        // framework must exist before selectPatient can reach updatePreviewFacet.
        initContentView();

        initializeSubviews();

        initializeFacetFramework();

        setupActionBar();

        // A patient stored in the session, for instance by onPatientSelected, is restored here.
        // Without one, or when a subclass opts out through ignoreSelectedPatientOnCreate, the
        // preview shows its loading state instead.
        ClientPatient patient = getSelectedPatientFromSession();
        if (patient == null || ignoreSelectedPatientOnCreate()) {
            showPatientPreviewLoading();
        } else {
            selectPatient(patient);
        }
    }

    @Override
    public void onStart() {
        logger.debug("onStart called.");
        super.onStart();

        // onStop removes the listener, so it is added back here. Modifications made after the
        // screen returns then keep redrawing the header.
        if (currentPatient != null) {
            currentPatient.addListener(this);
        }
    }

    @Override
    public void onResume() {
        logger.debug("onResume called.");

        super.onResume();
    }

    @Override
    public void onPause() {
        logger.debug("onPause called.");

        super.onPause();
    }

    @Override
    public void onStop() {
        // Pairs with the addListener in onStart so a stopped activity no longer receives patient
        // modification notices.
        if (currentPatient != null) {
            currentPatient.removeListener(this);
        }
        logger.debug("onStop called.");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the session selection so a later overview instance finds no patient in onCreate
        // and starts in the loading state.
        model.getUserSession().put(UserSessionParams.SELECTED_PATIENT, null);
    }

    /* ---------------------------------------------------------------------- */
    /*                              Content View                              */
    /* ---------------------------------------------------------------------- */
    protected void initContentView() {
        logger.debug("prepareContentViews for PatientOverviewBaseActivity");

        // Subclasses may override this to use another layout, and initializeSubviews then finds
        // only the ids that layout contains.
        setContentView(MAIN_LAYOUT);
    }

    /* ---------------------------------------------------------------------- */
    /*              Initialize GUI components - Private methods               */
    /* ---------------------------------------------------------------------- */
    private void initializeSubviews() {
        // The fragment is declared in the layout, so this is null when the layout has no
        // patientHeaderFragment.
        patientHeaderFragment =
                (PatientHeaderFragment) getFragmentManager().findFragmentById(R.id.patientHeaderFragment);
        View patientPreview = findViewById(R.id.patientPreviewArea);
        // Without the preview area, all preview views stay null and showFacet only logs a warning
        // instead of showing facets.
        if (patientPreview != null) {
            previewAreaView = patientPreview.findViewById(R.id.preview_area);
            loadingView = patientPreview.findViewById(R.id.loading);
            previewContentAreaView = patientPreview.findViewById(R.id.preview_content_area);
            noPatientSelectedView = patientPreview.findViewById(R.id.no_patient_selected);
            no_data_for_patientView = patientPreview.findViewById(R.id.no_data_for_patient);
            shadow = patientPreview.findViewById(R.id.preview_content_overlay_shadow);
        }
    }

    private ClientPatient getSelectedPatientFromSession() {
        // Returns null when nothing is stored under the key. The cast assumes any stored value is
        // a ClientPatient.
        ClientPatient patient = (ClientPatient) model.getUserSession().get(
                UserSessionParams.SELECTED_PATIENT);
        return patient;
    }

    private void initializeFacetFramework() {
        UserSettings userSettings = application.getUserSettings();
        // The setting is stored negated, so a disabled flag of false turns user facet
        // configuration on.
        boolean userFacetConfigEnabled = !userSettings.isUserFacetConfigDisabled();

        facetFramework = new FacetFramework(
                this,
                application.getFacetFactory(),
                application,
                userFacetConfigEnabled);
        // Makes this activity the target of the framework's showFacet calls.
        facetFramework.setFacetContainerView(this);
    }

    /* ---------------------------------------------------------------------- */
    /*                       FacetContainerView methods                       */
    /* ---------------------------------------------------------------------- */
    /**
     * Called by the facet framework to display a new Facet.
     */
    @Override
    public void showFacet(Fragment facetView,
            Facet.PreferredScreenOrientation preferredOrientation) {
        // previewContentAreaView is null when the layout lacks the preview area, so there is
        // nowhere to place the fragment.
        if (previewContentAreaView == null) {
            logger.warn("Warning! The facet framework asked to display a facet"
                    + " but there is no content area available to do so."
                    + " This may be a smart-phone case.");
        } else {
            Fragment addedFragment = getFragmentManager().findFragmentById(
                    R.id.preview_content_area);
            // Identity comparison, so repeated showFacet calls with the same fragment instance,
            // such as after a refresh, commit no new transaction.
            if (addedFragment == facetView) {
                logger.debug("FacetView is already added."
                        + " Not displaying / adding again.");
            } else {
             // Replace the current Fragment
                logger.debug("Displaying Facet View.");
                // replace removes whatever fragment occupies the content area and adds the new
                // one, with no transition animation.
                getFragmentManager().beginTransaction()
                                    .replace(R.id.preview_content_area, facetView)
                                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                                    .commit();
            }
        }
    }

    /* ---------------------------------------------------------------------- */
    /*                        Actionbar & Menu functionality                  */
    /* ---------------------------------------------------------------------- */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // This runs again after each invalidateOptionsMenu. That is how the time interval item
        // appears once intervals are fetched and how its title follows the chosen interval.
        createTimeIntervalMenu(menu, inflater);
        createTakePhotoMenu(menu, inflater);

        // Subclasses can suppress the favorite item through hideFavoriteColorCodeMenu. Otherwise
        // it is added only when the patient service reports the update function as available.
        if (!hideFavoriteColorCodeMenu()) {
            createFavoriteColorCodeMenu(menu, inflater);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void createFavoriteColorCodeMenu(Menu menu, MenuInflater inflater) {
        // Any service failure is only logged and leaves the menu without the favorite item.
        try {
            PatientService patientService =
                    model.getService(PatientService.class);
            boolean updateFavouriteColorCodeAvailable =
                    patientService.isUpdateFavoriteColorCodeAvailable();
            if (updateFavouriteColorCodeAvailable) {
                inflater.inflate(R.menu.favourite_menu, menu);
            }
        } catch (ServiceUnavailableException ex) {
            logger.error("Error! PatientService not available!", ex);
        } catch (ServiceException e) {
            logger.error("Error! Checking for Favourite Update Function availability failed!", e);
        }
    }

    private void createTakePhotoMenu(Menu menu, MenuInflater inflater) {
        // The photo menu is added unless patient photos are disabled in user settings.
        if (!userSettings.isPatientPhotosDisabled()) {
            inflater.inflate(R.menu.patientphoto_menu, menu);
        }
    }

    private void createTimeIntervalMenu(Menu menu, MenuInflater inflater) {
        boolean isTimeIntervalMenuShown = application.isTimeIntervalMenuShown();
        // Shown only when the application enables the item and the current patient's intervals are
        // already loaded. FetchTimeIntervalsTask fills them and invalidates the menu.
        if (isTimeIntervalMenuShown
                && currentPatient != null
                && currentPatient.getTimeIntervals() != null)
            inflater.inflate(R.menu.timeinterval_menu, menu);

        // findItem returns null when the item was not inflated, so the title is set only when the
        // item exists and an interval is chosen. The label gets a leading space, so a label Week
        // gives the title " Week".
        MenuItem timeIntervalItem = menu.findItem(R.id.timeinterval_menu);
        if (currentTimeInterval != null && timeIntervalItem != null) {
            timeIntervalItem.setTitle(" " + currentTimeInterval.getLabel());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true, so picking favorite, photo or remove picture with no current patient
        // still reports the item as handled after logging.
        boolean actionHandled = true;
        if (item.getItemId() == R.id.timeinterval_menu) {

            actionHandled = showTimeIntervalsActivity();

        } else if (item.getItemId() == R.id.menu_favorite) {

            if (currentPatient == null) {
                logger.error("Current Patient is null, i.e. has not been selected."
                        + " Cancelling setting of favorite color codes.");
            } else {
                actionHandled = showFavoriteColorCodeActivity();
            }
        } else if (item.getItemId() == R.id.menu_picture) {

            if (currentPatient == null) {
                logger.error("Current Patient is null, i.e. has not been selected."
                        + " Cancelling picture taking.");
            } else {
                actionHandled = takePhoto();
            }
        } else if (item.getItemId() == R.id.menu_remove_picture) {
            if (currentPatient == null) {
                logger.error("Current Patient is null, i.e. has not been selected."
                        + " Cancelling picture removal.");
            } else {
                actionHandled = removePatientPicture();
            }
        } else {
            // Any other item goes to the superclass, which decides whether it was handled.
            actionHandled = super.onOptionsItemSelected(item);
        }
        return actionHandled;
    }

    /* ---------------------------------------------------------------------- */
    /*                               User Actions and Callbacks               */
    /* ---------------------------------------------------------------------- */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("onActivityResult called.");
        // Only a successful picker result is used, so a cancelled picker leaves
        // currentTimeInterval unchanged.
        if (requestCode == TIMEINTERVAL_REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {

            if (data.hasExtra("com.sap.mobile.healthcare.suite.SelectedTimeInterval")) {

                int selectedTimeInterval =
                        data.getExtras().getInt(
                                "com.sap.mobile.healthcare.suite.SelectedTimeInterval");
                // The extra is an index into the current patient's interval list, the same list
                // sent to the picker, and negative values are ignored. For example, index 1
                // selects the second interval, which then drives the menu title and the preview
                // facet.
                if (selectedTimeInterval >= 0) {
                    currentTimeInterval =
                            currentPatient.getTimeIntervals()
                            .get(selectedTimeInterval);
                    onTimeIntervalChanged(currentTimeInterval);
                }
            }

        } else if (requestCode == PictureTaker.REQUEST_CODE_TAKE_PHOTO
                && pictureTaker != null) {
            // Result of the picture taking started by PictureTaker
            pictureTaker.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean showTimeIntervalsActivity() {
        // Nothing is started while intervals are still unloaded, yet true is returned so the click
        // still counts as handled.
        if (currentPatient.getTimeIntervals() != null) {
            Intent i = new Intent(getApplicationContext(),
                    TimeIntervalActivity.class);
            // An intent extra needs a Serializable, hence the conversion helper.
            i.putExtra("com.sap.mobile.healthcare.suite.TimeIntervals",
                    createSerializableFromTimeIntervals(currentPatient
                            .getTimeIntervals()));
            // The picker's result comes back to onActivityResult under TIMEINTERVAL_REQUEST_CODE.
            startActivityForResult(i, TIMEINTERVAL_REQUEST_CODE);
        }
        return true;
    }

    private boolean showFavoriteColorCodeActivity() {
        Intent i = new Intent(getApplicationContext(),
                FavoriteColorCodeActivity.class);
        // Started without a result and without extras, so nothing from this activity's state is
        // handed over.
        startActivity(i);
        return true;
    }

    private boolean takePhoto() {
        // Demo mode skips the connectivity requirement, so photo capture proceeds without Wi-Fi or
        // mobile data.
        boolean demoMode = preferences.isDemoMode();
        if (ConnectivityCheck.isWifiConnected(this)
                || ConnectivityCheck.is3GConnected(this) || demoMode) {
            // A new PictureTaker replaces any earlier one, so only the latest capture receives the
            // forwarded activity result.
            pictureTaker = new PictureTaker(model, currentPatient, this);
            pictureTaker.takePhoto();
        } else {
            // ensure that wifi/3G is available
            ErrorNotificationCenter.INSTANCE
                    .showError(getString(R.string.generic_error_nowificonnection));
        }
        return true;
    }

    private boolean removePatientPicture() {
        try {
            PatientService patientService =
                    model.getService(PatientService.class);
            EntityFactory<Binary> binaryFactory =
                    model.getEntityFactory(Binary.class);
            // The default image is decoded here on the UI thread and applied to the patient once
            // the removal task finishes.
            Bitmap alternativeBitmap = BitmapFactory.decodeResource(
                    application.getResources(), R.drawable.unknownperson);
            // The task runs on the shared pool. Failures to obtain the service or factory are only
            // logged, and true is returned either way.
            new RemovePatientPictureTask(patientService, binaryFactory,
                    currentPatient, alternativeBitmap)
                    .executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
        } catch (ServiceUnavailableException ex) {
            logger.error("Error! Patient Service is not available.", ex);
        } catch (EntityFactoryUnavailableException ex) {
            logger.error("Error! Entity Factory is not available.", ex);
        }
        return true;
    }

    /* ---------------------------------------------------------------------- */
    /*                               Utility Methods                          */
    /* ---------------------------------------------------------------------- */
    private static Serializable createSerializableFromTimeIntervals(
            List<TimeInterval> originalList) {
        // Returns the list itself when it is already Serializable, such as an ArrayList, and
        // otherwise copies it into a new ArrayList, which is Serializable.
        if (originalList instanceof Serializable) {
            return (Serializable) originalList;
        } else {
            return new ArrayList<TimeInterval>(originalList);
        }
    }

    /* ---------------------------------------------------------------------- */
    /*                           UI Related Methods                       */
    /* ---------------------------------------------------------------------- */
    private void showNoPatientSelected() {
        // Hides the header and every other preview state, leaving only the no-patient message.
        if (previewAreaView != null) {
            previewAreaView.setVisibility(View.GONE);
        }
        if (no_data_for_patientView != null) {
            no_data_for_patientView.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (patientHeaderFragment != null) {
            patientHeaderFragment.getView().setVisibility(View.GONE);
        }
        if (noPatientSelectedView != null) {
            noPatientSelectedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the other states, this leaves the header's visibility as it was.
     */
    private void showPatientPreviewLoading() {
        if (no_data_for_patientView != null) {
            no_data_for_patientView.setVisibility(View.GONE);
        }
        if (noPatientSelectedView != null) {
            noPatientSelectedView.setVisibility(View.GONE);
        }
        if (previewAreaView != null) {
            previewAreaView.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the header and preview area and hides the loading, no-patient and no-data views.
     */
    private void showPatientPreviewFilled() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (noPatientSelectedView != null) {
            noPatientSelectedView.setVisibility(View.GONE);
        }
        if (no_data_for_patientView != null) {
            no_data_for_patientView.setVisibility(View.GONE);
        }
        if (patientHeaderFragment != null) {
            patientHeaderFragment.getView().setVisibility(View.VISIBLE);
        }
        if (previewAreaView != null) {
            previewAreaView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for patients whose details are hidden or who have no id. The header stays visible, with
     * the no-data message in place of the preview.
     */
    private void showPatientHeaderOnly() {
        if (noPatientSelectedView != null) {
            noPatientSelectedView.setVisibility(View.GONE);
        }
        if (previewAreaView != null) {
            previewAreaView.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (patientHeaderFragment != null) {
            patientHeaderFragment.getView().setVisibility(View.VISIBLE);
        }
        if (no_data_for_patientView != null) {
            no_data_for_patientView.setVisibility(View.VISIBLE);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        // The title is the name of the user field inherited from BaseActivity, not the patient's
        // name.
        actionBar.setTitle(user.getName());
    }

    /* ---------------------------------------------------------------------- */
    /*                          Refresh Callbacks                             */
    /* ---------------------------------------------------------------------- */
    @Override
    public void onRefreshStarted() {
        // Do nothing
    }

    @Override
    public void onRefreshFinished() {
        // After a refresh, the preview facet is rebuilt for the current patient and interval. With
        // no patient there is nothing to rebuild.
        if (currentPatient != null) {
            updatePreviewFacet();
        }
    }

    /* ---------------------------------------------------------------------- */
    /*                        Superclass Interface                            */
    /* ---------------------------------------------------------------------- */
    @Override
    protected void onActionBarHomePressed() {
        // Home only finishes. Unlike onBackPressed, it leaves the session's selected patient in
        // place.
        finish();
    }

    @Override
    protected ClientPatient getCurrentPatientForRefresh() {
        // Supplies no patient to the superclass's refresh handling.
        return null;
    }

    /* ---------------------------------------------------------------------- */
    /*               PatientListFragment.OnPatientSelectedListener            */
    /* ---------------------------------------------------------------------- */
    @Override
    public void onPatientSelected(ClientPatient selectedPatient) {
        // Storing the selection first lets a later overview instance restore it in onCreate.
        model.getUserSession().put(UserSessionParams.SELECTED_PATIENT, selectedPatient);
        selectPatient(selectedPatient);
    }

    private void selectPatient(ClientPatient selectedPatient) {
        logger.debug("onPatientSelected called.");
        // Cleared on every selection, so a newly selected patient starts with no interval until
        // one is picked.
        currentTimeInterval = null;
        if (selectedPatient == null) {
            // No patient selected
            logger.debug("Selected Patient is null.");
            // Detaching from the previous patient stops its modifications from redrawing the
            // header after the switch.
            if (currentPatient != null) {
                currentPatient.removeListener(this);
            }
            currentPatient = null;
            showNoPatientSelected();
        } else {
            // A patient entry was selected
            if (currentPatient != null) {
                currentPatient.removeListener(this);
            }
            currentPatient = selectedPatient;
            currentPatient.addListener(this);
            // The full preview needs both visible detail data and an id. Otherwise only the header
            // is shown and made unclickable.
            if (!currentPatient.isHideAllDetailDataEnabled()
                    && currentPatient.getId() != null) {

                if (patientHeaderFragment != null) {
                    patientHeaderFragment.setPatient(currentPatient);
                    patientHeaderFragment.setClickable(true);
                }
                showPatientPreviewFilled();
                // The facet is shown with currentTimeInterval still null. The intervals load in
                // the background and only update the menu when they arrive.
                updatePreviewFacet();

                // The task captures this patient, so a result arriving after another selection is
                // dropped.
                new FetchTimeIntervalsTask(currentPatient)
                        .executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
            } else {
                if (patientHeaderFragment != null) {
                    patientHeaderFragment.setClickable(false);
                    patientHeaderFragment.setPatient(currentPatient);
                }
                showPatientHeaderOnly();
            }
        }
    }

    /* ---------------------------------------------------------------------- */
    /*                   ClientPatient.ClientPatientListener                  */
    /* ---------------------------------------------------------------------- */
    @Override
    public void onPatientModified(ClientPatient modifiedPatient) {
        // Redraw patient header with modified patient (i.e. with new image)
        if (patientHeaderFragment != null) {
            // Reaches this activity only while it is registered, that is, for the current patient
            // between onStart and onStop.
            patientHeaderFragment.setPatient(modifiedPatient);
        }
    }

    /* ---------------------------------------------------------------------- */
    /*                               Private Helpers                          */
    /* ---------------------------------------------------------------------- */
    private void onTimeIntervalChanged(TimeInterval timeInterval) {
        // The guard avoids building the message string when fine logging is off.
        if (logger.isLoggable(Level.FINE)) {
            logger.debug("New Time Interval was selected: "
                    + timeInterval.getId() + " "
                    + timeInterval.getCaseId() + " "
                    + timeInterval.getLabel());
        }
        // Rebuilding the menu updates the interval item's title to the new label.
        invalidateOptionsMenu();
        // Starts a performance step labelled with the interval, so a label Week gives the step
        // name "Timeinterval (Week)".
        PerformanceLogger.getInstance().startInteractionStep(
                "Timeinterval ("
                        + timeInterval.getLabel() + ")");

        updatePreviewFacet();
    }

    private void updatePreviewFacet() {
        // Requires a current patient; onTimeIntervalChanged reaches this without checking for
        // one.
        Patient patient = currentPatient.getPatient();
        // currentTimeInterval may be null here, for example right after a patient is selected.
        TimeInterval timeInterval = currentTimeInterval;
        DisplayContext displayContext =
                new DisplayContext(patient, timeInterval);
        FacetDescriptor previewFacet = application.getContentFacet();
        // The context must be set before showFacet so the content facet is shown for this patient
        // and interval.
        facetFramework.setDisplayContext(displayContext, false);
        facetFramework.showFacet(previewFacet, null);
    }

    /* ---------------------------------------------------------------------- */
    /*                         Overridable hooks for subclasses               */
    /* ---------------------------------------------------------------------- */
    protected boolean ignoreSelectedPatientOnCreate() {
        // Subclasses return true to start in the loading state even when the session holds a
        // patient.
        return false;
    }

    protected boolean hideFavoriteColorCodeMenu() {
        // Subclasses return true to leave the favorite color code item out of the menu.
        return false;
    }

    @Override
    protected boolean shouldDisplayHomeAsUp() {
        // Asks BaseActivity to display the home-as-up affordance for this screen.
        return true;
    }

    /* ---------------------------------------------------------------------- */
    /*                         Inner Classes                                  */
    /* ---------------------------------------------------------------------- */

    private static class RemovePatientPictureTask extends
            PooledAsyncTask<Void, Void, Void> {
        /**
         * The class is static, so the task holds no reference to the activity. Everything it needs
         * comes through the constructor.
         */
        private PatientService patientService;
        private ClientPatient patient;
        private EntityFactory<Binary> binaryFactory;
        private Bitmap alternativeBitmap;

        public RemovePatientPictureTask(PatientService patientService,
                EntityFactory<Binary> binaryFactory,
                ClientPatient patient,
                Bitmap alternativeBitmap) {
            // Each argument is checked up front so that no task exists that would fail later on
            // the pool thread.
            if (patientService == null) {
                throw new IllegalArgumentException(
                        "PatientService instance must not be null.");
            }
            if (patient == null) {
                throw new IllegalArgumentException(
                        "Patient instance must not be null.");
            }
            if (binaryFactory == null) {
                throw new IllegalArgumentException(
                        "Binary factory instance must not be null.");
            }
            if (alternativeBitmap == null) {
                throw new IllegalArgumentException(
                        "Alternative image instance must not be null.");
            }
            this.patientService = patientService;
            this.patient = patient;
            this.binaryFactory = binaryFactory;
            this.alternativeBitmap = alternativeBitmap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An empty binary removes the stored picture
                Binary binary = binaryFactory.newEntityInstance();
                byte[] bitmapdata = new byte[0];
                binary.setData(bitmapdata);
                binary.setMimeType("image/png");
                // Runs on a pool thread. A ServiceException is only logged, and the local picture
                // is still replaced afterwards.
                patientService.setBinaryData(patient.getPatient(), binary);

            } catch (ServiceException ex) {
                logger.error(
                        "Error! Could not remove patient picture", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground whether or not the service call
            // succeeded, so the patient shows the default image in either case.
            patient.setImage(alternativeBitmap);
        }
    }

    /**
     * Fetches the time intervals for a patient. Will only apply
     * if still the same patient is selected when it terminates.
     */
    private class FetchTimeIntervalsTask extends
            PooledAsyncTask<Void, Void, List<TimeInterval>> {

        /**
         * The class is non-static so onPostExecute can compare against the activity's
         * currentPatient and call invalidateOptionsMenu.
         */
        private ClientPatient patientToFetchTimeIntervalsFor;

        public FetchTimeIntervalsTask(ClientPatient patient) {
            patientToFetchTimeIntervalsFor = patient;
        }

        @Override
        protected List<TimeInterval> doInBackground(Void... params) {
            // Stays null on any service failure, which onPostExecute treats as a failed fetch.
            List<TimeInterval> timeIntervals = null;
            try {
                TimeIntervalService timeIntervalService =
                        model.getService(TimeIntervalService.class);
                timeIntervals =
                        timeIntervalService.getTimeIntervals(patientToFetchTimeIntervalsFor
                                .getPatient());

            } catch (ServiceException ex) {
                logger.error("Error! There was an error while getting time "
                        + "intervals for patient with id: "
                        + patientToFetchTimeIntervalsFor.getId(), ex);
            } catch (ServiceUnavailableException ex2) {
                logger.error("Error! There was an error while getting time "
                        + "intervals for patient with id: "
                        + patientToFetchTimeIntervalsFor.getId(), ex2);
            }
            return timeIntervals;
        }

        @Override
        protected void onPostExecute(List<TimeInterval> result) {

            if (result == null) {
                logger.error("Time Intervals could not be fetched for patient."
                        + " See error log.");
            } else {

                // Reference comparison: if another patient, or none, was selected while loading,
                // the list is discarded so it is never attached to the wrong patient.
                if (currentPatient != patientToFetchTimeIntervalsFor) {
                    logger.debug("Time Intervals finished loading, but the patient"
                            + " they were fetched for is no longer selected. Ignoring result.");
                } else {
                    logger.debug("Time Intervals fetched for patient.");
                    // The list is stored on the patient itself, where createTimeIntervalMenu and
                    // showTimeIntervalsActivity read it. Rebuilding the menu afterwards makes the
                    // interval item appear.
                    patientToFetchTimeIntervalsFor.setTimeIntervals(result);
                    invalidateOptionsMenu();
                }
            }
        }
    }
}
