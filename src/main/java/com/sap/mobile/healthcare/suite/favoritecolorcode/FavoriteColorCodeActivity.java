/*
 * Shows the selected patient's favorite color codes, lets the user rename their labels and toggle
 * which colors are marked, and sends the changes back. onCreate reads the selected patient from
 * the model's user session and starts FetchFavoriteColorCodeTask on the pooled executor. Its
 * onPostExecute calls onFavoriteColorCodesFetched on the UI thread, which builds a
 * FavoriteColorCodeHolder for each supported code, gives them all one shared edit-state handler,
 * and swaps the progress view for the color list. On OK, handleOKButton sends changed labels,
 * writes the joined selected codes to the patient, and invalidates the patient's cache before
 * closing. serverFavoriteList and favHolderMap carry the state between these steps.
 */
package com.sap.mobile.healthcare.suite.favoritecolorcode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.connectivity.ConnectivityCheck;
import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.ModelCacheControl;
import com.sap.mobile.healthcare.model.exceptions.CacheControlUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.favoritecolorcode.FavoriteColorCode;
import com.sap.mobile.healthcare.model.services.favoritecolorcode.FavoriteColorCodeService;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.suite.commons.UpdatePatientFavoriteColorTask;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FavoriteColorCodeActivity extends Activity
{
    // Reference to the logger
    private static final SAPLogger logger = SAPLogger
            .getCategoryLogger(FavoriteColorCodeActivity.class);
    /**
     * Joins the selected codes into the patient's favorite string, e.g. YELLOW and BLUE selected
     * gives "YELLOW;BLUE" or "BLUE;YELLOW", depending on HashMap iteration order.
     */
    private static final String K_SEPARATOR = ";";

    // Data holder
    private List<FavoriteColorCode> serverFavoriteList = null;
    /**
     * Keyed by the code exactly as the server sent it, without changing its case. handleOKButton
     * looks holders up with the same fromServerFav.getCode() value, so the keys match.
     */
    private HashMap<String, FavoriteColorCodeHolder> favHolderMap = null;

    // View objects holders
    private View firstLine;
    private View secondLine;
    private View thirdLine;
    private View fourthLine;

    private View refreshView = null;
    private View favoriteView = null;
    private Button cancelButton = null;
    private Button okButton = null;


    private FavoriteColorCodeService favService = null;
    private ClientPatient patient = null;
    private Model model = null;
    private Preferences preferences;
    /**
     * The patient's favorite string as it was on entry. It drives the initial star state and is
     * the baseline that updateFavoriteforPatient compares against to decide whether to send an
     * update.
     */
    private String patientFavoriteCode;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SuiteFramework application = (SuiteFramework) getApplication();
        preferences = application.getPreferences();
        setContentView(R.layout.activity_favorite);

        // Progress is visible and the list is hidden until onFavoriteColorCodesFetched swaps them.
        refreshView = findViewById(R.id.progressLayout1);
        refreshView.setVisibility(View.VISIBLE);

        favoriteView = findViewById(R.id.favoriteLayout1);
        favoriteView.setVisibility(View.GONE);

        firstLine = favoriteView.findViewById(R.id.relativeLayout1_ref);
        secondLine = favoriteView.findViewById(R.id.relativeLayout2_ref);
        thirdLine = favoriteView.findViewById(R.id.relativeLayout3_ref);
        fourthLine = favoriteView.findViewById(R.id.relativeLayout4_ref);

        try
        {
            model = ((SuiteFramework) getApplication()).getModel();
            favService = model
                    .getService(FavoriteColorCodeService.class);
            patient = (ClientPatient) model.getUserSession().get(
                    "com.sap.mobile.healthcare.session.SelectedPatient");
            if (patient != null)
            {
                patientFavoriteCode = patient.getFavoriteColorCode();
            }
            else
            {
                // With no patient in the session, a short toast is shown and the activity is asked
                // to close.
                Toast.makeText(getApplicationContext(),
                        getString(R.string.patient_detail_noPatientSelected),
                        Toast.LENGTH_SHORT).show();
                this.finish();
            }

            // The result reaches the UI only through onPostExecute, which builds the list on the
            // UI thread.
            new FetchFavoriteColorCodeTask()
                    .executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());

        }
        catch (ServiceUnavailableException e1)
        {
            logger.error("Error! Favorite service is not available", e1);
            // The UI is built directly here; serverFavoriteList is still null, so all four rows
            // are hidden and only Cancel and OK remain usable.
            onFavoriteColorCodesFetched();
        }

    }

    /** Async Task For updating the FavoriteLabel **/
    private class UpdateFavoriteColorCodeLabelTask extends
            PooledAsyncTask<Void, Void, Void>
    {
        /**
         * Codes whose labels were edited; each already carries its new label, set in
         * handleOKButton.
         */
        private LinkedList<FavoriteColorCode> favorites;

        public UpdateFavoriteColorCodeLabelTask(
                LinkedList<FavoriteColorCode> favs)
        {
            this.favorites = favs;
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            try
            {
                // The catch sits outside the loop, so the first ServiceException stops the
                // remaining updates.
                for (FavoriteColorCode favorite : favorites)
                {
                    favService.updateFavoriteColorCode(favorite);
                }

            }
            catch (ServiceException e)
            {

                logger.error(
                        "Error! There was an error while updating favorite color code",
                        e);
            }
            return null;
        }
    }

    /** Async Task for Fetching Favorite Colors from backend **/
    private class FetchFavoriteColorCodeTask extends
            PooledAsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... arg0)
        {
            try
            {
                if (favService != null)
                {
                    // Written on the background thread and read in onPostExecute. If the service
                    // is missing or throws, it stays null and the UI shows no rows.
                    FavoriteColorCodeActivity.this.serverFavoriteList = favService
                            .getFavoriteColorCodes();
                }
                else
                {
                    logger.error("Error! There was an error while getting favorite color code");
                }

            }
            catch (ServiceException e)
            {
                logger.error(
                        "Error! There was an error while getting favorite color code",
                        e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            FavoriteColorCodeActivity.this.onFavoriteColorCodesFetched();
        }
    }

    /**
     * Performs GUI update based on the fetched color codes and shows the
     * updated GUI
     */
    protected void onFavoriteColorCodesFetched()
    {
        // Show all color code lines
        firstLine.setVisibility(View.VISIBLE);
        secondLine.setVisibility(View.VISIBLE);
        thirdLine.setVisibility(View.VISIBLE);
        fourthLine.setVisibility(View.VISIBLE);

        // create a holder Map<FavoriteCode, FavoriteHolder)
        favHolderMap = new HashMap<String, FavoriteColorCodeHolder>(4);

        // Creating a common state Handler which is passed to all colors which
        // would be able to decide which one is currently in "Editing Mode"
        FavoriteColorCodeEditStateHandler favEditStateHandler = new FavoriteColorCodeEditStateHandler();

        // go through all the favorites from backend
        if (serverFavoriteList != null)
        {
            // Entries that are null or have a null code are skipped, and so are codes matching no
            // enum constant; none of these get a holder.
            for (FavoriteColorCode fav : serverFavoriteList)
            {
                if (fav == null || fav.getCode() == null)
                {
                    logger.error("Error! Favorite color code provided from back end is null. Skipping it.");
                    continue;

                }

                String favoriteCodeChecking = fav.getCode();
                // get favAttributes for this fav from the Color Attribute
                // enum
                FavoriteColorCodeAttributes favAttributes;
                // Matching ignores case, so "yellow" maps to YELLOW, but it is stored in the map
                // under "yellow".
                if (favoriteCodeChecking
                        .equalsIgnoreCase(FavoriteColorCodeAttributes.YELLOW
                                .getColorCode()))
                {
                    favAttributes = FavoriteColorCodeAttributes.YELLOW;
                }
                else if (favoriteCodeChecking
                        .equalsIgnoreCase(FavoriteColorCodeAttributes.GREEN
                                .getColorCode()))
                {
                    favAttributes = FavoriteColorCodeAttributes.GREEN;
                }
                else if (favoriteCodeChecking
                        .equalsIgnoreCase(FavoriteColorCodeAttributes.BLUE
                                .getColorCode()))
                {
                    favAttributes = FavoriteColorCodeAttributes.BLUE;
                }
                else if (favoriteCodeChecking
                        .equalsIgnoreCase(FavoriteColorCodeAttributes.PURPLE
                                .getColorCode()))
                {
                    favAttributes = FavoriteColorCodeAttributes.PURPLE;
                }
                else
                {

                    logger.error("Error! Invalid favorite color code ("
                            + favoriteCodeChecking
                            + ") . This color code is currently not supported. Skipping it.");
                    continue;
                }

                if ((fav.getLabel() == null) || (fav.getLabel().trim().length() == 0))
                {
                    // This changes the server object itself, so the holder's baseline label
                    // becomes the default text, and only edits away from it count as changes.
                    fav.setLabel(getResources().getString(favAttributes.getDefaultStringID()));
                }

                // The enum supplies the row for each color, e.g. YELLOW uses relativeLayout1_ref,
                // the same view as firstLine.
                View base = findViewById(favAttributes.getBaseViewResourceID());

                boolean favSelected = false;
                // This is a case-sensitive substring test: "YELLOW;BLUE" contains "BLUE", so BLUE
                // starts selected.
                if (patientFavoriteCode != null && patientFavoriteCode.contains(favoriteCodeChecking))
                {
                    favSelected = true;
                }

                // Create the Holder for the specified color
                FavoriteColorCodeHolder favHolder = new FavoriteColorCodeHolder(
                        base, favAttributes, fav, favSelected, this,
                        favEditStateHandler);
                // put the prepared holder in to the map for the color code
                favHolderMap.put(favoriteCodeChecking, favHolder);
            }
        }
        else
        {
            // With no list from the server, no color rows are shown.
            logger.error("Error! Favorite color code is not maintained in back end");
            // if the servicefavorite list is null, then do not show any lines
            firstLine.setVisibility(View.GONE);
            secondLine.setVisibility(View.GONE);
            thirdLine.setVisibility(View.GONE);
            fourthLine.setVisibility(View.GONE);
        }

        // Listeners are attached only once the fetch has ended or failed, so the buttons do
        // nothing while progress is shown.
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                FavoriteColorCodeActivity.this.finish();

            }
        });

        okButton = (Button) findViewById(R.id.buttonOK);
        okButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                handleOKButton();
            }

        });

        // Swaps the progress view for the color list, the reverse of the state set in onCreate.
        refreshView.setVisibility(View.GONE);
        favoriteView.setVisibility(View.VISIBLE);
    }

    private void handleOKButton()
    {
        // In demo mode, saving goes ahead without network; otherwise having neither Wi-Fi nor
        // mobile data only shows an error and leaves the screen open.
        boolean demoMode = preferences.isDemoMode();
        if (!ConnectivityCheck.isWifiConnected(this)
                && !ConnectivityCheck.is3GConnected(this) && !demoMode)
        {
            ErrorNotificationCenter.INSTANCE.showError(this
                    .getString(R.string.generic_error_nowificonnection));
        }
        else
        {
            // Ok is pressed
            if (serverFavoriteList != null)
            {
                // Local Favoritecode is checked with the list from server to
                // check if any local labels are modified,
                // if so they are added to the changed list and sent
                // back to backend
                LinkedList<FavoriteColorCode> changedFav = new LinkedList<FavoriteColorCode>();
                // Server entries with unknown or null codes have no holder, so get returns null
                // and they are skipped.
                for (FavoriteColorCode fromServerFav : serverFavoriteList)
                {
                    // skipped color codes have no holder
                    if (fromServerFav == null)
                    {
                        continue;
                    }
                    FavoriteColorCodeHolder favHolder = favHolderMap
                            .get(fromServerFav.getCode());
                    if (favHolder != null && favHolder.isFavoriteColorCodeLabelChanged())
                    {
                        // The edited label is written into the server object, which then goes into
                        // the update list.
                        fromServerFav.setLabel(favHolder
                                .getFavoriteColorCodeLabel());
                        changedFav.add(fromServerFav);
                    }
                }

                // The update task starts only when at least one label differs from its baseline.
                if (changedFav.size() > 0)
                {
                    // run the update code color label task
                    // if any label is changed
                    new UpdateFavoriteColorCodeLabelTask(changedFav)
                            .executeOnExecutor(PooledAsyncTask
                                    .getThreadPoolExecutor());
                }

                // Lets communicate the set favorite back to patient object
                updateFavoriteforPatient();

                // Updating the FavoriteCode Operation finished
                Model model = ((SuiteFramework) getApplication()).getModel();
                // Cleaning up patient cache..
                ClearCacheTask clearCacheTask = new ClearCacheTask(model, patient);
                // Cache invalidation runs in the background alongside the update tasks started
                // above.
                clearCacheTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());

                // The activity closes right after the tasks are submitted; it does not wait for
                // them.
                finish();
            }
            else
            {
                finish();
            }
        }
    }

    /**
     * Builds the new favorite string from every holder whose star is selected, joined with
     * K_SEPARATOR. It sends an update only when that string differs from patientFavoriteCode,
     * ignoring case. If patientFavoriteCode was null, equalsIgnoreCase returns false, so even an
     * empty result is sent.
     */
    private void updateFavoriteforPatient()
    {
        if (patient != null)
        {
            Iterator<String> keys = favHolderMap.keySet().iterator();
            // Starts empty; the first selected code is added without a separator.
            String resultPatientFavoriteCode = new String();
            while (keys.hasNext())
            {
                FavoriteColorCodeHolder favHolder = favHolderMap.get(keys
                        .next());
                if (favHolder.isFavoriteColorCodeSelected())
                {
                    if (resultPatientFavoriteCode.length() == 0)
                    {
                        resultPatientFavoriteCode = favHolder
                                .getFavoriteColorCode();
                    }
                    else
                    {
                        resultPatientFavoriteCode += K_SEPARATOR
                                + favHolder.getFavoriteColorCode();
                    }
                }
            }
            if (!resultPatientFavoriteCode.equalsIgnoreCase(patientFavoriteCode))
            {
                // if there is changes send request to backend
                try
                {
                    // The patient object is changed before the service is fetched. If the service
                    // is unavailable, the local value keeps the new string but no request goes
                    // out.
                    patient.setFavoriteColorCode(resultPatientFavoriteCode);
                    PatientService patientService = model
                            .getService(PatientService.class);
                    UpdatePatientFavoriteColorTask patientTask = new UpdatePatientFavoriteColorTask(
                            patientService);
                    patientTask.executeOnExecutor(
                            PooledAsyncTask.getThreadPoolExecutor(),
                            patient.getPatient());
                }
                catch (ServiceUnavailableException e1)
                {
                    logger.error("Error! Favorite service is not available",
                            e1);
                }
            }
        }
    }

    /**
     * Invalidates the cached data of the given patient through the model's cache control. If the
     * cache control cannot be obtained, this is only logged.
     */
    private class ClearCacheTask extends PooledAsyncTask<Void, Void, Void>
    {
        private Model model;
        private ClientPatient patient;

        public ClearCacheTask(Model model, ClientPatient patient)
        {
            this.model = model;
            this.patient = patient;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            ModelCacheControl cacheControl;
            try
            {
                cacheControl = model.getCacheControl();
                cacheControl.invalidateCacheOfPatient(patient.getPatient());
            }
            catch (CacheControlUnavailableException e)
            {
                logger.error(
                        "Error! CacheControl could not be retrieved! Cache Invalidation aborted!",
                        e);
            }
            return null;
        }
    }

}
