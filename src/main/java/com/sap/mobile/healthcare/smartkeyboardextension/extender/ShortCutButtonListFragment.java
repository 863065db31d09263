package com.sap.mobile.healthcare.smartkeyboardextension.extender;

import android.annotation.SuppressLint;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.smartkeyboardextension.R;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.dragdroplist.TouchListView;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.events.SmartKeyboardClickEventListener;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.model.CustomArrayAdapter;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.model.ShortCutButtonVO;

import java.util.List;

/**
 * Lint is suppressed because of the argument constructor. When the framework recreates the
 * fragment it uses the empty constructor, so the context, list and listener are lost until they
 * are set again.
 */
@SuppressLint("ValidFragment")
public class ShortCutButtonListFragment extends ListFragment 
{

	private CustomArrayAdapter<ShortCutButtonVO> myListAdapter;
	private TouchListView touchListView;
	private List<ShortCutButtonVO> adapterList;
	private Context ctx;
	
	/**
	 * This is also registered as the fav icon click listener of the CustomArrayAdapter.
	 */
	private SmartKeyboardClickEventListener smartKeyboardListener;
	
	
	public List<ShortCutButtonVO> getAdapterList() {
		return adapterList;
	}
	/**
	 * This is the Androids framework Fragment constructor
	 * (it will be called, when i.e. changing phone display orientation)
	 * For own usage we have to inject a context, and an Adapter list after instanciation)
	 *
	 */
	public ShortCutButtonListFragment() {
		
	}
	
	/**
	 * You need to listen to the Event onFavListReorder, otherwise you don't get informed about the list's new sort order 
	 * @param ctx
	 * @param list the data list of the CustomArrayAdapter that is the bas of the ListFragment  
	 * @param listener
	 * @param isFav The data list of the CustomArrayAdapter contains favourites ? (filter for favIcon ...)
	 */
	public ShortCutButtonListFragment(Context ctx, List<ShortCutButtonVO> list, SmartKeyboardClickEventListener listener, boolean isFav) {
		this.ctx = ctx;
		this.smartKeyboardListener = listener;
		setAdapterList(list, isFav);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_list_view, null);
		touchListView = (TouchListView) view.findViewById(android.R.id.list);
		touchListView.setDragListener(new TouchListView.DragListener() 
		{
			@Override
			public void drag(int from, int to) {
			}
		});

		touchListView.setDropListener(new TouchListView.DropListener() 
		{
			@Override
			public void drop(int from, int to) 
			{
				// Moves the dragged item from position from to position to in the adapter.
				// adapterList is the list the adapter was built on, so the listener receives it in
				// the new order.
				ShortCutButtonVO item = myListAdapter.getItem(from);
				myListAdapter.remove(item);
				myListAdapter.insert(item,to);
				myListAdapter.notifyDataSetChanged();
				
				// inform the listener about the new sort order
				smartKeyboardListener.onFavListReorder(adapterList);
			}
		});

		touchListView.setRemoveListener(new TouchListView.RemoveListener() 
		{
			@Override
			public void remove(int which) 
			{
				//get item which is to be removed
				ShortCutButtonVO item = myListAdapter.getItem(which);

				//remove it
				myListAdapter.remove(item); 	
			}
		});
	
        
		return view;
	}
	
	public void setAdapterList(List<ShortCutButtonVO> list, boolean isFav) {
		this.adapterList = list;

		// The local variable always starts as null, so the given context is taken. It is then
		// replaced by the activity's base context when the fragment is attached.
		Context ctx = null;
		
		if (ctx == null)
		{
			// take the given context, unless the fragment is attached to an activity
			ctx = this.ctx;
		}
		
		if (getActivity() != null)
		{
			ctx = getActivity().getBaseContext();
		}
		
		this.myListAdapter = new CustomArrayAdapter<ShortCutButtonVO>(
				ctx, 	
				R.layout.short_cut_list_item, 	// => id of layout resource which contains a TextView compatible view (simple or complex)
				this.adapterList, 
				isFav);							// set the adapter to show favorite icons in list
		
		setListAdapter(myListAdapter);
		// Each call creates a new adapter, so the listener must be registered on it again.
		myListAdapter.addFavIconClickEventListener(this.smartKeyboardListener);
		myListAdapter.notifyDataSetChanged();

	} 
	
	
	public SmartKeyboardClickEventListener getSmartKeyboardListener() {
		return smartKeyboardListener;
	}
	
	public void setSmartKeyboardListener(
			SmartKeyboardClickEventListener smartKeyboardListener) {
		this.smartKeyboardListener = smartKeyboardListener;

		// Throws if called before setAdapterList has created an adapter.
		this.myListAdapter.addFavIconClickEventListener(this.smartKeyboardListener);
	}
}
