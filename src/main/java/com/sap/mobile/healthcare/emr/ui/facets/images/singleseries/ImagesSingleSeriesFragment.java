/*
 * Inflates the single-series layout as its whole view and holds no state or data of its own.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.singleseries;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.emr.ui.facets.images.R;

public class ImagesSingleSeriesFragment extends Fragment{
	
	/**
	 * Android re-creates fragments through a public no-argument constructor, so this one must
	 * stay.
	 */
	public ImagesSingleSeriesFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        View fragmentMainView = inflater.inflate(R.layout.single_series_fragment,
                null);
        
		// Inflating with a null root means layout parameters on the layout's root element are not
		// applied.
		return fragmentMainView;
	}
}
