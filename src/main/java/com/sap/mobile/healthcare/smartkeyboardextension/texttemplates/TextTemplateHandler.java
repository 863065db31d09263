/*
 * Loads text templates through a TextTemplateLoader on a pooled task and turns each one into a
 * ShortCutButtonVO. When loading succeeds, it restores the favourite and recently used lists from
 * SharedPreferences files named by a prefix plus the storage key, and passes all three lists to
 * the TextTemplateHandlerListener. All three lists hold the same button objects. Later favourite
 * clicks, favourite reorders and recent-list changes rewrite the matching file, mapping each
 * button name to its list position. The lists stay null until loading succeeds, and the
 * favourite-click handler relies on them being set.
 */
package com.sap.mobile.healthcare.smartkeyboardextension.texttemplates;

import android.content.Context;
import android.content.SharedPreferences;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.texttemplates.TextTemplate;
import com.sap.mobile.healthcare.model.services.texttemplates.TextTemplateService;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.model.ShortCutButtonVO;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextTemplateHandler {

    /**
     * Preference file names are a prefix plus the storage key, so each storage key keeps its own
     * favourite and recent files; each file maps a button name to its position.
     */
    private static final String RECENT_TEXT_TEMPLATES_PREFIX = "TEXT_TEMPLATES_RECENTLY_USED_";
    private static final String FAVORITE_TEXT_TEMPLATES_PREFIX = "TEXT_TEMPLATES_FAVORITES_";

    private static final SAPLogger logger = SAPLogger.getCategoryLogger(TextTemplateHandler.class);

    /**
     * Used only to open the preference files.
     */
    private Context context;

    private Model model;

    /**
     * All three stay null until the fetch task succeeds; the favourite and recent lists hold the
     * same objects as allTextTemplates.
     */
    private List<ShortCutButtonVO> allTextTemplates;
    private List<ShortCutButtonVO> recentlyUsedTextTemplates;
    private List<ShortCutButtonVO> favouriteTextTemplates;

    /**
     * May be null; the fetch task then finishes without notifying anyone.
     */
    private TextTemplateHandlerListener textTemplateHandlerListener;

    private String storageKey;

    /**
     * Every argument except the listener must be non-null. The fetch starts here, but its results
     * arrive later, so the lists cannot be read right after construction.
     */
    public TextTemplateHandler(Context context, Model model, TextTemplateLoader textTemplateLoader, String storageKey,
            TextTemplateHandlerListener textTemplateHandlerListener) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (model == null) {
            throw new IllegalArgumentException("Model must not be null.");
        }
        if (textTemplateLoader == null) {
            throw new IllegalArgumentException("TextTemplateLoader instance must not be null.");
        }
        if (storageKey == null) {
            throw new IllegalArgumentException("Storage key must not be null.");
        }

        this.context = context;
        this.model = model;
        this.textTemplateHandlerListener = textTemplateHandlerListener;
        this.storageKey = storageKey;
        loadAndPrepareTextTemplates(textTemplateLoader);
    }

    private void loadAndPrepareTextTemplates(TextTemplateLoader textTemplateLoader) {
        new FetchTextTemplatesTask(textTemplateLoader).executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
    }

    /**
     * Help method to get the favorite {@link ShortCutButtonVO}s from the local {@link SharedPreferences}.
     */
    private List<ShortCutButtonVO> getStoredFavoritesTemplates(List<ShortCutButtonVO> templates) {
        return getStoredTemplates(FAVORITE_TEXT_TEMPLATES_PREFIX + storageKey, templates);
    }

    /**
     * Help method to get the recently changed {@link ShortCutButtonVO}s from the local {@link SharedPreferences}.
     */
    private List<ShortCutButtonVO> getStoredRecentlyUsedTemplates(List<ShortCutButtonVO> templates) {
        return getStoredTemplates(RECENT_TEXT_TEMPLATES_PREFIX + storageKey, templates);
    }

    /**
     * This method ensures consistency in the templates. E.g. if you change the
     * templates in libre for a doctor, the shared settings may not really fit
     * anymore.
     */
    private List<ShortCutButtonVO> getStoredTemplates(String preferencesStorageKey, List<ShortCutButtonVO> templates) {
        // Only stored names that still match a loaded template are kept, so entries for renamed or
        // removed templates are silently dropped. resultOrders runs parallel to result and holds
        // each kept button's saved position.
        ArrayList<ShortCutButtonVO> result = new ArrayList<ShortCutButtonVO>();
        ArrayList<Integer> resultOrders = new ArrayList<Integer>();
        SharedPreferences preferences = context.getSharedPreferences(preferencesStorageKey, Context.MODE_PRIVATE);
        Map<String, ?> allPreferences = preferences.getAll();

        for (Map.Entry<String, ?> preferenceEntry : allPreferences.entrySet()) {
            String shortCutButtonName = preferenceEntry.getKey();
            // Values are cast to Integer because these files are written only with putInt; any
            // other value type would throw here.
            Integer orderNumber = (Integer)preferenceEntry.getValue();
            ShortCutButtonVO buttonFromPreferences = findShortCutButtonForName(shortCutButtonName, templates);
            if (null != buttonFromPreferences) {
                // The map has no order, so each button is inserted after all buttons already read
                // with a lower or equal saved position, keeping the result sorted by position.
                int insertAt = 0;
                // Example: entries read as B=2, A=0, C=2 give B, then A placed before it, then C
                // placed after B since 2 <= 2, so A, B, C; equal positions keep their read order.
                while (insertAt < resultOrders.size() && resultOrders.get(insertAt).intValue() <= orderNumber.intValue()) {
                    insertAt++;
                }
                result.add(insertAt, buttonFromPreferences);
                resultOrders.add(insertAt, orderNumber);
            }
        }

        return result;
    }

    /**
     * Returns the first button whose name equals the given one, or null for a null list or no
     * match; names are never null because the fetch task skips templates without a short key.
     */
    private ShortCutButtonVO findShortCutButtonForName(String name, List<ShortCutButtonVO> textTemplateButtons) {
        if (null != textTemplateButtons) {
            for (ShortCutButtonVO shortCutButton : textTemplateButtons) {
                if (shortCutButton.getName().equals(name)) {
                    return shortCutButton;
                }
            }
        }
        return null;
    }

    /**
     * Sets the flag on shared objects, so the same buttons also appear as favourites in the full
     * and recent lists.
     */
    private void makeAllEntriesFavorites(List<ShortCutButtonVO> buttonList) {
        for (ShortCutButtonVO vo : buttonList) {
            vo.setFavorite(true);
        }
    }

    /**
     * Handles an incoming favourite icon click.
     * 
     * @param button
     *            The {@link ShortCutButtonVO} which has been clicked on.
     */
    public void handleFavouriteIconClick(ShortCutButtonVO button) {
        // The click has already changed favouriteTextTemplates (the keyboard works on this very
        // list), so the whole list is stored with each favourite's place. Storing only the clicked
        // button dropped the other favourites, and a removed one was stored at -1, which made the
        // next load fail.
        saveShortCutOrdersToPreferences(favouriteTextTemplates, FAVORITE_TEXT_TEMPLATES_PREFIX + storageKey);
    }

    /**
     * Handles an incoming recent list change.
     * 
     * @param recentlyChangeList
     *            The full recently changed list.
     */
    public void handleRecentChangeListChange(List<ShortCutButtonVO> recentlyChangeList) {
        // The given list's order becomes the stored order and replaces the whole recent file.
        saveShortCutOrdersToPreferences(recentlyChangeList, RECENT_TEXT_TEMPLATES_PREFIX + storageKey);
    }

    /**
     * Handles an incoming favourite list reorder. Calculates the changes to the preferences and initiates them.
     * 
     * @param favList
     *            The full reordered list of favourite {@link ShortCutButtonVO}s.
     */
    public void handleFavListReorder(List<ShortCutButtonVO> favList) {
        // Replaces the whole favourite file, so a button left out of favList loses its stored
        // place.
        saveShortCutOrdersToPreferences(favList, FAVORITE_TEXT_TEMPLATES_PREFIX + storageKey);
    }

    /**
     * Clears the file and commits first, then writes every button with its index, so afterwards
     * the file holds exactly this list; an empty list leaves it empty. Example: [X, Y] stores X=0
     * and Y=1.
     */
    private void saveShortCutOrdersToPreferences(List<ShortCutButtonVO> buttonList, String preferencesStorageKey) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesStorageKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editablePreferences = preferences.edit();
        editablePreferences.clear();
        editablePreferences.commit();
        for (ShortCutButtonVO button : buttonList) {
            // indexOf compares identity, so the same object listed twice gets its first index; two
            // buttons with the same name share one key, and the later put wins.
            editablePreferences.putInt(button.getName(), buttonList.indexOf(button));
        }
        editablePreferences.commit();
    }

    private void saveShortCutOrderToPreferences(ShortCutButtonVO button, int order, String preferencesStorageKey) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesStorageKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editablePreferences = preferences.edit();
        editablePreferences.clear();
        editablePreferences.commit();
        editablePreferences.putInt(button.getName(), order);
        editablePreferences.commit();
    }

    /**
     * Fetches templates on the pooled executor; doInBackground builds the buttons, and
     * onPostExecute stores them and restores the saved lists.
     */
    private class FetchTextTemplatesTask extends PooledAsyncTask<Void, Void, List<ShortCutButtonVO>> {

        private TextTemplateLoader textTemplateLoader;

        public FetchTextTemplatesTask(TextTemplateLoader textTemplateLoader) {
            this.textTemplateLoader = textTemplateLoader;
        }

        @Override
        protected List<ShortCutButtonVO> doInBackground(Void... params) {
            // Stays null when the service reports no templates or a service exception is caught,
            // and onPostExecute then stops early.
            List<ShortCutButtonVO> list = null;
            try {
                TextTemplateService textTemplateService = model.getService(TextTemplateService.class);
                boolean textTemplatesAvailable = textTemplateService.textTemplatesAvailable();
                if (!textTemplatesAvailable) {
                    // No text templates available; the result stays null.
                } else {
                    List<TextTemplate> loadedTextTemplates = textTemplateLoader.loadTextTemplates(textTemplateService);
                    list = new ArrayList<ShortCutButtonVO>();
                    for (TextTemplate textTemplate : loadedTextTemplates) {

                        String ttShortKey = textTemplate.getShortKey();
                        String ttText = textTemplate.getText();

                        // Templates without a short key or text are skipped, since the short key
                        // becomes the button name used for lookups and preference keys.
                        if (ttShortKey != null && ttText != null) {
                            // Every button starts as a non-favourite; onPostExecute marks the
                            // stored favourites afterwards.
                            ShortCutButtonVO shortCutButton = new ShortCutButtonVO(ttShortKey, ttText, false);
                            list.add(shortCutButton);
                        }
                    }
                }
            } catch (ServiceException e) {
                logger.error("Could not fetch text templates. Used TextTemplateLoader type: "
                        + textTemplateLoader.getClass().getName(), e);
            } catch (ServiceUnavailableException e) {
                logger.error("Could not fetch text templates. Used TextTemplateLoader type: "
                        + textTemplateLoader.getClass().getName(), e);
            }
            return list;
        }

        @Override
        public void onPostExecute(List<ShortCutButtonVO> textTemplatesShortCutButtonList) {
            // On a null result the handler's lists stay null and the listener is never called.
            if (textTemplatesShortCutButtonList == null) {
                logger.error("List of short cut buttons prepared by async task was null. Not adding to overall list. Not informing text template listener.");
                return;
            }
            // Set before the lookups below, which search this list by name, so the favourite and
            // recent entries are the same objects as in it.
            allTextTemplates = textTemplatesShortCutButtonList;
            favouriteTextTemplates = getStoredFavoritesTemplates(allTextTemplates);
            recentlyUsedTextTemplates = getStoredRecentlyUsedTemplates(allTextTemplates);
            // Stored favourites are marked here because every button was created with the flag
            // off.
            makeAllEntriesFavorites(favouriteTextTemplates);
            if (textTemplateHandlerListener != null) {
                textTemplateHandlerListener.onTextTemplatesPrepared(allTextTemplates, recentlyUsedTextTemplates,
                        favouriteTextTemplates);
            }
        }

    }

}
