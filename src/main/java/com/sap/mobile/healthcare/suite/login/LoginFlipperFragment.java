/*
 * Shows the stored login history as a stack of cards and reports taps to listeners that the host
 * sets. The adapter is built in onCreateView from the application's user history. It is refilled
 * from the same source on every onResume, so entries added elsewhere appear when the fragment
 * returns. A tapped card is resolved to its history entry and passed to the selected-user
 * listener, and the other-profile button calls the other-profile listener. demoMode has to be set
 * before the view is created, because it is read only at inflation.
 */
package com.sap.mobile.healthcare.suite.login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.StackView;

import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

public class LoginFlipperFragment extends Fragment implements AdapterView.OnItemClickListener

{
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(LoginFlipperFragment.class);

    private StackView stackView;
    private Button otherProfileButton;
    private SuiteFramework applicationController;

    private OnSelectedUserListener listener = null;
    private OnOtherProfileListener otherProfileListener = null;
    private UserFlipperAdapter adapter = null;

    /**
     * Read only in onCreateView to hide the other-profile button; changing it later does not
     * update a view that already exists.
     */
    public boolean demoMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application is fetched here, so onCreate must run before onCreateView and refresh,
        // which both use it.
        applicationController = (SuiteFramework) getActivity().getApplication();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflated without a parent, so the root view's XML layout parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.login_history_flipper, null);

        otherProfileButton = (Button) view.findViewById(R.id.other_profile_button);
        // In demo mode the button is gone, so only the history entries can be chosen.
        otherProfileButton.setVisibility(demoMode ? View.GONE : View.VISIBLE);

        otherProfileButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                loadLoginFragment();
            }
        });

        stackView = (StackView) view.findViewById(R.id.login_stack);

        // Show user history
        UserHistory userHistory = applicationController.getUserHistory();
        adapter = new UserFlipperAdapter(getActivity(),
                userHistory.getUserHistory());
        stackView.setAdapter(this.adapter);
        stackView.setOnItemClickListener(this);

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

    /**
     * Replaces the adapter's list with the current history and tells the stack to redraw. The
     * adapter is null until onCreateView has run, so this must not be called earlier.
     */
    public void refresh()
    {
        logger.debug("Refreshing LoginFlipperFragment");

        UserHistory userHistory = applicationController.getUserHistory();
        adapter.setUser(userHistory.getUserHistory());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refresh();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    private void loadLoginFragment()
    {
        logger.debug("onOtherProfileSelection Button pressed");

        // Listeners are optional; when none is set, a tap does nothing.
        if (otherProfileListener != null)
        {
            otherProfileListener.onOtherProfileSelection();
        }
    }

    public OnOtherProfileListener getOtherProfileListener()
    {
        return otherProfileListener;
    }

    public void setOtherProfileListener(OnOtherProfileListener _otherProfileListener) {
        this.otherProfileListener = _otherProfileListener;
    }

    public OnSelectedUserListener getListener()
    {
        return listener;
    }

    public void setListener(OnSelectedUserListener _listener) {
        this.listener = _listener;
    }

    /**
     * The clicked position is not used. The entry comes from the stack's displayed child, reduced
     * modulo the item count. For example, with 3 entries and displayed child 4, the entry at index
     * 1 is chosen.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // We need to mod the position for the stack view to return the correct one
        int pos = this.stackView.getDisplayedChild() % adapterView.getCount();
        UserHistoryEntry selectedUser = (UserHistoryEntry) this.stackView.getItemAtPosition(pos);

        if(this.listener != null)
        {
            this.listener.onUserSelected(selectedUser);
        }
    }
}
