package com.sap.mobile.healthcare.facets.framework;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.commons.usersettings.UserSettings;
import com.sap.mobile.healthcare.facets.Facet;
import com.sap.mobile.healthcare.facets.Facet.PreferredScreenOrientation;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.FacetFrameworkContext;
import com.sap.mobile.healthcare.facets.FacetHandle;
import com.sap.mobile.healthcare.facets.FacetPreview;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor.FacetType;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.configuration.ConfigurationService;
import com.sap.mobile.healthcare.model.services.configuration.WebFacetConfig;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Manages switching of a {@link Facet}.
 * In case the client does not want to display the facet's preview it is able to disable it manually for each facet.
 * This framework sets the timeInterval and patient of the FacetContext.
 * It is responsible for creating the facets, putting their views into the container, displaying facets and providing the framework context.
 * Preview loading and facet switching are done in background tasks.
 */
public final class FacetFramework implements Serializable {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -3068646319728545675L;

    private static final SAPLogger logger = SAPLogger.getCategoryLogger(FacetFramework.class);

    /**
     * Listener for when all facet descriptors are loaded.
     */
    public interface FacetDescriptorsLoadedListener {

        /**
         * Called asynchronously when the facet descriptors are loaded.
         * It is not called if the loading task was cancelled.
         *
         * @param facets list of loaded facet descriptors.
         */
        void onFacetDescriptorsLoaded(List<FacetDescriptor> facets);

    }

    /**
     * Listener for when a facet preview is loaded.
     */
    public interface FacetPreviewLoadedListener {

        /**
         * Callback used when a preview is loaded.
         *
         * @param facetDescriptor used for loading the preview and identifying which facet this preview belongs to.
         * @param preview the preview for that facet.
         */
        void onFacetPreviewLoaded(FacetDescriptor facetDescriptor, FacetPreview preview);

    }

    /**
     * Abstraction for placing an android.app.Fragment in a view.
     */
    public interface FacetContainerView {

        /**
         * Shows a facet in the UI. How that's done is up to the implementation of the view.
         *
         * @param facetView the facet's view.
         * @param preferredOrientation the preferred screen orientation.
         */
        void showFacet(Fragment facetView, PreferredScreenOrientation preferredOrientation);

    }

    private FacetFactory facetFactory;

    // map of current facet handles
	// Note: only accessible by framework.
	private Map<FacetHandle, FacetDescriptor> facetHandles;

    private FacetFrameworkContextImpl frameworkContext;

    private DisplayContext displayContext;
    private FacetContainerView facetContainerView;

    private Facet selectedFacet;
    private FacetDescriptor selectedFacetDescriptor;

	private Facet retainedFacet;
	private FacetDescriptor retainedFacetDescriptor;

    private FacetDependenciesProvider facetDependenciesProvider;
    
    /**
     * Descriptor of the facet that is currently being loaded, if any.
     * It is checked in onPostExecute of the facet switch task, so that only the most recently requested facet gets shown
     * when a new facet is requested before the previous one has finished loading.
     */
    private FacetDescriptor currentlyLoadingFacetDescriptor;
    
    private Context applicationContext;
    
    private FacetConfigManager facetConfigManager;

    /**
     * Constructor.
     * <p>
     * The allow local facet config changes flag is passed to the {@link FacetConfigManager}, which decides whether facet configs
     * are persisted locally by {@link #storeFacetDescriptors(List)}.
     * 
     * @param applicationContext of the Application
     * @param facetFactory to be used by the framework for facet construction - must be implemented by client
     * @param facetDependenciesProvider to provide framework with needed instances (use default implementations when possible)
     * @param allowLocalFacetConfigChanges if false the are no local facet configs loaded/merged with the server side facet configs (if the framework loads)
     * @throws IllegalArgumentException if facetFactory or facetDependenciesProvider is null.
     * @throws IllegalStateException if the ConfigurationService cannot be retrieved from the model.
     */
	public FacetFramework(Context applicationContext, FacetFactory facetFactory, FacetDependenciesProvider facetDependenciesProvider, boolean allowLocalFacetConfigChanges) {
        // Both checks run before any field is assigned.
        if(facetFactory == null) {
            throw new IllegalArgumentException("Error! FacetFactory instance must not be null.");
        }
        if(facetDependenciesProvider == null){
            throw new IllegalArgumentException("Error! Application context must not be null.");
        }
        this.facetFactory = facetFactory;
        this.facetDependenciesProvider = facetDependenciesProvider;
        this.frameworkContext = new FacetFrameworkContextImpl();
        this.applicationContext = applicationContext;
        // Must come after facetFactory and facetDependenciesProvider are assigned, because
        // initialization reads both.
        initializeFacetConfigManager(applicationContext, allowLocalFacetConfigChanges);
	}
    
    /**
     * Hook for saving the instance state. Currently nothing is saved.
     *
     * @param outState used by the activity to save this instance.
     */
    public void saveInstanceState(Bundle outState) {
    }

    /**
     * Hook for restoring the instance state. Currently nothing is restored.
     *
     * @param inState used by the activity to restore this instance.
     */
    public void restoreInstanceState(Bundle inState) {
    }

    /**
     * Initializes the {@link FacetConfigManager} for this framework with the given context.<br>
     * Called once via the construction of a {@link FacetFramework}.
     * 
     * @param applicationContext of the Application
     * @param allowLocalFacetConfigChanges if false the are no local facet configs loaded/merged with the server side facet configs (if the framework loads)
     * @throws IllegalStateException if the ConfigurationService cannot be retrieved from the model.
     */
    @SuppressWarnings("deprecation")
	private void initializeFacetConfigManager (Context applicationContext, boolean allowLocalFacetConfigChanges) {
		try {
			// The user and configuration service are read once here; the config manager keeps them
			// for the framework's lifetime.
			User user = this.facetDependenciesProvider.getModel().getUserSession().getUser();
			ConfigurationService configurationService = this.facetDependenciesProvider.getModel().getService(ConfigurationService.class);
			// The factory's default facets are handed to the config manager at construction time,
			// before any configs are loaded.
			List<FacetDescriptor> defaultFacetDescriptors = this.facetFactory.createDefaultFacets();
			Preferences preferences = this.facetDependenciesProvider.getPreferences();
			this.facetConfigManager = new FacetConfigManager(user, configurationService, applicationContext, defaultFacetDescriptors, preferences, allowLocalFacetConfigChanges);
		} catch (ServiceUnavailableException e) {
			// Thrown from the constructor, so no framework instance exists without a config
			// manager.
			throw new IllegalStateException("Error! Could not get ConfigurationService from Model. FacetConfigManager cannot be initialized. Illegal state is the result.");
		}
	}

    /**
     * Sets the view container, where the facet switching should be done.
     *
     * @param facetContainerView to show the facet view in
     */
    public void setFacetContainerView (FacetContainerView facetContainerView){
        this.facetContainerView = facetContainerView;
    }

    /**
     * Sets the display context to use. All upcoming facet switches will be executed with that display context.
     * <br/>Also refreshes current facet.
     * 
     * @param displayContext for the facet.
     */
	public void setDisplayContext(DisplayContext displayContext) {
		setDisplayContext(displayContext, true);
	}

    /**
     * Sets the display context.
     *
     * @param displayContext for the facet.
     * @param updateCurrentlySelectedFacet if true currently selected facet will be displayed again with updated display context.
     * @throws IllegalArgumentException if displayContext is null or its patient.
     */
	public void setDisplayContext(DisplayContext displayContext, boolean updateCurrentlySelectedFacet) {
		// Both checks run before anything is stored, so a rejected call leaves the previous
		// context in effect.
		if(displayContext == null) {
			throw new IllegalArgumentException("Error! DisplayContext must not be null.");
		}
		if(displayContext.getPatient() == null){
			throw new IllegalArgumentException("Error! Patient in DisplayContext must not be null.");
		}
		// The reference is replaced even when the content is equal. Pending switch and preview
		// tasks compare by reference, so they drop their results.
		this.displayContext = displayContext;

		// No refresh happens before any facet has been shown, or when the caller opts out. The new
		// context is still stored for later switches and previews.
		if(this.selectedFacet != null && updateCurrentlySelectedFacet) {
			if(this.selectedFacetDescriptor.getFacetTypeQualified() == FacetType.WEB) {
				// Web facets are switched to again, so that their web facet config is reloaded for the new display context.
				this.showFacet(this.selectedFacetDescriptor, null);

			} else { // Native facets get the new display context directly.
				// it is up to them to decide if they should re-load the data

                FacetContext facetContext = this.createFacetContext(this.displayContext);
                // Runs synchronously on the caller's thread. No data is attached to this context.
                this.selectedFacet.display(facetContext);
			}
        }
	}

    /**
     * Tells the framework to switch to the retained facet or provide a facet from factory.
     *
     * @param facetDescriptor of the facet to be switched to.
     * @param data to be attached to the facet switch. Specific to facet type.
     * @param skipReload if true, {@link Facet#display(FacetContext)} is not called after the facet view is shown.
     * @throws IllegalArgumentException if the facet descriptor is null
     * @throws IllegalStateException if the display context is currently null
     */
	public void showFacet(FacetDescriptor facetDescriptor, Object data, boolean skipReload) {
		if(facetDescriptor == null) {
			throw new IllegalArgumentException("Error! Facet descriptor must not be null.");
		}
		// The web facet lookup and the facet context both read the patient from the display
		// context, so a switch cannot start without one.
		if (this.displayContext == null) {
			throw new IllegalStateException("Error! DisplayContext is null. Make sure setDisplayContext() was called before showFacet(..) is called.");
		}

        switchToFacet(facetDescriptor, data, skipReload);
	}

    /**
     * Tells the framework to switch to the retained facet or provide a facet from factory.
     *
     * @param facetDescriptor of the facet to be switched to.
     * @param data to be attached to the facet switch. Specific to facet type.
     * @throws IllegalArgumentException if the facet descriptor is null
     * @throws IllegalStateException if the display context is currently null
     */
	public void showFacet(FacetDescriptor facetDescriptor, Object data) {
		this.showFacet(facetDescriptor, data, false);
	}

    /**
     * Loads all the current facet descriptors in a background task.
     *
     * @param listener to call when all facet descriptors got loaded.
     * @return loading task
     */
    public AsyncTask<?, ?, ?> getFacetDescriptors (FacetDescriptorsLoadedListener listener){
        AsyncFacetConfigsLoadingTask asyncFacetLoadingTask = new AsyncFacetConfigsLoadingTask(listener, this.facetConfigManager);
        // The shared pool lets this run alongside preview and switch tasks. The returned task can
        // be cancelled, in which case the listener is not called.
        asyncFacetLoadingTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
        return asyncFacetLoadingTask;
    }

    /**
     * Loads all the previews for all the facet descriptors. Descriptors with disabled preview are skipped.
     *
     * @param facetConfigsToFetchPreviewsFor all the facets you want to load the preview for.
     * @param listener for carrying data backwards.
     * @return the started preview loading tasks.
     * @throws IllegalStateException if the display context is currently null
     */
    public List<AsyncTask<?, ?, ?>> getFacetPreviews (List<FacetDescriptor> facetConfigsToFetchPreviewsFor, FacetPreviewLoadedListener listener){
        // Previews need a patient and time interval, which come only from the display context.
        if(this.displayContext == null) {
            throw new IllegalStateException("Error! DisplayContext is null. Make sure setDisplayContext() was called before getting all previews.");
        }

        // The capacity is an upper bound. Disabled descriptors are skipped, so the returned list
        // can be shorter than the input and its indexes do not line up with it.
        List<AsyncTask<?, ?, ?>> asyncPreviewLoadingTasks = new ArrayList<AsyncTask<?, ?, ?>>(facetConfigsToFetchPreviewsFor.size());
        
        for(FacetDescriptor facetDescriptor : facetConfigsToFetchPreviewsFor) {
        	if(facetDescriptor.isPreviewDisabled()) {
        		if(logger.isLoggable(Level.FINE)) {
        			logger.debug("Facet Preview is disabled for config with ID: " + facetDescriptor.getId() + " Not fetching preview.");
        		}
        		
        		continue;
        	}
        	
        	AsyncFacetPreviewLoadingTask asyncPreviewLoadingTask = new AsyncFacetPreviewLoadingTask(facetDescriptor, this.displayContext, listener, this.facetFactory);
            // All previews run in parallel on the shared pool, so listener callbacks can arrive in
            // any order.
            asyncPreviewLoadingTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
            
            asyncPreviewLoadingTasks.add(asyncPreviewLoadingTask);
        }
        
        return asyncPreviewLoadingTasks;
    }

    /**
     * Stores the facet descriptors in the {@link FacetConfigManager}, stores their local order
     * and generates facet handles as well.
     * 
     * @param facetDescriptors the facet descriptors to store.
     */
    public void storeFacetDescriptors(List<FacetDescriptor> facetDescriptors) {
    	this.facetConfigManager.setFacetConfigs(facetDescriptors);
    	// The order is persisted after the configs are set, so it reflects the list just stored.
    	this.facetConfigManager.storeLocalFacetConfigOrder();
    	// Handles are regenerated from the given list, so every handle handed out before this call
    	// stops resolving in the framework context.
    	this.facetHandles = this.generateFacetHandles(facetDescriptors);
	}

    /**
     * Determines whether the currently active facet is retained.
     *
     * @return true when it is retained, otherwise false.
     */
	public boolean isCurrentFacetRetained() {
		// An identity check. It is true only while the selected instance is the one that was
		// retained.
		return (this.selectedFacet != null) && (this.selectedFacet == this.retainedFacet);
	}

	public FacetDescriptor getSelectedFacet() {
		return this.selectedFacetDescriptor;
	}
	
    /**
     * Retains whatever facet is active to allow for reuse later on.
     * <p>
     * Considered to be internal, prefer to use {@link FacetFrameworkContext#retainCurrentFacet()} instead.
     */
	private void retainCurrentFacet() {
		logger.debug("Retaining current facet.");
		
		// If no facet has been selected yet, this stores null, which has the same effect as
		// un-retaining.
		this.retainedFacet = this.selectedFacet;
		this.retainedFacetDescriptor = this.selectedFacetDescriptor;
	}

    /**
     * Un-retains a selected facet.
     * <p>
     * Considered to be internal, prefer to use {@link FacetFrameworkContext#unRetainCurrentFacet()} instead.
     */
	private void unRetainCurrentFacet() {
		logger.debug("Un-Retaining current facet.");
		
		// The retained facet stays selected if it is currently shown. Only the next switch to its
		// ID will create a new instance.
		this.retainedFacet = null;
		this.retainedFacetDescriptor = null;
	}

    /**
     * Switches to the facet with the provided facet descriptor, reusing the retained facet if it matches.
     *
     * @param facetDescriptor of the facet to be switched to.
     * @param data to be attached to the facet switch. Specific to facet type.
     * @param skipReload will not call {@link Facet#display(FacetContext)} if true.
     */
	private void switchToFacet (FacetDescriptor facetDescriptor, Object data, boolean skipReload){
		try {
	        Model model = this.facetDependenciesProvider.getModel();
	        // The service is looked up on each switch. If it is unavailable, the switch is only
	        // logged and no task starts, so the container keeps the current facet.
	        ConfigurationService configurationService = model.getService(ConfigurationService.class);
	        FacetSwitchTask facetSwitchTask = new FacetSwitchTask(facetDescriptor, data, this.displayContext, configurationService, skipReload);
	        facetSwitchTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
		} catch (ServiceUnavailableException e) {
			logger.error("Could not retrieve configuration service from model. Cannot switch facet.", e);
		}
	}

    /**
     * Async facet preview loading task.
     */
    private class AsyncFacetPreviewLoadingTask extends PooledAsyncTask<Void, Void, FacetPreview> {

        private FacetPreviewLoadedListener listener;
        private FacetFactory facetFactory;
        private FacetDescriptor facetConfig;
        private DisplayContext displayContext;

        /**
         * Constructor.
         *
         * @param facetConfig to show preview for.
         * @param displayContext the display context the preview is loaded for.
         * @param listener for carrying data backwards.
         * @param facetFactory for creating facets.
         */
        private AsyncFacetPreviewLoadingTask(FacetDescriptor facetConfig, DisplayContext displayContext, FacetPreviewLoadedListener listener,
                                             FacetFactory facetFactory) {
            this.listener = listener;
            this.facetFactory = facetFactory;
            this.facetConfig = facetConfig;
            this.displayContext = displayContext;
        }

        @Override
        protected FacetPreview doInBackground(Void... voids) {
            FacetPreview preview;

            // The listener is still called for web facets, with a null preview.
            if (this.facetConfig.getFacetTypeQualified() == FacetType.WEB){
                // web facets don't have a preview
                preview = null;
            } else {
                // Each preview uses a new facet from the factory, never the retained or selected
                // instance. init must run before getPreview.
                Facet facet = this.facetFactory.createFacet(this.facetConfig);
                facet.init(FacetFramework.this.frameworkContext);
                // The context is built from the display context captured when the task was
                // created, which matches the check in onPostExecute.
                FacetContext facetContext = FacetFramework.this.createFacetContext(this.displayContext);
                preview = facet.getPreview(facetContext, FacetFramework.this.applicationContext);
            }

            return preview;
        }

        @Override
        protected void onPostExecute(FacetPreview preview) {
            // only inform listener if configurations haven't changed, to not override
            // the new values with old ones
            if (this.displayContext == FacetFramework.this.displayContext) {
                this.listener.onFacetPreviewLoaded(this.facetConfig, preview);
            }
        }

        @Override
        protected void onCancelled(FacetPreview result) {
            super.onCancelled(result);

            logger.debug("FacetFramework's preview loading task was cancelled. OnPostExecute is not called. Not informing listeners.");
        }
    }


    /**
     * Facet creating and switch task.
     */
    private class FacetSwitchTask extends PooledAsyncTask<Void, Void, WebFacetConfig> {

        private FacetDescriptor facetDescriptor;
        private Object data;
        private boolean isWebFacet;
        private DisplayContext displayContext;
        private ConfigurationService configurationService;
        private boolean skipReload;

        /**
         * Constructor.
         *
         * @param facetDescriptor for the facet to get displayed.
         * @param data attached to this facet.
         * @param displayContext for this facet.
         * @param configurationService for loading the web facet configs.
         * @param skipReload will not call {@link Facet#display(FacetContext)} if true.
         */
        public FacetSwitchTask(FacetDescriptor facetDescriptor, Object data, DisplayContext displayContext,
                                ConfigurationService configurationService, boolean skipReload) {
            this.facetDescriptor = facetDescriptor;
            this.data = data;
            this.displayContext = displayContext;
            this.configurationService = configurationService;
            // Evaluated once at construction, so the branch taken in onPostExecute matches the
            // work done in doInBackground.
            this.isWebFacet = (facetDescriptor.getFacetTypeQualified() == FacetType.WEB);
            this.skipReload = skipReload;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the calling thread before doInBackground starts. This marks the
            // descriptor as the latest request at the moment showFacet is called, not when the
            // background work begins.
            FacetFramework.this.currentlyLoadingFacetDescriptor = this.facetDescriptor;
        }

        @Override
        protected WebFacetConfig doInBackground(Void... voids) {
        	WebFacetConfig loadedWebFacetConfig = null;
        	
            if(this.isWebFacet) {
            	// Web facet configs depend on the patient and time interval, so they are fetched
            	// for the context captured when the task was created, not the current one.
            	List<WebFacetConfig> webFacetConfigs = loadWebFacetConfigs(this.displayContext);
            	loadedWebFacetConfig = getWebFacetConfig(this.facetDescriptor, webFacetConfigs);
            }
            
            return loadedWebFacetConfig;
        }

        /**
         * For the given {@code facet}, find and return the {@code WebFacetConfig}
         * for that {@code facet}.
         *
         * @param facet the facet to find the web facet config for.
         * @param webFacetConfigs the web facet configs to search.
         * @return The correspondent {@code WebFacetConfig} or <code>null</code>,
         *         if there is no correspondent.
         */
        private WebFacetConfig getWebFacetConfig(FacetDescriptor facet, List<WebFacetConfig> webFacetConfigs) {

            WebFacetConfig result = null;

            String facetId = facet.getId();

            // A descriptor without an ID yields null rather than failing, and that null is passed
            // on to the factory.
            if(facetId != null) {
                for (WebFacetConfig next : webFacetConfigs) {
                    // The first config with a matching ID wins; later duplicates are ignored.
                    if (facet.getId().equals(next.getId())) {
                        result = next;
                        break;
                    }
                }
            } else {
                logger.error("Error! Facet ID was null. Cannot retrieve WebFacetConfig for Facet with null-ID.");
            }
            return result;
        }

        @Override
        protected void onPostExecute(WebFacetConfig loadedWebFacetConfig) {

            // Only continue if no other facet was requested and the display context did not change in the meantime.
            if (FacetFramework.this.currentlyLoadingFacetDescriptor != this.facetDescriptor
                    || FacetFramework.this.displayContext != this.displayContext) {
                // Returning early leaves currentlyLoadingFacetDescriptor untouched, so the newer
                // task that set it can still pass this check when it finishes.
                return;
            }
            // Cleared before showing. If the same descriptor instance was requested twice, the
            // first task to finish shows the facet and the second then fails the check above, so
            // the facet is not shown twice.
            FacetFramework.this.currentlyLoadingFacetDescriptor = null;
            Facet facet;
            if (this.isWebFacet){
                facet = FacetFramework.this.getFacetFromDescriptor(this.facetDescriptor, loadedWebFacetConfig);
            } else {
                facet = FacetFramework.this.getFacetFromDescriptor(this.facetDescriptor);
            }

            if(facet == null) {
                logger.error("Facet returned for facet descriptor with ID '" + this.facetDescriptor.getId() +"' was null. "
                        + "Cannot display facet. Make sure facet factory provides a valid facet for that ID.");
            } else {

                FacetContextImpl facetContext = FacetFramework.this.createFacetContext(this.displayContext);
                // The switch data is attached only to the context passed to display. When
                // skipReload is true the facet never sees it.
                facetContext.setData(this.data);

                // init is called on every switch, including when the retained instance is reused.
                facet.init(FacetFramework.this.frameworkContext);
                // The preferred orientation is judged against the device's default display, taken
                // from the application context.
                WindowManager windowManager = (WindowManager) FacetFramework.this.applicationContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Fragment facetView = facet.getFacetView();
                PreferredScreenOrientation preferredOrientation = facet.getPreferredOrientation(display);

                // The selection is only updated when a facet is shown, before the container shows
                // it, so the container can mark it. When the factory returns null, the previously
                // selected facet and descriptor stay in place.
                FacetFramework.this.selectedFacet = facet;
                FacetFramework.this.selectedFacetDescriptor = this.facetDescriptor;

                // put the facet view into the container
                FacetFramework.this.facetContainerView.showFacet(facetView, preferredOrientation);
                
                // give facet the data to display
                if(!this.skipReload){
                	facet.display(facetContext);
                }
            }
        }

        private List<WebFacetConfig> loadWebFacetConfigs(DisplayContext displayContext) {
            List<WebFacetConfig> result = null;
            try {
                result = this.configurationService.getWebFacetConfigs(displayContext.getPatient(),
                        displayContext.getTimeInterval());
            } catch (ServiceException e) {
                // An empty list makes getWebFacetConfig return null, so the factory is then asked
                // to build the web facet with a null config.
                logger.error("Could not retrieve Web Facet Configs for given display context. Returning empty list.", e);
                result =  new ArrayList<WebFacetConfig>();
            }

            return result;
        }
    }

    /**
     * Asynchronous task for loading facet configs.
     */
    private class AsyncFacetConfigsLoadingTask extends PooledAsyncTask<Void, Void, List<FacetDescriptor>> {
        private FacetDescriptorsLoadedListener listener;
        private FacetConfigManager facetConfigManager;

        /**
         * Constructor.
         *
         * @param listener to inform when facet configs are loaded.
         * @param facetConfigManager to load the facet configs with.
         */
        public AsyncFacetConfigsLoadingTask(FacetDescriptorsLoadedListener listener, FacetConfigManager facetConfigManager) {
            this.listener = listener;
            this.facetConfigManager = facetConfigManager;
        }
        
        /**
         * Loads facet configs and generates the facet handles. Is performed on the background.<br>
         * Do not call this by yourself.
         */
        @Override
        protected List<FacetDescriptor> doInBackground(Void... voids) {
        	// loadFacetConfigs runs off the UI thread because it may contact the configuration
        	// service; getFacetConfigs then returns what it loaded.
        	this.facetConfigManager.loadFacetConfigs();
        	List<FacetDescriptor> facetConfigs = this.facetConfigManager.getFacetConfigs();
            // The handle map is replaced from the background thread before the listener is told,
            // so handles from an earlier getFacets no longer resolve afterwards.
            FacetFramework.this.facetHandles = FacetFramework.this.generateFacetHandles(facetConfigs);
            return facetConfigs;
        }

        @Override
        protected void onPostExecute(List<FacetDescriptor> loadedFacetConfigs) {
        	// Notify listener that configs have been loaded
        	if(this.listener != null) {
        		this.listener.onFacetDescriptorsLoaded(loadedFacetConfigs);
        	}
        }

        @Override
        protected void onCancelled(List<FacetDescriptor> result) {
            super.onCancelled(result);

            logger.debug("FacetFramework's facet configs loading task was cancelled. OnPostExecute is not called. Not informing listeners.");
        }
    }

    /**
     * Generates a {@link com.sap.mobile.healthcare.facets.FacetHandle} for every {@link FacetDescriptor} in the given list.<br>
     * The handle will be mapped to the descriptor in the returned map.
     * 
     * @param descriptors to generate handles from.
     * @return a mapping from generated {@link com.sap.mobile.healthcare.facets.FacetHandle}s to their respective {@link FacetDescriptor}s.
     */
    private Map<FacetHandle, FacetDescriptor> generateFacetHandles(List<FacetDescriptor> descriptors) {
    	Map<FacetHandle, FacetDescriptor> facetHandles = new HashMap<FacetHandle, FacetDescriptor>();
        
        for (FacetDescriptor config : descriptors) {
        	FacetHandle facetHandle = new FacetHandleImpl(config);
            facetHandles.put(facetHandle, config);
        }
        
        return facetHandles;
    }

    /**
     * Creates an {@link FacetContextImpl} for the provided display context.
     *
     * @param displayContext for the {@link FacetContextImpl}.
     * @return The created {@link FacetContextImpl}.
     */
    private FacetContextImpl createFacetContext(DisplayContext displayContext) {
    	// A new context is built on every call, so data set on one switch never leaks into the
    	// next.
    	FacetContextImpl facetContext = new FacetContextImpl(displayContext.getPatient(), displayContext.getTimeInterval());
    	return facetContext;
    }

    /**
     * Checks if the facet for the given facet config should be retrieved from the retained facet instance or not.
     *
     * @param facetConfig of the facet to retrieve.
     * @param webFacetConfig used by the factory to create the web facet.
     * @return retrieved Facet.
     */
    private Facet getFacetFromDescriptor(FacetDescriptor facetConfig, WebFacetConfig webFacetConfig) {
        Facet retrievedFacet;

        if(isFacetRetained(facetConfig)) {
            retrievedFacet = this.retainedFacet;
        } else {
            // A web facet is always created with the config loaded for this switch unless a facet
            // with the same ID is retained.
            retrievedFacet = this.facetFactory.createFacet(facetConfig, webFacetConfig);
        }

        return retrievedFacet;
    }

    /**
     * Checks if the facet for the given facet descriptor should be retrieved from the retained facet instance or not.
     *
     * @param facetDescriptor of the facet to retrieve.
     * @return retrieved Facet.
     */
    private Facet getFacetFromDescriptor(FacetDescriptor facetDescriptor) {
        Facet retrievedFacet;

        if(isFacetRetained(facetDescriptor)) {
            retrievedFacet = this.retainedFacet;
        } else {
            retrievedFacet = this.facetFactory.createFacet(facetDescriptor);
        }

        return retrievedFacet;
    }

    /**
     * Checks if the given facet config should be retrieved from the retained facet.<br>
     * Only if the facet was retained already and is the same as the one provided this should return true.
     *
     * @param facetDescriptor to check if it was retained
     * @return true if provided facet config is the same as retained one
     */
    private boolean isFacetRetained(FacetDescriptor facetDescriptor) {
        boolean isRetained;
        // With nothing retained every switch asks the factory for a new facet.
        if(this.retainedFacetDescriptor == null) {    // no facet is retained
            isRetained = false;
        } else {
            // Retained facets are matched by descriptor ID rather than by instance, so a freshly
            // loaded descriptor with the same ID reuses the retained facet. This requires the
            // requested descriptor's ID to be non-null.
            isRetained = facetDescriptor.getId().equals(this.retainedFacetDescriptor.getId());
        }
        return isRetained;
    }

    /**
     * Implementation of the {@link FacetFrameworkContext} interface.
     * Facets interact with the framework via this context, which is provided in their init(...) method
     * (see {@link Facet#init(FacetFrameworkContext)}).
     */
    private class FacetFrameworkContextImpl implements FacetFrameworkContext {
        /**
         * Retrieves a list of available facets.
         *
         * @return An immutable list of facet handles.
         */
        @Override
        public List<FacetHandle> getFacets() {
           List<FacetHandle> result;
           
           if(FacetFramework.this.facetHandles == null) {
        	   logger.warn("Warning! Facet tried to retrieve list of facets, but there are none loaded.");
        	   // When nothing is loaded, the returned empty list is a plain modifiable list,
        	   // unlike the unmodifiable list in the other branch.
        	   result = new ArrayList<FacetHandle>();

           } else {
               Set<FacetHandle> keySet = FacetFramework.this.facetHandles.keySet();
               // The list follows HashMap iteration order, not the facet order. Callers sort by
               // getFacetOrder if order matters.
               List<FacetHandle> tempResult = new ArrayList<FacetHandle>(keySet);
    		   result = Collections.unmodifiableList(tempResult);
           }
           
           return result;
        }

        /**
         * Tells the framework to switch to the given facet retained or otherwise.
         *
         * @param facetHandle of the facet to switch to.
         * @param data that will be passed along.
         */
        @Override
        public void showFacet(FacetHandle facetHandle, Object data) {
        	// if facetHandles is null, no facets have been loaded
        	if(FacetFramework.this.facetHandles == null){
        		logger.warn("Warning! Facet tried to switch to another facet, but there is none available.");
        	} else {
	            // FacetHandleImpl is used as a map key by identity, so only handles from the
	            // current map resolve. After storeFacetDescriptors or a reload regenerates the
	            // map, older handles map to null.
	            FacetDescriptor facetConfig = FacetFramework.this.facetHandles.get(facetHandle);
	            	 
	            // Unlike the public showFacet, this path does not check the descriptor or the
	            // display context before starting the switch.
	            FacetFramework.this.switchToFacet(facetConfig, data, false);
        	}
        }

        /**
         * Retrieves the {@link Model} instance from the dependencies provider.
         *
         * @return The {@link Model} instance.
         */
		@Override
		public Model getModel() {
			return FacetFramework.this.facetDependenciesProvider.getModel();
		}

        /**
         * Retrieves the {@link Preferences} instance.
         *
         * @return The {@link Preferences} instance.
         */
		@Override
		public Preferences getPreferences() {
			return FacetFramework.this.facetDependenciesProvider.getPreferences();
		}

        /**
         * Retrieves the {@link BrandingManager} instance.
         *
         * @return The {@link BrandingManager} instance.
         */
		@Override
		public BrandingManager getBrandingManager() {
			return FacetFramework.this.facetDependenciesProvider.getBrandingManager();
		}

		/**
		 * Retrieves the {@link UserSettings} instance.
		 *
		 * @return The {@link UserSettings} instance.
		 */
		@Override
		public UserSettings getUserSettings() {
			return FacetFramework.this.facetDependenciesProvider.getUserSettings();
		}

        /**
         * Retains whatever facet is active to allow for reuse later on.
         */
		@Override
		public void retainCurrentFacet() {
			FacetFramework.this.retainCurrentFacet();
		}

		/**
		 * Un-retains a selected facet.
		 */
		@Override
		public void unRetainCurrentFacet() {
			FacetFramework.this.unRetainCurrentFacet();
		}

		/**
		 * Determines whether the currently active facet is retained.
		 */
		@Override
		public boolean isCurrentFacetRetained() {
			return FacetFramework.this.isCurrentFacetRetained();
		}
      }

}
