/*
 * Backs a list of patient demographic rows made of header rows and content rows. Each content row
 * carries a `Type` that decides its styling and what a tap does. Callers add rows in display order
 * through `addAll`, `addEntry` and `addHeader`; none of these mutators calls
 * `notifyDataSetChanged`. Two view types keep recycled rows matched to the header or the entry
 * layout, and each row keeps its `ViewHolder` as a tag. `onItemClick` dispatches on `Type` to
 * start a map, call, mail or memo screen through Intents sent from the adapter's context.
 */
package com.sap.mobile.healthcare.emr.ui.facets.demographics;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.emr.ui.facets.demographics.capture.MemoCaptureActivity;
import com.sap.mobile.healthcare.model.UserSession;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DemographicsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private static final SAPLogger logger = SAPLogManager.getCategoryLogger(DemographicsAdapter.class);

	/**
	 * The title is either a string resource id or literal text. The string constructor sets
	 * `title` to 0 and the id constructor leaves `stringTitle` null, and `fill` prefers
	 * `stringTitle` when it is set.
	 */
	public static abstract class BaseEntry {
		public final int title;
		public final String stringTitle;

		public BaseEntry(int title) {
			this.title = title;
			this.stringTitle = null;
		}

		public BaseEntry(String title) {
			this.title = 0;
			this.stringTitle = title;
		}
	}

	public static class HeaderEntry extends BaseEntry {
		public HeaderEntry(int title) {
			super(title);
		}

		public HeaderEntry(String title) {
			super(title);
		}
	}

	public static class Entry extends BaseEntry {
		public final String content;
		public final Type type;

		public Entry(int title, String content, Type type) {
			super(title);
			this.content = content;
			this.type = type;
		}

		public Entry(String title, String content, Type type) {
			super(title);
			this.content = content;
			this.type = type;
		}
	}

	/**
	 * `NONE` and `HIGHLIGHT_TITLE` rows are disabled; `ADDRESS`, `MAIL`, `PHONE` and `MEMO` rows
	 * are enabled and each has its own tap action. `HIGHLIGHT_TITLE` also colors the title.
	 */
	public enum Type {
		NONE, ADDRESS, MAIL, PHONE, MEMO, HIGHLIGHT_TITLE
	}

	private class ViewHolder {

		private TextView title;
		private TextView content;
		private View line;

		public ViewHolder(View base) {
			this.title = (TextView) base.findViewById(R.id.title);
			this.content = (TextView) base.findViewById(R.id.content);
			this.line = base.findViewById(R.id.line);
		}

		/**
		 * Titles are always upper-cased. For content rows, `clickable` comes from `isEnabled`, so
		 * only tappable rows get the highlight color state list; the others use the dark grey list
		 * held in `black`.
		 */
		public void fill(BaseEntry baseEntry, boolean clickable) {
			if (baseEntry.stringTitle != null)
				this.title.setText(baseEntry.stringTitle.toUpperCase());
			else
				this.title.setText(ctx.getString(baseEntry.title).toUpperCase());
			if (baseEntry instanceof Entry) {
				final Entry entry = (Entry) baseEntry;

				this.content.setText(entry.content);
				if (clickable) {
					content.setTextColor(brandingManager.getColorStateListHighlight());
				} else
					content.setTextColor(black);

				if (entry.type == Type.HIGHLIGHT_TITLE)
					this.title.setTextColor(brandingManager.getHighlightTextColor());
				else
					this.title.setTextColor(ctx.getResources().getColorStateList(R.color.state_sap_grey));
			} else if (baseEntry instanceof HeaderEntry) {
				this.title.setTextColor(brandingManager.getHighlightTextColor());
				// `line` is looked up by id in the constructor and may be null when the inflated
				// layout has no such view.
				if (line != null)
					this.line.setBackgroundColor(brandingManager.getHighlightTextColor());
			}
		}
	}

	/**
	 * Copy-on-write list: each add copies the backing array, while `get` and `size` read the
	 * current snapshot without locking.
	 */
	private List<BaseEntry> entries = new CopyOnWriteArrayList<DemographicsAdapter.BaseEntry>();
	private final Context ctx;
	private UserSession userSession;
	private BrandingManager brandingManager;
	private Patient patient;

	/**
	 * Static color lists, so every adapter instance shares them and each construction with usable
	 * resources replaces them.
	 */
	private static ColorStateList black;
	private static ColorStateList blue;

	public DemographicsAdapter(Context ctx, UserSession userSession, BrandingManager brandingManager, Patient patient) {
		this.ctx = ctx;
		this.userSession = userSession;
		this.brandingManager = brandingManager;
		this.patient = patient;
		// With a null context or null resources the color lists keep whatever earlier values they
		// had.
		if (ctx != null && ctx.getResources() != null) {
			black = ctx.getResources().getColorStateList(R.color.sap_dark_grey);
			blue = ctx.getResources().getColorStateList(R.color.state_sap_light_blue);
		}
	}

	public void clearEntries() {
		if (entries != null)
			entries.clear();
	}

	@Override
	public int getCount() {
		return entries == null ? 0 : entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries == null ? null : entries.get(position);
	}

	/**
	 * checks whether a Entry is clickable.
	 */
	@Override
	public boolean isEnabled(int position) {
		// Example: a header row gives false, an Entry of type `PHONE` gives true, and an Entry of
		// type `NONE` gives false.
		boolean enabled = false;
		Object item = getItem(position);
		if (item instanceof Entry) {
			Entry entry = (Entry) item;
			enabled = entry.type != Type.NONE && entry.type != Type.HIGHLIGHT_TITLE;
		}
		return enabled;
	}

	@Override
	public int getItemViewType(int position) {
		// Content rows map to 0 and header rows to 1; both values must stay below
		// `getViewTypeCount()`.
		BaseEntry entry = (BaseEntry) getItem(position);
		if (entry instanceof Entry)
			return 0;
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final BaseEntry entry = (BaseEntry) getItem(position);
		ViewHolder holder;

		// A new row is inflated from the layout matching its entry kind. Recycling relies on
		// `getItemViewType`, so a recycled view always has the layout the holder expects.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (entry instanceof HeaderEntry)
				convertView = inflater.inflate(R.layout.demographics_header, null);
			else {
				convertView = inflater.inflate(R.layout.demographics_entry, null);
				// Only content rows get the branding state-list background; header rows keep their
				// layout's background.
				convertView.setBackgroundDrawable(brandingManager.getStateListDrawableBackground());
			}

			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// Rebinds on every call, recycled views included, so colors and text from the previous row
		// are overwritten.
		holder.fill(entry, isEnabled(position));

		return convertView;
	}

	public void addAll(List<BaseEntry> newEntries) {
		this.entries.addAll(newEntries);
	}

	public void addEntry(Entry entry) {
		this.entries.add(entry);
	}

	public void addHeader(HeaderEntry entry) {
		this.entries.add(entry);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		/*
		 * Positions also cover header rows, so only Entry items react to
		 * clicks.
		 */

		if (getItem(position) instanceof Entry) {
			Entry entry = (Entry) getItem(position);
			if (entry.type == Type.ADDRESS) {
				showAddressOnMap(entry.content);
			} else if (entry.type == Type.PHONE) {
				callPhoneNumber(entry.content);
			} else if (entry.type == Type.MAIL) {
				sendMail(entry.content);
			} else if (entry.type == Type.MEMO) {
				requestMemoEdit();
			}
		}
	}

	private void requestMemoEdit() {
		Intent memoCaptureIntent = new Intent(ctx, MemoCaptureActivity.class);
		memoCaptureIntent.putExtra("patient", patient);
		ctx.startActivity(memoCaptureIntent);
	}

	private void showAddressOnMap(String address) {
		// Builds a geo URI with a 0,0 position and the encoded address as the search query.
		Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
		ctx.startActivity(mapsIntent);
	}

	private void callPhoneNumber(String number) {

		// A null or empty number starts nothing.
		if (number != null && !number.isEmpty()) {
			Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
			this.ctx.startActivity(phoneIntent);
		}
	}

	private void sendMail(String email) {
		// The single address is put into `EXTRA_EMAIL` as a one-element array.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
		ctx.startActivity(emailIntent);
	}
}
