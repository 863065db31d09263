/*
 * Supplies one card per login-history entry to the stack view in LoginFlipperFragment. setUser can
 * replace the list, after which the caller has to call notifyDataSetChanged. A null list counts as
 * empty in getCount and getItem.
 */
package com.sap.mobile.healthcare.suite.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.healthcare.suite.R;

import java.util.List;

public class UserFlipperAdapter extends BaseAdapter
{
    private List<UserHistoryEntry> users;
    private Context context = null;

    public UserFlipperAdapter(final Context _context, final List<UserHistoryEntry> users)
    {
        this.context = _context;
        this.users = users;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        View v = convertView;
        if(v == null)
        {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.login_history_flipper_item, null);
        }

        // In case no user history is available
        if(position < this.users.size())
        {
            UserHistoryEntry user = this.users.get(position);

            if(user != null)
            {
                TextView username = (TextView)v.findViewById(R.id.username);
                TextView systemid = (TextView)v.findViewById(R.id.loginhistory_item_systemid);
                ImageView imageView = (ImageView)v.findViewById(R.id.imageview);

                if(username != null)
                {
                    username.setText(user.getDisplayName());
                }

                if(systemid != null)
                {
                    systemid.setText(user.getId());
                }

                if(imageView != null)
                {
                    // The bitmap is set even when null, so a recycled card loses the previous
                    // picture.
                    imageView.setImageBitmap(user.getBitmap());
                }
            }
        }

        return v;
    }

    @Override
    public int getCount()
    {
        // A null list reports zero items, so the stack shows no cards.
        return (this.users == null) ? 0 : this.users.size();
    }

    @Override
    public Object getItem(int i)
    {
        // Out-of-range or null-list lookups return null instead of throwing; with 2 entries, for
        // example, getItem(2) is null.
        return (this.users == null || i >= this.users.size()) ? null : this.users.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The position doubles as the id, so ids are not tied to entries across setUser.
        return i;
    }

    /**
     * The new list is used as given; the stack only redraws after notifyDataSetChanged.
     */
    public void setUser(List<UserHistoryEntry> userHistory) {
        this.users = userHistory;
    }
}
