/*
 * Attaches a collapsible bar to an EditText that sits inside a RelativeLayout: a row of shortcut
 * buttons that insert their long text at the cursor, a tag search that filters the shortcut items,
 * and a date/time picker that appends a formatted date. A constructor inflates the bar, adds it to
 * the container, wires the listeners and, 500 ms later, fills the favourite, recent and all button
 * rows from the three lists it shares with the outer listener. Clicking a shortcut records it in
 * the recent list. Favourite toggles and reorders arrive through the
 * SmartKeyboardClickEventListener callbacks, which the list fragments and pager adapter receive as
 * this object; they change the shared lists and button rows and are then forwarded to the outer
 * listener. Expanding the bar shows the three lists either in fixed fragments or in a ViewPager,
 * chosen by whether the inflated layout contains a tab strip.
 */
package com.sap.mobile.healthcare.smartkeyboardextension.extender;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sap.mobile.healthcare.smartkeyboardextension.R;
import com.sap.mobile.healthcare.smartkeyboardextension.datetimepicker.DateTimePicker;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.events.SmartKeyboardClickEventListener;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.model.CustomArrayAdapter;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.model.ShortCutButtonVO;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Attaches a bar of shortcut buttons, a tag search and a date/time picker to an EditText
 * 
 */
public class SmartKeyboardExtender implements SmartKeyboardClickEventListener, DateTimePicker.DateTimePickerListener {

    /**
     * Shortcut items keyed by their short name. Because put replaces the value for an existing
     * key, the second "KR" entry overwrites the first, so the map ends with 13 entries from 14
     * puts.
     */
    static Map<String, ShortCutButtonVO> shortCutButtonData = new HashMap<String, ShortCutButtonVO>();

    static {
        // Each entry is built as name, long text and favourite flag; every item here starts as not
        // favourite.
        ShortCutButtonVO shortCutButton;

        shortCutButton = new ShortCutButtonVO("KR", "keine merkliche Reaktion", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
        shortCutButton = new ShortCutButtonVO("KR", "keine merkliche Reaktion", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
        shortCutButton = new ShortCutButtonVO("BS", "Schmerzen in der Brust", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
        shortCutButton = new ShortCutButtonVO("I&O", "Einfuhr und Ausfuhr", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
        shortCutButton = new ShortCutButtonVO("Rea", "Nicht reanimieren!", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
        shortCutButton = new ShortCutButtonVO("Bx", "Behandlung", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
        shortCutButton = new ShortCutButtonVO("ANA", "Ausf\ufffdhrliche Anamnese", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
        shortCutButton = new ShortCutButtonVO("Dx", "Diagnose", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
        shortCutButton = new ShortCutButtonVO("c", "mit", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
        shortCutButton = new ShortCutButtonVO("MU", "Motorrad-Unfall", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
        shortCutButton = new ShortCutButtonVO("LOC", "Bewusstseinszustand", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
        shortCutButton = new ShortCutButtonVO("OBMUV", "Ohne bekannte Medikamentenunvertr\ufffdglichkeit", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
        shortCutButton = new ShortCutButtonVO("NO", "Nicht oral verabreichen", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
        shortCutButton = new ShortCutButtonVO("IN", "Innerhalb der Norm", false);
        shortCutButtonData.put(shortCutButton.getName(), shortCutButton);
    }

    /**
     * Shared between a button's long-click and touch listeners: the long click sets it when the
     * info overlay slides out, and the next ACTION_UP on a button slides the overlay back and
     * clears it.
     */
    private boolean longClickPressed = false;

    private Button addSearchButton;
    private List<ShortCutButtonVO> allList;
    private Context context;
    private View favListDivider;
    private ViewGroup favButtonContainer;
    private ShortCutButtonListFragment favFragment;
    /**
     * Current tag search hits; their buttons sit in searchButtonContainer, and they are the items
     * the add button turns into favourites.
     */
    private List<ShortCutButtonVO> foundItems;
    private DateTimePicker dateTimePicker;
    private ImageButton dateTimePickerButton;
    private ImageButton expandButton;
    private RelativeLayout smartKeyboardContainer;
    private RelativeLayout containerView;
    private FragmentManager fm;
    /**
     * True when the inflated layout has no PagerTabStrip, in which case the three lists live in
     * fixed fragments taken from fm rather than in a ViewPager.
     */
    private boolean isOnBigScreen = false;
    /**
     * True while the tag search replaces the shortcut row; the focus listener reads it so the bar
     * stays visible while tagText holds focus.
     */
    private boolean isTagButtonActive = false;
   
    /**
     * Updated only after expandListView or closeListView has run, so code running inside those
     * methods still sees the previous state.
     */
    private boolean listViewExpanded = false;
   
    private ViewGroup listContainer;
    private LayoutInflater inflater;
    private ShortCutButtonListFragment allFragment;
    private ShortCutButtonListFragment recentFragment;
    private ViewGroup allButtonContainer;
    private ViewGroup recentlyButtonContainer;
    /**
     * The recent and favourite lists are the caller's own list objects, changed in place here when
     * buttons are clicked or favourites toggled, then reported back through the listener.
     */
    private List<ShortCutButtonVO> recentList;
    private View recListDivider;
    private ViewGroup.LayoutParams oldLp;

    private ViewGroup shortCutButtonParentContainer;
    private List<ShortCutButtonVO> favList;

    /**
     * Outer listener that receives favourite toggles, recent list changes and favourite reorders
     * after this class has updated its own rows.
     */
    private SmartKeyboardClickEventListener listener;

    private ImageButton tagButton;
    
    private ViewGroup shortCutButtonLinearLayoutContainer;
    private ViewGroup buttonBar;
    private ViewGroup tagButtonContainer;
    private ViewGroup searchButtonContainer;
    private ViewPager viewPager;

    private TextView infoOverlayText;
    private EditText tagText;
    private EditText textView;
    private PagerTabStrip pagerTabStrib;

    /**
     * 
     * @param textView
     *            EditText element which the SmartKeyboard will be bound to
     */
    public SmartKeyboardExtender(EditText textView) {
        // Fails fast before any view work: the bar is added as a child of the EditText's parent,
        // so the parent must be a RelativeLayout.
        super();
        if (textView == null)
            throw new IllegalArgumentException("EditText cannot be null");
        this.textView = textView;
        if (textView.getParent() == null || !(textView.getParent() instanceof RelativeLayout)) {
            throw new IllegalArgumentException("The EditText has to be in a relative layout");
        } else if (textView.getParent() instanceof RelativeLayout) {
            containerView = (RelativeLayout) textView.getParent();
        }
        // The order matters: setupComponents creates the views that addContainerToParentLayout and
        // initializeEventHandlers use. This constructor leaves fm, listener and the three lists
        // unset.
        setupComponents();
        addContainerToParentLayout();
        initializeEventHandlers();
        
        // The buttons are added after a short delay on a handler
        initializeButtonBar();
    }

    /**
     * Constructor
     * 
     * @param textView
     *            EditText element which the SmartKeyboard will be bound to
     * @param containerView
     *            RelativeLayout where the keyboard should be in
     * @param fm
     *            FragmentManager used for the list fragments and the date/time picker
     * @param listener
     *            receives favorite and recent list changes
     * @param allList
     *            all shortcut items
     * @param recentList
     *            recently used shortcut items
     * @param favList
     *            favorite shortcut items
     */
    public SmartKeyboardExtender(EditText textView, RelativeLayout containerView, FragmentManager fm,
            SmartKeyboardClickEventListener listener, List<ShortCutButtonVO> allList,
            List<ShortCutButtonVO> recentList, List<ShortCutButtonVO> favList) {
        super();

        // The lists are stored before initializeButtonBar so the delayed fill sees them, though
        // the Runnable reads the fields only when it runs.
        this.listener = listener;
        this.allList = allList;
        this.recentList = recentList;
        this.favList = favList;

        if (textView == null)
            throw new IllegalArgumentException("EditText cannot be null");
        this.textView = textView;
        // Making the EditText focusable in touch mode lets the focus listener show the bar when
        // the user taps the field.
        this.textView.setFocusableInTouchMode(true);
        this.textView.setFocusable(true);
        if (containerView == null)
            throw new IllegalArgumentException("Layout cannot be null");
        this.containerView = containerView;
        this.fm = fm;
        setupComponents();
        addContainerToParentLayout();
        initializeButtonBar();
        initializeEventHandlers();
        
        // The bar is made visible right away instead of waiting for the EditText to gain focus.
        showSmartKeyboardContainer();
    }
   
    /**
     * Fills the three button rows from the current all, recent and favourite lists; a null list is
     * skipped.
     */
    private void initializeButtonBar() {
        // The no-argument Handler posts to the looper of the constructing thread, so this must be
        // built on a thread with a Looper, normally the UI thread.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if(allList != null) {
                    for (ShortCutButtonVO item : allList) {
                        addButtonToContainer(item, allButtonContainer);
                    }
                }
                if(recentList != null) {
                    for (ShortCutButtonVO item : recentList) {
                        addButtonToContainer(item, recentlyButtonContainer);
                    }
                }
                if(favList != null) {
                    for (ShortCutButtonVO item : favList) {
                        addButtonToContainer(item, favButtonContainer);
                    }
                }
            }
        }, 500);
    }

    /**
     * Adds the inflated bar as a child of the RelativeLayout and asks for a new layout and redraw
     * so it appears.
     */
    private void addContainerToParentLayout() {
        containerView.addView(smartKeyboardContainer);
        containerView.requestLayout();
        containerView.invalidate();
    }

    private void setupComponents() {
        context = textView.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the bar gets default layout params when containerView adds
        // it.
        smartKeyboardContainer = (RelativeLayout) inflater.inflate(R.layout.smartkeyboardcontainer, null);
        expandButton = (ImageButton) smartKeyboardContainer.findViewById(R.id.expandButton);

        favButtonContainer = (ViewGroup) smartKeyboardContainer.findViewById(R.id.buttonFavContainer);
        recentlyButtonContainer = (ViewGroup) smartKeyboardContainer.findViewById(R.id.buttonRecentlyContainer);
        allButtonContainer = (ViewGroup) smartKeyboardContainer.findViewById(R.id.buttonAllContainer);
        listContainer = (ViewGroup) smartKeyboardContainer.findViewById(R.id.listViewLayout);
        pagerTabStrib = (PagerTabStrip) smartKeyboardContainer.findViewById(R.id.pagerTabStrip);
        addSearchButton = (Button) smartKeyboardContainer.findViewById(R.id.addSearchButton);
        // The add button stays disabled until a tag search returns at least one hit.
        addSearchButton.setEnabled(false);
        searchButtonContainer = (ViewGroup) smartKeyboardContainer.findViewById(R.id.searchButtonContainer);
        buttonBar = (ViewGroup) smartKeyboardContainer.findViewById(R.id.buttonBar);
           
        // Dividers
        favListDivider = smartKeyboardContainer.findViewById(R.id.favListDivider);
        // Both dividers start hidden; addButtonToContainer shows a divider once its favourite or
        // recent row gets a button.
        favListDivider.setVisibility(View.GONE);
        recListDivider = smartKeyboardContainer.findViewById(R.id.recListDivider);
        recListDivider.setVisibility(View.GONE);

        // A tab strip means a small screen with a pager; otherwise the lists are fixed fragments
        if (pagerTabStrib != null) {
            pagerTabStrib.setTabIndicatorColor(Color.parseColor("#00589D"));
            pagerTabStrib.setTextColor(context.getResources().getColor(R.color.sap_light_blue));
            isOnBigScreen = false;
        } else {
            isOnBigScreen = true;
            // On a big screen the list fragments are looked up in fm, so this path needs a
            // non-null FragmentManager.
            allFragment = (ShortCutButtonListFragment) fm.findFragmentById(R.id.allListFragment);
            recentFragment = (ShortCutButtonListFragment) fm.findFragmentById(R.id.recListFragment);
            favFragment = (ShortCutButtonListFragment) fm.findFragmentById(R.id.favListFragment);
        }
        
        tagButtonContainer = (ViewGroup) smartKeyboardContainer.findViewById(R.id.tagButtonContainer);
        dateTimePickerButton = (ImageButton) smartKeyboardContainer.findViewById(R.id.datePickerButton);
        tagButton = (ImageButton) smartKeyboardContainer.findViewById(R.id.tagButton);
        shortCutButtonParentContainer = (ViewGroup) smartKeyboardContainer.findViewById(R.id.shortCutButtonParentContainer);
        shortCutButtonLinearLayoutContainer = (ViewGroup) smartKeyboardContainer.findViewById(R.id.shortCutButtonLinearLayoutContainer);
        infoOverlayText = (TextView) smartKeyboardContainer.findViewById(R.id.infoOverlayText);
        tagText = (EditText) smartKeyboardContainer.findViewById(R.id.tagText);
    }

    /**
     * Wires focus, expand, tag, date picker and add-to-favourites handling; it needs the views
     * created by setupComponents.
     */
    private void initializeEventHandlers() {

        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.v("", "Focus changed");
                if (hasFocus) {
                	// If the button is already active, then we obviously deactivate because we never want tagging and writing
                	// be active at the same time.
                	 if(isTagButtonActive) {
                		 deactivateTaggingSearch();
                	 }
                	 
                    showSmartKeyboardContainer();
                } else {
                	// While tag search is active tagText owns the focus, so the bar must stay
                	// visible even though the EditText lost it.
                	if(!isTagButtonActive) {
                		hideSmartKeyboardContainer();
                	}
                }
            }
        });

        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips between the expanded list view and the collapsed bar.
                setListViewExpanded(!listViewExpanded);
            }
        });

        tagButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN is consumed so the button also receives the matching ACTION_UP,
                // where the toggle happens; other actions are not consumed.
                boolean eventConsumed = false;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    eventConsumed = true;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    eventConsumed = true;
                    // Toggling on ACTION_UP means one full tap switches the mode once; the pressed
                    // state below mirrors the new mode so the button looks held while search is
                    // on.
                    isTagButtonActive = !isTagButtonActive;
                    if (isTagButtonActive) {
                        activateTaggingSearch();
                        tagButton.setImageResource(R.drawable.text_search_white);
                    } else {
                        deactivateTaggingSearch();
                    }

                    tagButton.setPressed(isTagButtonActive);
                    break;
                }
                }
                return eventConsumed;
            }
        });

        dateTimePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker is made on each click; its callbacks land in onDateTimePicked or
                // onDatePickingCanceled.
                dateTimePicker = new DateTimePicker();
                dateTimePicker.setDateTimePickerListener(SmartKeyboardExtender.this);
                // Without a FragmentManager the context is cast to Activity to get one, so the
                // EditText must then belong to an Activity context.
                dateTimePicker.show(fm != null ? fm : ((Activity) context).getFragmentManager(), "dateTimePicker");
                // If the button is already active, then we obviously deactivate because we never want tagging and
                // writing
                // be active at the same time.
                if (isTagButtonActive) {
                    deactivateTaggingSearch();
                }
            }
        });

        addSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when the last search had no hits; the button is disabled in that
                // case anyway.
                if(foundItems == null || foundItems.size() <= 0) {
                    return;
                }
                // Each hit not already in favList is marked favourite and sent through
                // onFavIconClick, which updates the favourite row and informs the outer listener;
                // the search is then closed.
                for (ShortCutButtonVO item : foundItems) {
                    if (!favList.contains(item)) {
                        item.setFavorite(true);
                        SmartKeyboardExtender.this.onFavIconClick(item, true);
                    }
                }
                deactivateTaggingSearch();
            }
        });
    }

    /**
     * Shows or hides every child of the container except the first, which always keeps its own
     * visibility.
     */
    private void changeVisibilityOfContainerChildren(ViewGroup container, boolean shouldBeVisible) {
    	if(container == null) {
    		return;
    	}
        int numberOfChildren = container.getChildCount();
        for (int i = 0; i < numberOfChildren; i++) {
            if (i == 0) {
                continue;
            }
  
            // First check if the item should be visible when the number of entries are zero ->
            // Skip
            View item = container.getChildAt(i);
            // When showing, a divider whose list is empty stays hidden; for example with an empty
            // favList the favourite divider remains GONE.
            if (shouldBeVisible && ((item == favListDivider) && (favList != null) && (favList.size() == 0))) {
                continue;
            }
            if (shouldBeVisible && ((item == recListDivider) && (recentList != null) && (recentList.size() == 0))) {
                continue;
            }

            // Set visibility
            item.setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Replaces the shortcut row with the search field and results row, then moves focus to
     * tagText.
     */
    protected void activateTaggingSearch() {
        changeVisibilityOfContainerChildren(shortCutButtonLinearLayoutContainer, false);
        searchButtonContainer.setVisibility(View.VISIBLE);

        tagText.setVisibility(View.VISIBLE);
        addSearchButton.setVisibility(View.VISIBLE);

        // On each text change the old hit buttons are removed, the search is rerun on the whole
        // text, and the new hits are added as buttons. An empty text clears the hits and disables
        // the add button.
        tagText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ((foundItems != null) && (foundItems.size() > 0)) {
                    for (ShortCutButtonVO item : foundItems) {
                        removeButtonFromContainer(item, searchButtonContainer);
                    }
                }

                if (s.length() > 0) {
                    foundItems = findItemsForString(s.toString());
                } else {
                    foundItems = null;
                    addSearchButton.setEnabled(false);
                }

                if ((foundItems != null) && (foundItems.size() > 0)) {
                    addSearchButton.setEnabled(true);
                    for (ShortCutButtonVO item : foundItems) {
                        addButtonToContainer(item, searchButtonContainer);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tagText.requestFocus();
        tagText.requestFocusFromTouch();
    }

    /**
     * Restores the shortcut row, resets the tag button to its idle look, clears the search text
     * and hands focus back to the bound EditText.
     */
    protected void deactivateTaggingSearch() {
        changeVisibilityOfContainerChildren(shortCutButtonLinearLayoutContainer, true);
        searchButtonContainer.setVisibility(View.GONE);
        // Cleared here as well, so callers such as the focus listener and the date button can end
        // the search without going through the tag button's toggle.
        isTagButtonActive = false;
        tagButton.setPressed(false);
        tagButton.setImageResource(R.drawable.text_search);
        tagText.setVisibility(View.GONE);
        addSearchButton.setVisibility(View.GONE);

        // Clearing the text fires the TextWatcher, which removes the hit buttons from
        // searchButtonContainer and sets foundItems to null.
        tagText.setText("");
        tagText.clearFocus();
        textView.requestFocusFromTouch();
        textView.requestFocus();
        tagButtonContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

        if ((foundItems != null) && (foundItems.size() > 0)) {
            for (ShortCutButtonVO item : foundItems) {
                removeButtonFromContainer(item, tagButtonContainer);
            }
        }
    }

    private void hideSmartKeyboardContainer() {
        smartKeyboardContainer.setVisibility(View.GONE);
    }

    private void showSmartKeyboardContainer() {
        // Turning off clipping on the parent lets the bar draw outside its bounds, which the info
        // overlay's slide animation relies on.
        containerView.setClipChildren(false);
        smartKeyboardContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the state of the keyboard
     * 
     * @return true if the keyboard ListView is expanded false if not
     */
    public boolean isListViewExpanded() {
        return listViewExpanded;
    }

    /**
     * 
     * @param listViewExpanded
     *            true to expand the ListView, false to close it
     */
    public void setListViewExpanded(boolean listViewExpanded) {
        // Does the layout work first and stores the flag last.
        if (listViewExpanded) {
            expandListView();
        } else {
            closeListView();
        }
        this.listViewExpanded = listViewExpanded;
    }

    /**
     * Collapses the bar to full width, wrapped height at the parent's bottom, restores the
     * bottom-style backgrounds, hides the lists and recentres the info overlay.
     */
    private void closeListView() {

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        containerView.setLayoutParams(lp);

        expandButton.setImageResource(R.drawable.arrow_up);
        expandButton.setBackgroundResource(R.drawable.arrow_bg);
        tagButtonContainer.setBackgroundResource(R.drawable.tag_bg);
        shortCutButtonParentContainer.setBackgroundResource(R.drawable.keyboard_bg);
        listContainer.setVisibility(View.GONE);

        RelativeLayout.LayoutParams textViewLp = (RelativeLayout.LayoutParams) infoOverlayText.getLayoutParams();
        // A value of 0 removes the top and horizontal rules set by expandListView before centring
        // the overlay in its parent.
        textViewLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        textViewLp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        textViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        infoOverlayText.setLayoutParams(textViewLp);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard, as expandListView does when opening.
        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
    }

    /**
     * Stretches the container over its parent, switches to top-style backgrounds, moves the info
     * overlay to the top and fills the list views.
     */
    private void expandListView() {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_LEFT);
        lp.addRule(RelativeLayout.ALIGN_TOP);
        lp.addRule(RelativeLayout.ALIGN_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM);

        if (!isOnBigScreen) {
            viewPager = (ViewPager) listContainer.findViewById(R.id.viewpager);
        }

        expandButton.setImageResource(R.drawable.arrow_down);
        expandButton.setBackgroundResource(R.drawable.arrow_bg_top);
        tagButtonContainer.setBackgroundResource(R.drawable.tag_bg_top);
        shortCutButtonParentContainer.setBackgroundResource(R.drawable.keyboard_bg_top);

        RelativeLayout.LayoutParams textViewLp = (RelativeLayout.LayoutParams) infoOverlayText.getLayoutParams();
        textViewLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textViewLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewLp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);

        listContainer.setVisibility(View.VISIBLE);
        containerView.setLayoutParams(lp);
        infoOverlayText.setLayoutParams(textViewLp);
        listContainer.requestLayout();
        containerView.requestLayout();

        // Fixed fragments get the shared lists directly, the favourite one flagged true, and
        // report back to this object.
        if (isOnBigScreen) {
            recentFragment.setAdapterList(recentList, false);
            allFragment.setAdapterList(allList, false);
            favFragment.setAdapterList(favList, true);
            recentFragment.setSmartKeyboardListener(this);
            favFragment.setSmartKeyboardListener(this);
            allFragment.setSmartKeyboardListener(this);
        } else {
            viewPager = (ViewPager) smartKeyboardContainer.findViewById(R.id.viewpager);
            // On small screens a new pager adapter is built on each expansion, holding the same
            // shared lists and this object as listener.
            viewPager.setAdapter(new FragmentPageAdapter(context, fm, this, allList, recentList, favList));
        }

        // Refreshes the adapters so the lists show any changes made while the bar was collapsed.
        updateListViews();

        containerView.invalidate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sap.mobile.healthcare.smartkeyboardextension.extender.events.SmartKeyboardClickEventListener#onFavIconClick
     * (com.sap.mobile.healthcare.smartkeyboardextension.extender.model.ShortCutButtonVO, boolean)
     */
    @Override
    public void onFavIconClick(ShortCutButtonVO item, boolean isFavorite) {
        // Stays false unless an item with the same name is found in favList and the call removes a
        // favourite.
        boolean foundFav = false;

        ShortCutButtonVO itemToRemove = null;

        // With a non-empty favList, an unfavourite call whose name matches drops that entry and
        // clears its favourite flag. In this branch the item's button is always removed; a
        // favourite call then re-adds it below, so it ends at the end of the row.
        if ((favList != null) && (favList.size() > 0)) {
            for (ShortCutButtonVO shortcutButton : favList) {
                if (shortcutButton.getName().equals(item.getName())) {
                    if (!isFavorite) {
                        foundFav = true;
                        itemToRemove = shortcutButton;
                        itemToRemove.setFavorite(isFavorite);
                    }
                }
            }

            // Remove the item from the list
            favList.remove(itemToRemove);
            removeButtonFromContainer(item, favButtonContainer);
            updateListViews();
        }

        // Reached when adding a favourite, or when removing one whose name was not in favList; the
        // item is appended to favList and to the favourite row. An empty favList always reaches
        // this step.
        if (!foundFav) {
            favList.add(item);
            addButtonToContainer(item, favButtonContainer);
        }
    
        updateListViews();
        // The outer listener receives the clicked item (it stores the favourites; it ignores a
        // null item, which itemToRemove is when a favourite was added).
        listener.onFavIconClick(item, isFavorite);
    }

    /**
     * Removes every Button in the container whose text equals the item's short name; other child
     * views are ignored.
     */
    private void removeButtonFromContainer(ShortCutButtonVO item, ViewGroup container) {
        int numberOfChildren = container.getChildCount();
        for (int i = 0; i < numberOfChildren; i++) {
            View child = container.getChildAt(i);
            if (!(child instanceof Button)) {
                continue;
            }

            Button shortCutButton = (Button) child;
            if (shortCutButton.getText().equals(item.getName())) {
                container.removeView(shortCutButton);
            }
        }

        // Remove the dividers
        if (container.getChildCount() == 0) {
            if (container == favButtonContainer) {
                favListDivider.setVisibility(View.GONE);
            }

            if (container == recentlyButtonContainer) {
                recListDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Membership is by button text against the short name, so two items with the same name count
     * as one button.
     */
    private boolean isButtonInContainer(ShortCutButtonVO item, ViewGroup container) {
        int numberOfChildren = container.getChildCount();
        for (int i = 0; i < numberOfChildren; i++) {
            View child = container.getChildAt(i);
            if (!(child instanceof Button)) {
                continue;
            }

            Button shortCutButton = (Button) child;
            if (shortCutButton.getText().equals(item.getName())) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Creates a shortcut button for the item and appends it to the container; it does not check
     * for an existing button with the same name.
     */
    private void addButtonToContainer(ShortCutButtonVO item, ViewGroup container) {
        // Dividers
        if (container == favButtonContainer) {
            favListDivider.setVisibility(View.VISIBLE);
        }

        if (container == recentlyButtonContainer) {
            recListDivider.setVisibility(View.VISIBLE);
        }

        // Add. We do not check if the item already exists.
        String shortName = item.getName();

        Button button = new Button(context);
        button.setLongClickable(true);
        button.setText(shortName);
        button.setTextColor(Color.parseColor("#333333"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(v instanceof Button)) {
                    return;
                }

                // The long text is padded with a space on each side so it does not run into
                // neighbouring words.
                String textToAdd = " " + item.getLongtext() + " ";

                int start = textView.getSelectionStart();
                int end = textView.getSelectionEnd();
                // The selection may be reversed, so min and max give the range; for example start
                // 5 and end 2 replace characters 2 to 5, and an empty selection inserts at the
                // cursor.
                textView.getText().replace(Math.min(start, end), Math.max(start, end), textToAdd, 0, textToAdd.length());
                
                // The first use of an item appends it to recentList and the recent row and tells
                // the outer listener; later uses change nothing there.
                if(!isButtonInContainer(item, recentlyButtonContainer)) {
                	  recentList.add(item);
                	  addButtonToContainer(item, recentlyButtonContainer);
                      listener.onRecentChangeListChange(recentList);
                      if(listViewExpanded) {
                    	  updateListViews();
                      }
                } 
                // Using a shortcut from the expanded view collapses it again.
                if (listViewExpanded) {
                    setListViewExpanded(false);
                }
            }
        });

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClickPressed = true;
                // The overlay shows the item's long text and slides by its height plus 2 pixels,
                // down when expanded and up when collapsed; fillAfter keeps it in the moved
                // position.
                infoOverlayText.setText(item.getLongtext());
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
                        isListViewExpanded() ? infoOverlayText.getHeight() + 2 : -infoOverlayText.getHeight() - 2);
                anim.setDuration(300);
                anim.setFillAfter(true);
                infoOverlayText.startAnimation(anim);
                return true;
            }
        });

        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {
                    if (longClickPressed) {
                        // The reverse slide starts from the offset the long click left the overlay
                        // at and ends at its layout position.
                        TranslateAnimation anim = new TranslateAnimation(0, 0, isListViewExpanded() ? infoOverlayText
                                .getHeight() + 2 : -infoOverlayText.getHeight() - 2, 0);
                        anim.setDuration(300);
                        infoOverlayText.startAnimation(anim);
                        longClickPressed = false;
                    }

                    break;
                }
                }
                // Returning false lets the button's own click and long-click handling still run.
                return false;
            }
        });
        
        container.addView(button);
    }

    /**
     * Call this method to update the listView in case you didn't change them via the SmartKeyboardListener
     * interface
     */
    public void updateListViews() {
        // On small screens only adapters that already exist are refreshed, so nothing happens
        // before the first expansion creates the pager adapter.
        if (!isOnBigScreen) {
            if (viewPager != null) {
                FragmentPageAdapter fpAdapter = ((FragmentPageAdapter) viewPager.getAdapter());
                if (fpAdapter != null) {
                    if (fpAdapter.getAllFragment() != null) {
                        @SuppressWarnings("unchecked")
                        CustomArrayAdapter<ShortCutButtonVO> listAdapter = (CustomArrayAdapter<ShortCutButtonVO>) fpAdapter
                                .getAllFragment().getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    if (fpAdapter.getRecFragment() != null) {
                        @SuppressWarnings("unchecked")
                        CustomArrayAdapter<ShortCutButtonVO> listAdapter = (CustomArrayAdapter<ShortCutButtonVO>) fpAdapter
                                .getRecFragment().getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    if (fpAdapter.getFavFragment() != null) {
                        @SuppressWarnings("unchecked")
                        CustomArrayAdapter<ShortCutButtonVO> listAdapter = (CustomArrayAdapter<ShortCutButtonVO>) fpAdapter
                                .getFavFragment().getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } else {

            // The big-screen path calls the fixed fragments directly, so they must have been found
            // in fm.
            @SuppressWarnings("unchecked")
            CustomArrayAdapter<ShortCutButtonVO> favAdapter = (CustomArrayAdapter<ShortCutButtonVO>) favFragment
                    .getListAdapter();
            if (favAdapter != null) {
                favAdapter.notifyDataSetChanged();
            }
            @SuppressWarnings("unchecked")
            CustomArrayAdapter<ShortCutButtonVO> recentAdapter = (CustomArrayAdapter<ShortCutButtonVO>) recentFragment
                    .getListAdapter();
            if (recentAdapter != null) {
                recentAdapter.notifyDataSetChanged();
            }
            @SuppressWarnings("unchecked")
            CustomArrayAdapter<ShortCutButtonVO> allAdapter = (CustomArrayAdapter<ShortCutButtonVO>) allFragment
                    .getListAdapter();
            if (allAdapter != null) {
                allAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Searches the allList for the string parameter, ignoring case, in both the short name and the long text.
     * Returns an empty list if no items are found.
     * 
     * @param searchString
     * @return A list of corresponding shortstring items which got hits on the search string
     */
    public List<ShortCutButtonVO> findItemsForString(String searchString) {
        // The search lowercases both sides and matches substrings, in the name or the long text.
        // It uses the default locale. A null allList gives an empty result.
        List<ShortCutButtonVO> itemsFound = new ArrayList<ShortCutButtonVO>();
        // The search string must not be null, since it is lowercased before the loop; for example
        // "reak" matches "KR" through its long text.
        if (allList == null) {
            return itemsFound;
        }

        String s = searchString.toLowerCase();
        for (ShortCutButtonVO item : allList) {
            if (item.getName().toLowerCase().contains(s) || item.getLongtext().toLowerCase().contains(s)) {
                // Each hit is printed to standard output with the search string, name and long
                // text.
                System.out.println("Search String: " + s);
                System.out.println("Item Name:     " + item.getName().toLowerCase());
                System.out.println("Item Longtext: " + item.getLongtext().toLowerCase());

                itemsFound.add(item);
            }
        }

        return itemsFound;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sap.mobile.healthcare.smartkeyboardextension.extender.events.SmartKeyboardClickEventListener#
     * onRecentChangeListChange(java.util.List)
     */
    @Override
    public void onRecentChangeListChange(List<ShortCutButtonVO> recentList) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sap.mobile.healthcare.smartkeyboardextension.extender.events.SmartKeyboardClickEventListener#
     * onFavListReorder(java.util.List)
     */
    @Override
    public void onFavListReorder(List<ShortCutButtonVO> favList) {
        // Removing every listed button and then adding them back in list order makes the favourite
        // row follow the new order before the outer listener is told.
        for (ShortCutButtonVO item : favList) {
            removeButtonFromContainer(item, favButtonContainer);
        }
        for (ShortCutButtonVO item : favList) {
            addButtonToContainer(item, favButtonContainer);
        }

        listener.onFavListReorder(favList);
    }

	@Override
	public void onDateTimePicked(Date dateAndTime) {
		// The short date and time styles of the default locale are used, and the text is appended
		// at the end of the field, not at the cursor.
		DateFormat localeSpecificDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		textView.append(localeSpecificDateFormat.format(dateAndTime));
		
		// On dismissal of the dialog, we put back the keyboard
		showKeyboard();
	}	

	/**
	 * A cancelled pick changes no text but still brings the keyboard back.
	 */
	@Override
	public void onDatePickingCanceled() {
		// On dismissal of the dialog, we put back the keyboard
		showKeyboard();
	}
	
	/**
	 * Asks the input method manager to show the keyboard with the forced flag, using the bound
	 * EditText's window token.
	 */
	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(textView.getWindowToken(), InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * Hides the soft keyboard for the bound EditText's window with no extra flags.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
	}
}
