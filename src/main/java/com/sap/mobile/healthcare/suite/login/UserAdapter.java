/*
 * Builds the rows of the login-history list. Each row shows the entry's display name in the
 * branding highlight color, its id, and its picture when one exists. The ListView passes back
 * recycled rows, which are reused and refilled.
 */
package com.sap.mobile.healthcare.suite.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.suite.R;

import java.util.List;

public class UserAdapter extends ArrayAdapter<UserHistoryEntry>
{
    /**
     * The same list is given to ArrayAdapter, so the superclass count and the positions used here
     * match.
     */
    private List<UserHistoryEntry> users;
    private BrandingManager brandingManager;

    public UserAdapter(final Context context, final int textViewResourceId, final List<UserHistoryEntry> users, final BrandingManager brandingManager)
    {
        super(context, textViewResourceId, users);
        
        this.users = users;
        this.brandingManager = brandingManager;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        View v = convertView;
        if(v == null)
        {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.login_history_list_item, null);
        }

        UserHistoryEntry user = this.users.get(position);

        // A null entry or a missing child view leaves that part of a recycled row as it was.
        if(user != null)
        {
            TextView username = (TextView)v.findViewById(R.id.username);
            TextView systemid = (TextView)v.findViewById(R.id.loginhistory_item_systemid);
            ImageView imageView = (ImageView)v.findViewById(R.id.imageview);

            if(username != null)
            {
                username.setText(user.getDisplayName());
                username.setTextColor(this.brandingManager.getHighlightColor());
            }

            if(systemid != null)
            {
                systemid.setText(user.getId());
            }

            if(imageView != null)
            {
                imageView.setImageBitmap(user.getBitmap());
                // Hiding the image when there is no bitmap lets the text use its space. Both calls
                // run for every entry, so a recycled row never keeps the previous user's picture.
                imageView.setVisibility((user.getBitmap() != null) ? View.VISIBLE : View.GONE);
            }
        }

        return v;
    }
}
