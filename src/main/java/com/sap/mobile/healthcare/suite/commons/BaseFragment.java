/*
 * Registers each suite fragment as a refresh listener with the SuiteFramework application on
 * resume and removes it on stop; the casts assume that application class and an attached activity.
 */
package com.sap.mobile.healthcare.suite.commons;

import android.app.Fragment;

import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.suite.commons.refresh.RefreshListener;

/**
 * Base class for fragments within the suite. 
 */
public abstract class BaseFragment extends Fragment implements RefreshListener {

	public BaseFragment() {
		super();
	}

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
