/*
 * Gives list fragments the same refresh-listener lifetime as BaseFragment: registered with the
 * SuiteFramework application on each resume and removed on stop, both reached through the hosting
 * activity.
 */
package com.sap.mobile.healthcare.suite.commons;

import android.app.ListFragment;

import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.suite.commons.refresh.RefreshListener;

/**
 * Base class for fragments containing list adapters, e.g. in tabs.
 */
public abstract class BaseListFragment extends ListFragment implements RefreshListener {

	@Override
	public void onResume() {
		super.onResume();
		((SuiteFramework)getActivity().getApplication()).registerRefreshListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		((SuiteFramework)getActivity().getApplication()).deregisterRefreshListener(this);
	}	
}
