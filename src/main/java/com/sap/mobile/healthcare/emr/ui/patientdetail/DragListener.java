/*
 * Callbacks for dragging a list row: start, stop, and pointer moves over a ListView.
 */
package com.sap.mobile.healthcare.emr.ui.patientdetail;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	
	public void onStartDrag(int position);
	
	public void onStopDrag(View dragHandle, int position);	
	
	public void onDrag(int x, int y, ListView listView);

}
