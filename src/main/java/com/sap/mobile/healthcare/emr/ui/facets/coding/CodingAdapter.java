/*
 * List adapter for coded patient data that shows two kinds of rows: section headers holding a
 * string resource id, and entries holding code, content and date text. Rows are only ever
 * appended, through add and addAll, and their order is the display order. getItemViewType tells
 * the list which layout a recycled view belongs to; getView inflates the header or entry layout
 * and binds it through a ViewHolder kept in the view's tag. No row is enabled for clicks.
 */
package com.sap.mobile.healthcare.emr.ui.facets.coding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;

import java.util.ArrayList;
import java.util.List;

public class CodingAdapter extends BaseAdapter {

    /**
     * Only stored and returned by its getter and setter; nothing else in this class reads it.
     */
    private String noInformationString = "";
    private List<BaseEntry> entries = new ArrayList<BaseEntry>();
    private final Context ctx;

    private BrandingManager brandingManager;

    public CodingAdapter(Context ctx, BrandingManager brandingManager) {
        this.ctx = ctx;
        this.brandingManager = brandingManager;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    public abstract static class BaseEntry {
    }

    public static class Entry extends BaseEntry {

        public final String content;
        public final String code;
        public final String date;

        public Entry(String code, String content, String date) {
            super();
            this.content = content;
            this.code = code;
            this.date = date;
        }
    }

    public static class HeaderEntry extends BaseEntry {

        /**
         * String resource id, resolved to text when the header row is bound.
         */
        public final int title;

        public HeaderEntry(int title) {
            super();
            this.title = title;
        }
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries == null ? null : entries.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row, header or entry, is not clickable.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        BaseEntry e = (BaseEntry) getItem(position);
        // Type 0 for code entries and 1 for headers or any other entry subclass; the values must
        // stay below getViewTypeCount's 2 so recycled views match their layout.
        return e instanceof Entry ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BaseEntry entry = (BaseEntry) getItem(position);
        ViewHolder holder;
        // The list hands back a recycled view only for the same view type, so its tag already
        // holds a ViewHolder built for the matching layout.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (entry instanceof HeaderEntry) {
                convertView = inflater.inflate(R.layout.drg_header, null);
            } else {
                convertView = inflater.inflate(R.layout.drg_entry, null);
            }

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.fill(entry);
        return convertView;
    }

    private class ViewHolder {
        private TextView content = null;
        private TextView title = null;
        private TextView date = null;
        private View line;

        public ViewHolder(View base) {
            // Looks up whichever of content, date, title and line exist in the inflated layout;
            // any view the layout lacks stays null and fill skips it. Code text and the divider
            // line take the branding highlight colour.
            if (base.findViewById(R.id.content) != null) {
                content = (TextView) base.findViewById(R.id.content);
                content.setTextColor(brandingManager.getHighlightTextColor());
            }
            if (base.findViewById(R.id.date) != null) {
                date = (TextView) base.findViewById(R.id.date);
            }
            title = (TextView) base.findViewById(R.id.title);

            line = base.findViewById(R.id.line);

            if (line != null) {
                line.setBackgroundColor(brandingManager.getHighlightTextColor());
            }

        }

        public void fill(BaseEntry entry) {
            // Does nothing without a context or an entry.
            if (ctx == null || entry == null) {
                return;
            }

            if (entry instanceof Entry) {
                Entry codeEntry = (Entry) entry;

                if (title != null) {
                    // An entry's content goes into the title view and its code, upper-cased, into
                    // the content view; null fields show as empty text, so code "a01.0" is shown
                    // as "A01.0".
                    title.setText(codeEntry.content == null ? "" : codeEntry.content);
                }
                if (date != null) {
                    date.setText(codeEntry.date == null ? "" : codeEntry.date);
                }

                if (this.content != null) {
                    this.content.setText(codeEntry.code == null ? "" : codeEntry.code.toUpperCase());
                }

            } else if (entry instanceof HeaderEntry) {
                HeaderEntry headerEntry = (HeaderEntry) entry;
                if (title != null) {
                    title.setTextColor(brandingManager.getHighlightTextColor());
                    // The header's resource id is resolved against the adapter's context and shown
                    // upper-cased in the highlight colour.
                    String headerTitle = ctx.getString(headerEntry.title);
                    if (headerTitle != null) {
                        title.setText(headerTitle.toUpperCase());
                    }
                }
            }
        }

    }

    /**
     * Appended rows appear only after the list is told that the data changed.
     */
    public void addAll(List<BaseEntry> newEntries) {
        entries.addAll(newEntries);
    }

    public void add(BaseEntry entry) {
        entries.add(entry);

    }

    public String getNoInformationString() {
        return noInformationString;
    }

    public void setNoInformationString(String noInformationString) {
        this.noInformationString = noInformationString;
    }

}
