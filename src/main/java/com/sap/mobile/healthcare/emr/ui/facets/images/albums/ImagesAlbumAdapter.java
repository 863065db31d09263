/*
 * Feeds a list of image albums, keeping only groups the user may update, showing the current album
 * greyed out and one album's image count with a pending signed change. setAlbums replaces the list
 * and clears the pending change. setCurrentAlbum and setModifiedAlbum only store state, which
 * AlbumViewHolder.fill reads each time a row is bound. isEnabled disables the current album's row.
 * Rows are recycled through a holder kept in the view's tag.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.albums;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the image albums
 * 
 * 
 */
public class ImagesAlbumAdapter extends BaseAdapter {

	/**
	 * Holds only groups whose isUpdateAllowed is true, in the reverse of the order passed to
	 * setAlbums.
	 */
	private List<ImageGroup> albums;
	private ImageGroup currentAlbum;
	/**
	 * Together with modifiedCount, this marks one album whose count is shown with a signed change;
	 * setAlbums resets both.
	 */
	private ImageGroup modifiedAlbum = null;
	private int modifiedCount = 0;;
	
	private BrandingManager brandingManager;

	/**
	 * 
	 * @param albums
	 *            List of albums (Image Groups)
	 */
	public ImagesAlbumAdapter(List<ImageGroup> albums, BrandingManager brandingManager) {
		setAlbums(albums);
		this.brandingManager = brandingManager;
	}

	@Override
	public int getCount() {
		return this.albums != null ? this.albums.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return this.albums != null ? this.albums.get(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public boolean isEnabled(int position) {
		ImageGroup group1 = (ImageGroup) getItem(position);
		// Uses reference identity, so the current album must be the same instance as the list
		// entry for its row to be disabled.
		return group1 == currentAlbum ? false : true;
	}

	public void setModifiedAlbum(ImageGroup modifiedAlbum, int modifiedCount) {
		this.modifiedAlbum = modifiedAlbum;
		this.modifiedCount = modifiedCount;
	}

	@Override
	public View getView(final int pos, View convertView, final ViewGroup parent) {
		AlbumViewHolder holder;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.albums_list_item, null);
			// The branding background is set only when a view is first inflated; recycled views
			// keep it.
			convertView.setBackgroundDrawable(brandingManager.getStateListDrawableBackground());
			
			// The holder is cached in the tag so recycled rows reuse the found TextViews.
			holder = new AlbumViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (AlbumViewHolder) convertView.getTag();
		}
		holder.fill((ImageGroup) getItem(pos));
		return convertView;
	}

	public void setAlbums(List<ImageGroup> albums) {
		List<ImageGroup> myAlbums = new ArrayList<ImageGroup>();
		// The input list must not be null, or the loop throws NullPointerException.
		for (ImageGroup group : albums) {
			if (group.isUpdateAllowed()) {
				// Inserting at index 0 reverses order: updatable groups [A, B, C] become [C, B,
				// A].
				myAlbums.add(0, group);
			}

		}
		this.albums = myAlbums;
		// Any pending change is cleared because it may refer to a group no longer listed.
		this.modifiedAlbum = null;
		this.modifiedCount = 0;
	}

	/**
	 * 
	 * @param imageGroup
	 *            Album to select
	 */
	public void setCurrentAlbum(ImageGroup imageGroup) {
		this.currentAlbum = imageGroup;
	}

	// ****************************************************************** //
	// Holder *********************************************************** //
	// ****************************************************************** //

	private class AlbumViewHolder {
		private TextView albumTextView;
		private TextView imageCountTextView;

		public AlbumViewHolder(View base) {
			this.albumTextView = (TextView) base.findViewById(R.id.album_text);
			this.imageCountTextView = (TextView) base.findViewById(R.id.images_count);
		}

		public void fill(ImageGroup group) {
			if (group != null) {

				// Identity comparison, as in isEnabled, so the greyed row matches the disabled
				// one.
				boolean isCurrentAlbum = ImagesAlbumAdapter.this.currentAlbum != null
						&& ImagesAlbumAdapter.this.currentAlbum == group;

				this.albumTextView.setText(group.getTitle());
				this.albumTextView.setTextColor(isCurrentAlbum ? Color.parseColor("#888888") : Color
						.parseColor("#eeeeee"));

				if (ImagesAlbumAdapter.this.modifiedAlbum != null
						&& ImagesAlbumAdapter.this.modifiedAlbum == group) {
					// Splits the count into a sign and a magnitude: count 10 with modifiedCount -3
					// shows "10 - 3", with 2 shows "10 + 2", and with 0 shows "10 + 0".
					int modifyCount = ImagesAlbumAdapter.this.modifiedCount < 0 ? ImagesAlbumAdapter.this.modifiedCount * -1
							: ImagesAlbumAdapter.this.modifiedCount;
					String plusMinus = ImagesAlbumAdapter.this.modifiedCount < 0 ? " - " : " + ";
					this.imageCountTextView.setText(group.getNumberOfImages() + plusMinus + modifyCount);
				} else {
					this.imageCountTextView.setText("" + group.getNumberOfImages());
				}
			}
		}
	}
}
