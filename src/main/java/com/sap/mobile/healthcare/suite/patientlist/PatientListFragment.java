/*
 * Shows the available patient lists in the action bar's list navigation, one tab per filter of the
 * selected list, and that list's patients in a single ListView, and reports patient selections to
 * the hosting activity. onActivityCreated fetches the lists, and their arrival fills the action
 * bar. Selecting a list saves it, rebuilds the tabs and fetches the filters, and the filter result
 * starts a loader. The loader's result fills the adapter and selects a tab, whose change handler
 * applies the filter and restores the patient selection. Because the instance is retained, fields
 * survive rotation, and the static rotationMemento records what to restore when the views are
 * rebuilt.
 */
package com.sap.mobile.healthcare.suite.patientlist;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.commons.usersettings.UserSettings;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.UserSession;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.InvalidSessionException;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.patientlists.PatientList;
import com.sap.mobile.healthcare.model.services.patientlists.PatientListFilter;
import com.sap.mobile.healthcare.model.services.patientlists.PatientListService;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.suite.commons.BaseFragment;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.model.FavoriteColor;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * The fragment is itself the action bar navigation, search, loader, list click and tab change
 * listener, so all of these call back into this one instance and share its fields.
 */
public class PatientListFragment extends BaseFragment implements ActionBar.OnNavigationListener, SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<List<ClientPatient>>, AdapterView.OnItemClickListener, TabHost.OnTabChangeListener {

    /**
     * The background step is empty. The task exists only to run displayLoadedPatients in
     * onPostExecute once the pooled executor has handled it, rather than directly inside
     * onLoadFinished.
     */
    private final class DisplayLoadedPatientsTask extends PooledAsyncTask<Void, Void, Void> {
        /**
         * The list comes from onLoadFinished unchanged and may be null, which
         * displayLoadedPatients treats like an empty list.
         */
        private List<ClientPatient> patients;
        public DisplayLoadedPatientsTask(List<ClientPatient> patients) {
            this.patients = patients;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Do nothing, just return empty void.
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            displayLoadedPatients(patients);
        }
    }

    /**
     * This is the server-search counterpart of DisplayLoadedPatientsTask. It only defers
     * displaySearchedPatients to onPostExecute.
     */
    private final class DisplaySearchedPatientsTask extends PooledAsyncTask<Void, Void, Void> {
        private List<ClientPatient> patients;
        public DisplaySearchedPatientsTask(List<ClientPatient> patients) {
            this.patients = patients;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Do nothing, just return empty void.
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            displaySearchedPatients(patients);
        }
    }

    /**
     * Runs on the Timer's own thread when the typing delay expires, and hops back to the thread
     * that created it before the filter is applied.
     */
    private class FilterTimerTask extends TimerTask {
        private FilterSubmitHandler handler;
        private String filter;

        /**
         * The handler is created here rather than in run, because a Handler built with no Looper
         * argument binds to the constructing thread's Looper. applyFilterAfterDelay constructs
         * this task from the search callback, so the posted runnable later executes on that
         * thread, not on the Timer thread.
         */
        public FilterTimerTask(String filter) {
            handler = new FilterSubmitHandler();
            this.filter = filter;
        }

        @Override
        public void run() {
            // onQueryTextSubmit changes the adapter and notifies the listener, so it is posted
            // through the handler instead of being called on the Timer thread.
            handler.submitFilter(this.filter);
        }

        public class FilterSubmitHandler extends Handler {
            public void submitFilter(final String filter) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        onQueryTextSubmit(filter);
                    }
                });
            }
        }

    }

    /**
     * Fetches every patient list for this application in the background. onPostExecute stores and
     * displays the lists if the fragment is still attached. A missing service or a service failure
     * yields an empty list, which displayLoadedPatientLists shows as "no lists found".
     */
    private class PatientListCollectionFetchTask extends PooledAsyncTask<Void, Void, List<ClientPatientList>> {
        /**
         * The activity supplies the action bar and is handed to each ClientPatientList
         * constructor.
         */
        private Activity context;
        public PatientListCollectionFetchTask(Activity context) {
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            showLoadingPatientList();
            // Switches to standard navigation with the custom view, so the loading text installed
            // in onCreateView is visible while lists load. displayLoadedPatientLists switches back
            // to list navigation once lists exist.
            context.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            context.getActionBar().setDisplayShowCustomEnabled(true);
        }
        @Override
        protected List<ClientPatientList> doInBackground(Void... params) {
            try {
                // The service stays null when onCreate caught ServiceUnavailableException.
                if(patientListService == null) {
                    logger.error("Error! PatientListService is not available. Returning empty list.");
                    return new ArrayList<>();
                }
                // A null answer from the service is treated the same as no lists.
                List<PatientList> modelPatientListCollection = patientListService.getPatientLists(application.getApplicationIdentifier());
                if(modelPatientListCollection == null) {
                    return new ArrayList<>();
                } else {
                    // Keeps the service's order. That order becomes the action bar navigation
                    // order, so a navigation position indexes patientListCollection directly.
                    List<ClientPatientList> clientPatientListCollection = new ArrayList<>(modelPatientListCollection.size());
                    for(PatientList patientList : modelPatientListCollection) {
                        ClientPatientList clientPatientList = new ClientPatientList(context, patientList);
                        clientPatientListCollection.add(clientPatientList);
                    }
                    return clientPatientListCollection;
                }
            } catch (ServiceException e) {
                // On failure the task returns an empty list, so the "no lists" text is shown
                // instead of an error.
                logger.error("Error! There was an error retrieving the PatientLists or involved filters. Returning empty list.", e);
                return new ArrayList<ClientPatientList>();
            }
        }
        @Override
        protected void onPostExecute(List<ClientPatientList> clientPatientListCollection) {
            // The task may finish after the fragment was detached. displayLoadedPatientLists
            // relies on getActivity(), so the data is dropped in that case.
            if(!PatientListFragment.this.isAdded()) {
                logger.warn("Warning! Async Task returned when fragment was no longer attached to activity. Discarding data.");
            } else {
                // The collection is stored before it is displayed, because
                // onNavigationItemSelected reads it by position once the navigation list is
                // installed.
                patientListCollection = clientPatientListCollection;
                displayLoadedPatientLists(clientPatientListCollection);
            }
        }
    }

    /**
     * Loads the filters of one patient list. On success it stores them in the list, adds a tab per
     * filter after the "All" tab, reattaches the tab listener and then starts loading patients. A
     * null result means the filters could not be obtained, and then nothing further happens for
     * that list.
     */
    private class PatientListFilterFetchTask extends PooledAsyncTask<Void, Void, List<ClientPatientListFilter>> {
        private Activity context;
        private ClientPatientList clientPatientList;
        public PatientListFilterFetchTask(Activity context, ClientPatientList clientPatientList) {
            this.context = context;
            this.clientPatientList = clientPatientList;
        }
        @Override
        protected List<ClientPatientListFilter> doInBackground(Void... params) {
            try {
                // The level check avoids building the message string when fine logging is off.
                if(logger.isLoggable(Level.FINE)) {
                    logger.debug("Loading Patient List Filters for Patient List with ID: " + this.clientPatientList.getIdentifier());
                }
                PatientList patientList = this.clientPatientList.getPatientList();
                // Returning null rather than an empty list means no tabs are added and no patients
                // are loaded. An empty filter list would still load patients under the "All" tab
                // alone.
                if(patientList == null) {
                    logger.error("Error! Patient List from ClientPatientList is null. Not loading any filters for patient list.");
                    return null;
                } else {
                    List<PatientListFilter> patientListFilterCollection = patientListService.getFilters(patientList);
                    if(patientListFilterCollection == null) {
                        return null;
                    } else {
                        // Wraps each model filter in the same order as the service returned it.
                        // Tab index n (n ≥ 1) later maps to element n - 1 of this list.
                        List<ClientPatientListFilter> clientPatientListFilterCollection = new ArrayList<>(patientListFilterCollection.size());
                        for(PatientListFilter patientListFilter : patientListFilterCollection) {
                            ClientPatientListFilter clientPatientListFilter = new ClientPatientListFilter(this.context, patientListFilter);
                            clientPatientListFilterCollection.add(clientPatientListFilter);
                        }
                        return clientPatientListFilterCollection;
                    }
                }
            } catch (ServiceException e) {
                logger.error("Error! There was an error retrieving the PatientLists or involved filters. Returning empty list.", e);
                return null;
            }
        }
        @Override
        protected void onPostExecute(List<ClientPatientListFilter> filters) {
            if(!PatientListFragment.this.isAdded()) {
                logger.warn("Warning! Async Task returned when fragment was no longer attached to activity. Discarding data.");
            } else {
                // A null result means the load failed, while an empty list is valid and just gives
                // no filter tabs.
                if(filters == null) {
                    logger.error("Error! The Filters loaded for patient list are null. Not showing Patient List.");
                } else {
                    // The tabs are built from the list read back from clientPatientList, the same
                    // list that onTabChanged and performTabSelection index. The tab order
                    // therefore matches the filter order, and each tab is tagged with its filter's
                    // short name.
                    this.clientPatientList.setFilters(filters);
                    List<ClientPatientListFilter> patientListFilters = this.clientPatientList.getFilters();
                    for(ClientPatientListFilter patientListFilter : patientListFilters) {
                        addCustomTab(patientListFilterTabHost, patientListFilter.getShortName());
                    }
                    // The listener is attached only after all tabs exist, since setupTabNavigation
                    // removed it. This keeps onTabChanged from running while the tab set is being
                    // rebuilt and the filter list is incomplete.
                    patientListFilterTabHost.setOnTabChangedListener(PatientListFragment.this);
                    // Patients are loaded only after the tabs exist, because displaying them
                    // selects a tab.
                    loadOrSearchPatientsOnServer();
                }
            }
        }
    }

    /**
     * These IDs distinguish the two loaders in onCreateLoader and onLoadFinished. restartLoader
     * with either ID replaces any earlier loader of that ID.
     */
    private static final int PATIENT_LOADER = 0;
    private static final int SERVER_SEARCH_LOADER = 1;

    /**
     * Marks "no patient" and "no tab" in the memento. selectPosition turns it into a null
     * selection for the listener.
     */
    private static final int NO_SELECTION = -1;
    private static final String EMPTY_STRING = "";
    private static final SAPLogger logger = SAPLogManager.getCategoryLogger(PatientListFragment.class);

    private ListView patientListView;
    private View patientsLoadingView;
    private TextView patientsLoadingTextView;
    private ProgressBar patientsLoadingProgressBar;
    private View noPatientCollectionView;
    private TextView noPatientCollectionTextView;
    private TabHost patientListFilterTabHost;
    private View patientListFilterTabContent;
    private SearchView searchView;

    /**
     * The order matches the action bar navigation positions, because the same list backs
     * PatientListCollectionAdapter.
     */
    private List<ClientPatientList> patientListCollection;
    /**
     * Set by onNavigationItemSelected. Filter indexing, loader creation and the favorites check
     * all read it.
     */
    private ClientPatientList selectedPatientList;
    private PatientListCollectionAdapter patientListCollectionAdapter;
    private View actionBarPatientListCollectionLoadingView;
    private TextView actionBarPatientListCollectionLoadingTextView;

    private List<ClientPatient> loadedPatients;
    /**
     * Non-null only while a server-search result is held. returnFromServerSearch and
     * checkIfListUpdateIsNeeded use null to mean the normal list is shown.
     */
    private List<ClientPatient> searchedPatients;
    private PatientListAdapter adapter;

    private OnPatientSelectedListener listener;
    /**
     * When set, restorePatientSelection and checkIfListUpdateIsNeeded fall back to the first
     * patient instead of no patient.
     */
    private boolean autoSelectFirstPatient;
    /**
     * When set, restorePatientSelection does nothing, so tab changes never select or deselect a
     * patient.
     */
    private boolean disableAutoSelection;
    /**
     * Holds at most one pending delayed filter. Each text change cancels it and creates a new
     * Timer.
     */
    private Timer filterTimer;

    private Model model;
    private SuiteFramework application;
    private PatientService patientService;
    private PatientListService patientListService;
    private Preferences preferences;

    /**
     * Static, so it outlives any single fragment instance and is shared by every instance in the
     * process. It is cleared in onDestroy and onRefreshFinished.
     */
    private static final RotationMemento rotationMemento = new RotationMemento();

    /**
     * The cast makes attaching fail with ClassCastException if the activity does not implement
     * OnPatientSelectedListener. The application must likewise be a SuiteFramework.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Sets Retain Instance to true, so the fragment instance can be retained, while the activity is recreated (when rotating the device).
        this.setRetainInstance(true);
        this.setListener((OnPatientSelectedListener) activity);
        this.application = (SuiteFramework) activity.getApplication();
        this.preferences = this.application.getPreferences();
    }

    /**
     * Depends on application having been set in onAttach. If a service is unavailable, the error
     * is only logged and that service field stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate called.");
        super.onCreate(savedInstanceState);
        this.model = this.application.getModel();
        try {
            this.patientService = this.model.getService(PatientService.class);
            this.patientListService = this.model.getService(PatientListService.class);
        } catch (ClassCastException e) {
            throw new ClassCastException(this.getActivity().toString() + " must implement OnPatientSelectedListener.");
        } catch (ServiceUnavailableException e) {
            logger.error("Error! There was a problem retrieving the required services from model.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The views are looked up once here and kept in fields. Because the instance is retained,
        // they are replaced on every view recreation.
        View mainView = inflater.inflate(R.layout.patientlist_fragment, null);
        // Setup "Patient Loading..." View - this view is shown when patients are loading.
        String patientLoading = this.getString(R.string.patient_selection_loading);
        this.patientsLoadingView = mainView.findViewById(R.id.patientLoadingLayout);
        this.patientsLoadingProgressBar = (ProgressBar) this.patientsLoadingView.findViewById(R.id.patientLoadingProgressBar);
        this.patientsLoadingTextView = (TextView) this.patientsLoadingView.findViewById(R.id.patientLoadingTextView);
        this.patientsLoadingTextView.setText(patientLoading);
        // The loading view starts visible and the tab host starts hidden, until the show* methods
        // switch states.
        this.patientsLoadingView.setVisibility(View.VISIBLE);
        // Setup "No Patients Found"-View.
        String noPatientsFound = this.getString(R.string.patient_selection_list_nopatients);
        this.noPatientCollectionView = mainView.findViewById(R.id.noPatientsLayout);
        this.noPatientCollectionTextView = (TextView) this.noPatientCollectionView.findViewById(R.id.noPatientsTextView);
        this.noPatientCollectionTextView.setText(noPatientsFound);
        // Setup Tabs to filter Patient List.
        this.patientListFilterTabHost = (TabHost) mainView.findViewById(R.id.patientListFilterTabHost);
        this.patientListFilterTabContent = this.patientListFilterTabHost.findViewById(android.R.id.tabcontent);
        this.patientListFilterTabHost.setVisibility(View.GONE);
        this.patientListView = (ListView) this.patientListFilterTabContent.findViewById(R.id.patientListView);
        this.patientListView.setOnItemClickListener(this);
        // Setup Action Bar Custom View.
        Context context = this.application.getApplicationContext();
        String patientListsLoading = context.getString(R.string.patient_selection_loading);
        this.actionBarPatientListCollectionLoadingView = inflater.inflate(R.layout.patientlists_loading_view, null);
        this.actionBarPatientListCollectionLoadingTextView = (TextView) this.actionBarPatientListCollectionLoadingView.findViewById(R.id.patientListLoadingTextView);
        this.actionBarPatientListCollectionLoadingTextView.setText(patientListsLoading);
        this.getActivity().getActionBar().setCustomView(this.actionBarPatientListCollectionLoadingView);
        return mainView;
    }

    /**
     * Runs again after each activity recreation, so the patient lists are refetched every time.
     * rotationMemento is what lets the previous selection be restored afterwards.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created only once, as the fragment instance is retained.
        if (this.adapter == null) {
            this.adapter = new PatientListAdapter(this.getActivity(), this.patientService);
        }
        // Update the PatientListAdapter setting of whether or not Patient Thumbnail Images should be shown.
        UserSettings userSettings = this.application.getUserSettings();
        if (userSettings != null) {
            boolean patientPhotosEnabled = !userSettings.isPatientPhotosDisabled();
            this.adapter.setPatientPhotosEnabled(patientPhotosEnabled);
        }
        // Attach the adapter and switch off the vertical fading edge of the Patient List.
        this.patientListView.setAdapter(this.adapter);
        this.patientListView.setVerticalFadingEdgeEnabled(false);
        // Set this fragment to have an options menu. Makes onCreateOptionsMenu-method get called.
        this.setHasOptionsMenu(true);
        // Load Patient List Collection.
        new PatientListCollectionFetchTask(this.getActivity()).executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
    }

    /**
     * Relies on onActivityCreated having created the adapter. checkIfListUpdateIsNeeded runs first
     * so that removed favorites are gone before the redraw.
     */
    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume called.");
        // Check if currently selected patient list is "My Favorites" and colors have been deleted.
        this.checkIfListUpdateIsNeeded();
        // Refresh the list if patients are already displayed, e.g. when colors were removed while the patient detail was shown.
        if (this.adapter.getCurrentlyDisplayedPatients() != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * With a retained instance, rotation destroys the views but skips onDestroy, so this flag
     * survives until loadOrSearchPatientsOnServer consumes it. When the fragment really leaves,
     * onDestroy follows and clears the flag again.
     */
    @Override
    public void onDestroyView() {
        logger.debug("onDestroyView called.");
        // Mark the rotation, so the state can be restored when the fragment's views are recreated anew.
        rotationMemento.rotationDetected = true;
        super.onDestroyView();
    }

    /**
     * Reached only when the retained instance itself goes away, so no saved selection or search is
     * carried into a later instance.
     */
    @Override
    public void onDestroy() {
        logger.debug("onDestroy called.");
        // Patient screen is left "for real", i.e. cannot be fully restored. So reset memento.
        rotationMemento.reset();
        super.onDestroy();
    }

    /**
     * Creates a new SearchView each time the menu is built and stores it in searchView.
     * resetSearchView and onCreateLoader use that field, so they need the menu to exist first.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        String searchLabel = this.getString(R.string.search_field_label);
        MenuItem item = menu.add(searchLabel);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        this.searchView = new SearchView(getActivity());
        this.searchView.setOnQueryTextListener(this);
        item.setActionView(searchView);
        item.setIcon(R.drawable.filter);

        this.restyleSearchView(this.searchView);
    }

    /**
     * Uses reflection to reach the platform SearchView's private "mSearchButton" field and swap
     * its icon. If that field or access is missing on the running platform, the default icon stays
     * and only an info line is logged.
     */
    private void restyleSearchView(SearchView searchView) {
        try {
        @SuppressWarnings("hiding")
        SearchView mSearchView = searchView;
        Field searchField = SearchView.class.getDeclaredField("mSearchButton");
        searchField.setAccessible(true);
        ImageView _searchBtn = (ImageView) searchField.get(mSearchView);
        _searchBtn.setImageResource(R.drawable.search);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            logger.info("Could not replace searchview icon");
        }
     }

    /**
     * Sets the fallback used when no earlier selection can be restored: the first patient instead
     * of none.
     */
    public void autoSelectFirstPatient(boolean autoSelectFirstPatient) {
        this.autoSelectFirstPatient = autoSelectFirstPatient;
    }

    /**
     * Turns off all selection changes made by restorePatientSelection.
     */
    public void disableAutoSelection(boolean disableAutoSelection) {
        this.disableAutoSelection = disableAutoSelection;
    }

    /**
     * itemPosition indexes patientListCollection in navigation order. returnFromServerSearch also
     * calls this with the current index, which rebuilds the tabs and reloads the patients.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        logger.debug("On Navigation Item Selected At Position: " + itemPosition);
        this.selectedPatientList = this.patientListCollection.get(itemPosition);
        this.savePatientListSelection(this.selectedPatientList);
        this.setupTabNavigation(this.selectedPatientList);
        return true;
    }

    /**
     * Stores the list identifier per user. displayLoadedPatientLists reads it back to preselect
     * the navigation item. With an invalid session, nothing is stored.
     */
    private void savePatientListSelection(ClientPatientList patientList) {
        try {
            UserSession userSession = this.model.getUserSession();
            User user = userSession.getUser();
            this.preferences.setLastSelectedPatientList(patientList.getIdentifier(), user);
        } catch (InvalidSessionException e) {
            logger.warn("Error! The Session is invalid. Patient selection cannot be saved. Possibly you logged out while patient data was fetched.", e);
        }
    }

    /**
     * The listener is removed first and reattached only after the filters arrive. setup() prepares
     * the TabHost for adding tabs outside a TabActivity. The "All" tab is always added first, so
     * it is index 0.
     */
    private void setupTabNavigation(ClientPatientList clientPatientList) {
        this.patientListFilterTabHost.setOnTabChangedListener(null);
        this.patientListFilterTabHost.setup();
        this.patientListFilterTabHost.clearAllTabs();
        String tabTitleAll = this.getActivity().getString(R.string.all);
        addCustomTab(this.patientListFilterTabHost, tabTitleAll);
        // Load the filters of the selected patient list; their tabs are added once loaded.
        new PatientListFilterFetchTask(this.getActivity(), clientPatientList).executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
    }

    // This method takes care of forcing the currently selected tab if it was already set previously, i.e. when rotating the device.
    private void performTabSelection() {
        UserSession session;
        try {
            session = this.model.getUserSession();
        } catch (InvalidSessionException e) {
            logger.warn("Warning! Tried to access user session from model, but session was invalid.", e);
            return;
        }
        User user = session.getUser();
        int lastSelectedPatientListFilterTabIndex = preferences.getLastSelectedPatientListFilterTabIndex(user);
        List<ClientPatientListFilter> patientListFilters = this.selectedPatientList.getFilters();
        int numberOfPatientListFilters = patientListFilters.size() + 1; // Add 1 for the "All"-Tab.
        if(lastSelectedPatientListFilterTabIndex <= 0 || lastSelectedPatientListFilterTabIndex >= numberOfPatientListFilters) {
            int defaultTabIndex = 0;
            this.selectTabForcingIfNecessary(defaultTabIndex);
            logger.debug("Setting default tab selection. Selecting tab index: " + defaultTabIndex);
        } else {
            logger.debug("Restoring previous tab selection. Selecting tab index: " + lastSelectedPatientListFilterTabIndex);
            this.selectTabForcingIfNecessary(lastSelectedPatientListFilterTabIndex);
        }
    }

    /**
     * Selecting the tab that is already current fires no change event. In that case onTabChanged
     * is invoked directly, so the filter and selection logic still run.
     */
    private void selectTabForcingIfNecessary(int index) {
        int currentTab = this.patientListFilterTabHost.getCurrentTab();
        if(currentTab == index) {
            // Selecting the already current tab does not fire the listener, so the tab change is handled explicitly.
            this.patientListFilterTabHost.setCurrentTab(index);
            String currentTabId = this.patientListFilterTabHost.getCurrentTabTag();
            this.onTabChanged(currentTabId);
        } else {
            this.patientListFilterTabHost.setCurrentTab(index);
        }
    }

    /**
     * The tag is the tab ID later passed to onTabChanged. The content factory returns the shared
     * ListView for every tab.
     */
    private void addCustomTab(TabHost tabHost, String tag) {
        View tabview = createTabView(tabHost.getContext(), tag);
        TabHost.TabSpec tabContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return PatientListFragment.this.patientListView;
            }
        });
        tabHost.addTab(tabContent);
    }

    /**
     * Inflates the tab's indicator layout without a parent and sets its label. The returned view
     * is used as the tab indicator.
     */
    private View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.patientlist_tabwidget_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * Tab 0 clears the list filter, and tab n uses filter n - 1; for example, tab 2 applies
     * filters.get(1). Every change also clears the search query and hides the server-search row,
     * so a filter and a search are never combined.
     */
    @Override
    public void onTabChanged(String tabId) {
        logger.debug("onTabChanged was called");
        int selectedTabIndex = this.patientListFilterTabHost.getCurrentTab();
        logger.debug("Tab ID:    " + tabId);
        logger.debug("Tab Index: " + selectedTabIndex);
        logger.debug("Storing Tab Selection.");
        // Store the selected tab in the Preferences.
        this.savePatientListFilterTabSelection(selectedTabIndex);
        List<ClientPatientListFilter> patientListFilters = this.selectedPatientList.getFilters();
        if(selectedTabIndex == 0) {
            this.adapter.resetPatientListFilter();
        } else {
            // Because of the extra first tab ("All"), the patientListFilters collection must be indexed by selectedTabIndex - 1.
            ClientPatientListFilter patientListFilter = patientListFilters.get(selectedTabIndex - 1);
            this.adapter.applyPatientListFilter(patientListFilter.getPatientListFilter());
        }
        this.resetSearchView();
        this.adapter.setServerSearchAvailable(false);
        // The tab change may happen before the adapter has been filled, so the restored selection is checked against Adapter.getCount().
        this.restorePatientSelection(selectedTabIndex);
    }

    /**
     * The memento's patient index is reused only when it was recorded on the same tab. For
     * example, patient 4 on tab 1 is reselected after rotation if tab 1 is restored, the adapter
     * holds at least 5 items and item 4 is a patient. Otherwise the first patient or none is
     * chosen according to autoSelectFirstPatient.
     */
    private void restorePatientSelection(int selectedTabIndex) {
        if(this.disableAutoSelection) {
            // Do not select any patient if patient selection is disabled.
            return;
        }
        if(rotationMemento.selectedPatientIndex == NO_SELECTION || rotationMemento.selectedTab != selectedTabIndex) {
            if(this.adapter.getCount() == 0) {
                this.selectNoPatient();
            } else {
                // If no patient has been selected before this tab changed event, but the adapter contains objects, select the first Patient (in case "auto" selection is enabled).
                if(this.autoSelectFirstPatient) {
                    this.selectFirstPatient();
                } else {
                    this.selectNoPatient();
                }
            }
        } else {
            if(rotationMemento.selectedPatientIndex < this.adapter.getCount()) {
                // The index may now point at a non-patient row, such as the server-search row, so
                // the type is checked before selecting.
                Object selectedItem = this.adapter.getItem(rotationMemento.selectedPatientIndex);
                // Select previously selected patient ONLY if the item in the adapter is a patient as well. The adapter might have been cleared.
                if(selectedItem instanceof ClientPatient) {
                    this.selectPosition(rotationMemento.selectedPatientIndex);
                } else {
                    if(this.autoSelectFirstPatient) {
                        this.selectFirstPatient();
                    } else {
                        this.selectNoPatient();
                    }
                }
            } else {
                if(this.autoSelectFirstPatient) {
                    this.selectFirstPatient();
                } else {
                    this.selectNoPatient();
                }
            }
        }
    }

    /**
     * Clears the query without submitting it and collapses the SearchView to its icon.
     */
    private void resetSearchView() {
        this.searchView.setQuery(EMPTY_STRING, false);
        this.searchView.setIconified(true);
    }

    /**
     * getFirstPatientIndex gives -1 when the adapter holds no patient. In that case nothing is
     * selected and the listener is not called.
     */
    private void selectFirstPatient() {
        int firstPatientIndex = this.adapter.getFirstPatientIndex();
        if(firstPatientIndex != -1) {
            this.selectPosition(firstPatientIndex);
        }
    }

    /**
     * Tells the listener that no patient is selected by passing null.
     */
    private void selectNoPatient() {
        this.selectPosition(NO_SELECTION);
    }

    /**
     * Stores the tab index per user, not per list, which is why performTabSelection range-checks
     * it.
     */
    private void savePatientListFilterTabSelection(int tabIndex) {
        User user = this.model.getUserSession().getUser();
        this.preferences.setLastSelectedPatientListFilterTabIndex(tabIndex, user);
    }

    /**
     * A patient row notifies the listener and records the position and tab in the memento for
     * restoration after rotation. The server-search row stores the current query, clears the
     * remembered patient and marks a server search active, so a rotation reruns that search.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        logger.debug("onItemClick called.");
        logger.debug("Position: " + position);
        logger.debug("Item ID:  " + id);
        int selectedViewType = this.adapter.getItemViewType(position);
        Object selectedItem = this.patientListView.getItemAtPosition(position);
        // View type 1 is a patient row, view type 2 the server search row.
        if(selectedViewType == 1) {
            logger.debug("Patient was selected from ListView.");
            ClientPatient selectedPatient = (ClientPatient)selectedItem;
            if(this.listener != null) {
                logger.debug("Informing listener of patient selection...");
                logger.debug("Patient: " + selectedPatient.getNameLabel());
                this.listener.onPatientSelected(selectedPatient);
            }
            this.adapter.setServerSearchAvailable(false);
            rotationMemento.selectedPatientIndex = position;
            rotationMemento.selectedTab = this.patientListFilterTabHost.getCurrentTab();
        } else if (selectedViewType == 2) {
            String s = this.searchView.getQuery() == null ? null : this.searchView.getQuery().toString();
            if(s != null) {
                rotationMemento.serverSearchCriterion = s;
                rotationMemento.selectedPatientIndex = NO_SELECTION;
                rotationMemento.serverSearchActive = true;
                this.searchPatientsOnServer();
            }
        }
    }

    /**
     * setItemChecked highlights the row first. The listener is told only if the row holds a
     * ClientPatient, so a non-patient position marks the row without a callback.
     */
    private void selectPosition(int position) {
        logger.debug("Select Position called.");
        if(position == NO_SELECTION) {
            logger.debug("Informing listener of patient selection...");
            logger.debug("No patient selected! Calling listener with null-Patient.");
            this.listener.onPatientSelected(null);
        } else {
            this.patientListView.setItemChecked(position, true);
            Object selectedItem = this.patientListView.getItemAtPosition(position);
            if(selectedItem instanceof ClientPatient) {
                logger.debug("Patient was selected from ListView.");
                ClientPatient selectedPatient = (ClientPatient)selectedItem;
                if(this.listener != null) {
                    logger.debug("Informing listener of patient selection...");
                    logger.debug("Patient: " + selectedPatient.getNameLabel());
                    this.listener.onPatientSelected(selectedPatient);
                }
            }
        }
    }

    public void setListener(OnPatientSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the loading view, then restarts the patient loader. onCreateLoader builds it from
     * selectedPatientList.
     */
    private void loadPatients() {
        logger.debug("Loading patients for currently selected patient list: " + this.selectedPatientList.getIdentifier());
        this.showLoadingPatientList();
        this.getLoaderManager().restartLoader(PATIENT_LOADER, null, PatientListFragment.this);
    }

    private void searchPatientsOnServer() {
        logger.debug("Searching for Patients on Server.");
        this.showLoadingPatientList();
        // restartLoader makes sure that a fresh loader instance is used instead of a previous loading result.
        this.getLoaderManager().restartLoader(SERVER_SEARCH_LOADER, null, PatientListFragment.this);
    }

    /**
     * Returns false and changes nothing when no server result is held. Otherwise it clears the
     * search state and reselects the current navigation item, which rebuilds the tabs and reloads
     * that list's patients.
     */
    public boolean returnFromServerSearch() {
        if(this.searchedPatients == null) {
            return false;
        }
        this.searchedPatients = null;
        rotationMemento.serverSearchActive = false;
        rotationMemento.serverSearchCriterion = null;
        ActionBar actionBar = this.getActivity().getActionBar();
        int selectedPatientListIndex = actionBar.getSelectedNavigationIndex();
        this.onNavigationItemSelected(selectedPatientListIndex, 0);
        return true;
    }

    /**
     * Every keystroke restarts a 700 ms delay. Typing "a" and then "b" quickly cancels the pending
     * "a", and only "ab" is applied 700 ms after the last key.
     */
    @Override
    public boolean onQueryTextChange(String filter) {
        logger.debug("onQueryTextChange called with filter: " + filter);
        this.applyFilterAfterDelay(filter, 700);
        return true;
    }

    /**
     * An empty filter is reset at once and hides the server-search row. A non-empty filter shows
     * that row immediately but applies the local filter only after the delay, through
     * FilterTimerTask.
     */
    private void applyFilterAfterDelay(String filter, long delay) {
        logger.debug("applying filter after delay...");
        if(this.filterTimer != null) {
            logger.debug("Cancelling timer.");
            this.filterTimer.cancel();
        }
        if(filter == null || filter.isEmpty()) {
            this.adapter.setServerSearchAvailable(false);
            this.adapter.resetSearchFilter();
        } else {
            this.adapter.setServerSearchAvailable(true);
            this.filterTimer = new Timer();
            this.filterTimer.schedule(new FilterTimerTask(filter), delay);
        }
    }

    /**
     * Filters the displayed patients locally and clears the selection. Returning false lets
     * SearchView perform its default submit handling as well.
     */
    @Override
    public boolean onQueryTextSubmit(String filter) {
        logger.debug("onQueryTextSubmit called with filter: " + filter);
        this.adapter.applySearchFilter(filter);
        this.selectNoPatient();
        return false;
    }

    /**
     * For a server search, the criterion saved in the memento wins while a search is active, so a
     * search rerun after rotation uses the original text. Otherwise the live query is used. An
     * unknown ID yields null.
     */
    @Override
    public Loader<List<ClientPatient>> onCreateLoader(int id, Bundle args) {
        logger.debug("OnCreateLoader called. Creating new loader instance.");
        AsyncTaskLoader<List<ClientPatient>> loader;
        if(id == PATIENT_LOADER) {
            PatientList modelPatientList = this.selectedPatientList.getPatientList();
            loader = new PatientCollectionLoader(getActivity(), this.patientService, modelPatientList);
        } else if (id == SERVER_SEARCH_LOADER) {
            String searchQueryString;
            if(rotationMemento.serverSearchActive) {
                searchQueryString = rotationMemento.serverSearchCriterion;
            } else {
                searchQueryString = this.searchView.getQuery().toString();
            }
            loader = new PatientServerSearchLoader(getActivity(), this.patientService, searchQueryString);
        } else {
            loader = null;
        }
        return loader;
    }

    /**
     * Sends results through the no-op tasks to the display method matching the loader ID.
     */
    @Override
    public void onLoadFinished(Loader<List<ClientPatient>> loader, List<ClientPatient> patients) {
        logger.debug("OnLoadFinished called.");
        if(loader.getId() == PATIENT_LOADER) {
            new DisplayLoadedPatientsTask(patients).executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
        } else if(loader.getId() == SERVER_SEARCH_LOADER) {
            new DisplaySearchedPatientsTask(patients).executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
        } else {
            logger.warn("Warning! A loader finished loading, which had an ID that is currently no supported.");
        }
    }

    /**
     * An empty or null result clears the selection, shows the empty view and resets the search.
     * Otherwise the adapter is filled before performTabSelection, because the resulting
     * onTabChanged checks the adapter's count when restoring the selection.
     */
    private void displayLoadedPatients(List<ClientPatient> patients) {
        this.loadedPatients = patients;
        if(this.loadedPatients == null || this.loadedPatients.isEmpty()) {
            logger.debug("Patient List is empty...");
            this.selectNoPatient();
            this.showEmptyPatientList();
            // Reset the SearchView whenever an empty patient list is displayed.
            this.resetSearchView();
        } else {
            logger.debug("Patient List is not empty...");
            this.adapter.setPatients(this.loadedPatients);
            this.performTabSelection();
            this.showFilledPatientList();
        }
    }

    /**
     * Forces the "All" tab, so server results are not narrowed by a list filter. onTabChanged then
     * also clears the search view.
     */
    private void displaySearchedPatients(List<ClientPatient> patients) {
        this.searchedPatients = patients;
        if(this.searchedPatients == null || this.searchedPatients.isEmpty()) {
            logger.debug("Patient List is empty...");
            this.selectNoPatient();
            this.showEmptyPatientList();
            // Reset the SearchView whenever an empty patient list is displayed.
            this.resetSearchView();
        } else {
            logger.debug("Patient List is not empty...");
            this.adapter.setPatients(this.searchedPatients);
            this.selectTabForcingIfNecessary(0);
            this.showFilledPatientList();
        }
    }

    /**
     * Nothing is cleared here, so the adapter keeps showing its last data.
     */
    @Override
    public void onLoaderReset(Loader<List<ClientPatient>> loader) {
        logger.debug("OnLoaderReset called. Loader ID: " + loader.getId());
    }

    /**
     * Exactly one of the loading view, tab host and empty view is visible in each of the three
     * show methods. Hiding the tab host also hides the ListView inside it.
     */
    private void showEmptyPatientList() {
        this.patientsLoadingView.setVisibility(View.GONE);
        this.patientListFilterTabHost.setVisibility(View.GONE);
        this.noPatientCollectionView.setVisibility(View.VISIBLE);
    }

    private void showFilledPatientList() {
        this.patientsLoadingView.setVisibility(View.GONE);
        this.patientListFilterTabHost.setVisibility(View.VISIBLE);
        this.noPatientCollectionView.setVisibility(View.GONE);
    }

    private void showLoadingPatientList() {
        this.patientsLoadingView.setVisibility(View.VISIBLE);
        this.patientListFilterTabHost.setVisibility(View.GONE);
        this.noPatientCollectionView.setVisibility(View.GONE);
    }

    /**
     * After a rotation, the flag is consumed and whichever load was last active runs again,
     * keeping the remembered patient. Otherwise, as on a fresh list selection, the remembered
     * patient and search are discarded. Only the first load after recreation counts as a rotation.
     */
    private void loadOrSearchPatientsOnServer() {
        if(rotationMemento.rotationDetected) {
            rotationMemento.rotationDetected = false;
            if(rotationMemento.serverSearchActive) {
                this.searchPatientsOnServer();
            } else {
                this.loadPatients();
            }
        } else {
            rotationMemento.selectedPatientIndex = NO_SELECTION;
            rotationMemento.serverSearchActive = false;
            this.loadPatients();
        }
    }

    /**
     * With no lists, the action bar text reads "no lists found" and the progress bar is hidden.
     * Otherwise the action bar switches to list navigation, and the last-used list, or the first
     * one, is selected by its identifier.
     */
    private void displayLoadedPatientLists(List<ClientPatientList> patientListCollection) {
        if(patientListCollection == null || patientListCollection.isEmpty()) {
            String patientListsNotFound = this.application.getApplicationContext().getString(R.string.patientlist_no_lists_found);
            this.actionBarPatientListCollectionLoadingTextView.setText(patientListsNotFound);
            this.patientsLoadingProgressBar.setVisibility(View.GONE);
        } else {
            this.patientListCollectionAdapter = new PatientListCollectionAdapter(this.getActivity(), patientListCollection);
            this.getActivity().getActionBar().setDisplayShowCustomEnabled(false);
            this.getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            this.getActivity().getActionBar().setListNavigationCallbacks(this.patientListCollectionAdapter, PatientListFragment.this);
            User user = this.model.getUserSession().getUser();
            String lastSelectedPatientListIdentifier = this.preferences.getLastSelectedPatientList(user);
            ClientPatientList lastSelectedList = this.getLastSelectedPatientList(patientListCollection, lastSelectedPatientListIdentifier);
            int selectionIndex = this.getIndexWithinCollection(lastSelectedList, patientListCollection);
            this.getActivity().getActionBar().setSelectedNavigationItem(selectionIndex);
        }
    }


    /**
     * Requires a non-empty list, since it falls back to element 0. For example, a stored
     * identifier matching no list, or no stored identifier, gives the first list.
     */
    private ClientPatientList getLastSelectedPatientList(List<ClientPatientList> clientPatientLists, String lastPatientListIdentifier) {
        ClientPatientList lastSelectedPatientList;
        if(lastPatientListIdentifier != null) {
            for(ClientPatientList patientList : clientPatientLists) {
                String patientListIdentifier = patientList.getIdentifier();
                if(patientListIdentifier.equals(lastPatientListIdentifier)) {
                    return patientList;
                }
            }
            lastSelectedPatientList = clientPatientLists.get(0);
        } else {
            lastSelectedPatientList = clientPatientLists.get(0);
        }
        return lastSelectedPatientList;
    }

    /**
     * Returns the position of the first identifier match, or the collection size if nothing
     * matches. The argument comes from the same collection, so a match exists here.
     */
    private int getIndexWithinCollection(ClientPatientList patientList, List<ClientPatientList> collection) {
        String listIdentifier = patientList.getIdentifier();
        int index = 0;
        for(ClientPatientList l : collection) {
            String collectionListIdentifier = l.getIdentifier();
            if(collectionListIdentifier.equals(listIdentifier)) {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * Applies only while the normal list is shown and its search name is "my_favorites". It drops
     * patients whose favorite color is now NONE. For example, with 3 shown and all 3 removed, no
     * patient is selected; with 1 of 3 removed, the first patient or none is selected according to
     * autoSelectFirstPatient.
     */
    private void checkIfListUpdateIsNeeded() {
        if(this.searchedPatients == null && this.selectedPatientList != null) {
            if ("my_favorites".equals(this.selectedPatientList.getSearchName())) {
                List<ClientPatient> currentPatients = this.adapter.getCurrentlyDisplayedPatients();
                if(currentPatients != null) {
                    int displayedPatientsSize = currentPatients.size();
                    List<ClientPatient> patientsToRemove = new ArrayList<>();
                    for(ClientPatient patient : currentPatients) {
                        FavoriteColor patientFavoriteColor = FavoriteColor.fromString(patient.getFavoriteColorCode());
                        if (patientFavoriteColor == FavoriteColor.NONE) {
                            patientsToRemove.add(patient);
                        }
                    }
                    if(!patientsToRemove.isEmpty()) {
                        this.adapter.removePatients(patientsToRemove);
                        if (patientsToRemove.size() == displayedPatientsSize) {
                            this.selectNoPatient();
                        } else if (this.autoSelectFirstPatient) {
                            this.selectFirstPatient();
                        } else {
                            this.selectNoPatient();
                        }
                    }
                }
            }
        }
    }

    /**
     * Intentionally empty: nothing changes in the display while a refresh runs.
     */
    @Override
    public void onRefreshStarted() {
        // Do nothing, leave this empty.
    }

    /**
     * Clearing the memento means the reloaded list restores no earlier patient or search. Unlike
     * loadPatients, this does not show the loading view first.
     */
    @Override
    public void onRefreshFinished() {
        rotationMemento.reset();
        this.getLoaderManager().restartLoader(PATIENT_LOADER, null, PatientListFragment.this);
    }

    /**
     * Only redraws the current rows, so images are requested again without reloading patients.
     */
    public void reloadPatientImages() {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * The hosting activity must implement this, as onAttach casts to it. A null patient means the
     * selection was cleared.
     */
    public static interface OnPatientSelectedListener {
        void onPatientSelected(ClientPatient patient);
    }

    /**
     * Its fields are public and read and written directly by the fragment. They are cleared to
     * NO_SELECTION, false and null on construction and on every reset.
     */
    private static class RotationMemento implements Serializable {
        public boolean rotationDetected;
        public boolean serverSearchActive;
        public String serverSearchCriterion;
        public int selectedPatientIndex;
        public int selectedTab;

        private static final long serialVersionUID = -6455913233454397336L;

        public RotationMemento() {
            this.reset();
        }

        public void reset() {
            this.selectedPatientIndex = NO_SELECTION;
            this.selectedTab = NO_SELECTION;
            this.serverSearchActive = false;
            this.serverSearchCriterion = null;
            this.rotationDetected = false;
        }
    }

}
