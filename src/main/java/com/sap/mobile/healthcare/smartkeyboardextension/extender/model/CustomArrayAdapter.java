/*
 * Shows ShortCutButtonVO rows in a list, each with short and long text and a favourite toggle.
 * Only the favourite list also shows a drag grabber. A toggle click first writes the new state
 * into the row's item, then passes the item and that state to every registered
 * SmartKeyboardClickEventListener.
 */
package com.sap.mobile.healthcare.smartkeyboardextension.extender.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sap.mobile.healthcare.smartkeyboardextension.R;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.events.SmartKeyboardClickEventListener;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapter<T> extends ArrayAdapter<ShortCutButtonVO> implements FavIconClickEventDispatcher {

    /**
     * Same list that is given to ArrayAdapter; getView reads each row's item from it by position.
     */
    private List<ShortCutButtonVO> items;
    private boolean isFavList;
    /**
     * Null until the first listener is added; until then a click only changes the item's flag.
     */
    private List<SmartKeyboardClickEventListener> listeners;

    public CustomArrayAdapter(Context context, int textViewResourceId, List<ShortCutButtonVO> items, boolean isFavList) {
        super(context, textViewResourceId, items);
        this.isFavList = isFavList;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row views are recycled, so every view setting below is made on each call, not only when
        // a row is first inflated.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi =
                    (LayoutInflater)getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.short_cut_list_item, null);
        }
        final ShortCutButtonVO item = items.get(position);
        ImageView grabber = (ImageView)v.findViewById(R.id.grabber);
        if (!isFavList) {
            // Both branches are needed because a recycled row may still have the grabber in the
            // other state.
            grabber.setVisibility(View.GONE);
        } else {
            grabber.setVisibility(View.VISIBLE);
        }
        TextView shortText = (TextView)v.findViewById(R.id.shortCutShortText);
        TextView longText = (TextView)v.findViewById(R.id.shortCutLongText);
        shortText.setText(item.getName());
        longText.setText(item.getLongtext());
        final ToggleButton favButton = (ToggleButton)v.findViewById(R.id.favButton);
        favButton.setChecked(item.isFavorite());
        // A new listener is set on each bind, so a recycled toggle reports the item it now shows,
        // not the one it showed before.
        favButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When onClick runs the toggle has already flipped, so isChecked is the new state.
                item.setFavorite(favButton.isChecked());
                if (null != listeners && listeners.size() > 0) {
                    for (SmartKeyboardClickEventListener listener : listeners) {
                        if (null != listener) {
                            listener.onFavIconClick(item, favButton.isChecked());
                        }
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void addFavIconClickEventListener(SmartKeyboardClickEventListener listener) {
        if (null == listeners) {
            listeners = new ArrayList<SmartKeyboardClickEventListener>();
        }
        // Listeners equal to one already held are ignored, so a listener is notified once per
        // click however often it is added.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeFavIconClickEventListener(SmartKeyboardClickEventListener listener) {
        if (null != listeners && listeners.size() > 0 && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

}
