/*
 * Shows the stored login history as a single-choice list, with rows built by UserAdapter in the
 * branding highlight color. The list is built once in onCreateView from the application's user
 * history; this class has no refresh step on resume. A row tap goes to the selected-user listener
 * and the other-profile button goes to the other-profile listener. Both listeners are optional and
 * set by the host.
 */
package com.sap.mobile.healthcare.suite.login;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;

public class LoginHistoryFragment extends ListFragment
{
    private SuiteFramework applicationController;
    private Button otherProfileButton;
    private OnSelectedUserListener listener = null;
    private OnOtherProfileListener otherProfileListener = null;
    private UserAdapter adapter = null;
    /**
     * Read only when the view is inflated, where it hides the other-profile button; set it before
     * the view is created.
     */
    public boolean demoMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application is needed by onCreateView, which uses it for the branding manager and
        // the user history.
        applicationController = (SuiteFramework) getActivity().getApplication();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.login_history_list, null);

        otherProfileButton = (Button) view.findViewById(R.id.other_profile_button);
        otherProfileButton.setVisibility(demoMode ? View.GONE : View.VISIBLE);

        otherProfileButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                loadLoginFragment();
            }
        });

        // The layout has to contain a ListView with the platform list id, because ListFragment
        // binds to that id.
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        // Single choice keeps the tapped row checked until another row is chosen.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setDividerHeight(1);

        BrandingManager brandingManager = applicationController.getBrandingManager();

        // Show user history
        UserHistory userHistory = applicationController.getUserHistory();
        // The adapter gets the history list and the branding manager, which supplies the name
        // color for each row.
        this.adapter = new UserAdapter(getActivity(), R.layout.login_history_list_item, userHistory.getUserHistory(), brandingManager);

        lv.setAdapter(this.adapter);
        
        return view;
    }

    public boolean isDemoMode()
    {
        return demoMode;
    }

    public void setDemoMode(boolean demoMode)
    {
        this.demoMode = demoMode;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // The entry is taken from the adapter by the clicked position, so it follows the order of
        // the history list.
        UserHistoryEntry selectedUser = (UserHistoryEntry) l.getAdapter().getItem(position);
        
        if(this.listener != null)
        {
            this.listener.onUserSelected(selectedUser);
        }
    }

    private void loadLoginFragment()
    {
        if(otherProfileListener != null)
        {
            otherProfileListener.onOtherProfileSelection();
        }
    }

    public OnOtherProfileListener getOtherProfileListener()
    {
        return otherProfileListener;
    }

    public void setOtherProfileListener(OnOtherProfileListener _otherProfileListener)
    {
        this.otherProfileListener = _otherProfileListener;
    }

    public OnSelectedUserListener getListener()
    {
        return listener;
    }

    public void setListener(OnSelectedUserListener _listener)
    {
        this.listener = _listener;
    }
}
