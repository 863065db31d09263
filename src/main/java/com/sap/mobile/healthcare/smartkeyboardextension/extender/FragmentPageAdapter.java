/*
 * Serves a fixed three-page pager with three list fragments built once in the constructor and kept
 * for the adapter's life. The pager's instantiateItem and destroyItem calls only queue adds and
 * removes on one shared pending transaction, which finishUpdate commits and runs at once. The
 * object the pager keeps for each page is the fragment itself.
 */
package com.sap.mobile.healthcare.smartkeyboardextension.extender;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.smartkeyboardextension.R;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.events.SmartKeyboardClickEventListener;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.model.ShortCutButtonVO;

import java.util.List;

/**
 * The three pages of the smart keyboard's list pager on small screens: All, Recent and
 * Favourites, each a ShortCutButtonListFragment on the given list. The fragments are platform
 * fragments, added to and removed from the pager through the given FragmentManager as the pager
 * asks for pages; the pager's id is their container id.
 */
public class FragmentPageAdapter extends PagerAdapter {

	private static final int PAGE_ALL = 0;
	private static final int PAGE_RECENT = 1;
	private static final int PAGE_FAVOURITES = 2;
	private static final int PAGE_COUNT = 3;

	private final Context context;
	private final FragmentManager fragmentManager;
	private final ShortCutButtonListFragment allFragment;
	private final ShortCutButtonListFragment recFragment;
	private final ShortCutButtonListFragment favFragment;
	private FragmentTransaction currentTransaction;

	public FragmentPageAdapter(Context context, FragmentManager fragmentManager, SmartKeyboardClickEventListener listener,
			List<ShortCutButtonVO> allList, List<ShortCutButtonVO> recentList, List<ShortCutButtonVO> favList) {
		this.context = context;
		this.fragmentManager = fragmentManager;
		// Only the favourites can be reordered, so only their rows show the grabber.
		this.allFragment = new ShortCutButtonListFragment(context, allList, listener, false);
		this.recFragment = new ShortCutButtonListFragment(context, recentList, listener, false);
		this.favFragment = new ShortCutButtonListFragment(context, favList, listener, true);
	}

	public ShortCutButtonListFragment getAllFragment() {
		return allFragment;
	}

	public ShortCutButtonListFragment getRecFragment() {
		return recFragment;
	}

	public ShortCutButtonListFragment getFavFragment() {
		return favFragment;
	}

	/**
	 * Any position other than 0 or 1, out-of-range ones included, maps to the favourites fragment,
	 * whereas getPageTitle returns null for those.
	 */
	private ShortCutButtonListFragment getFragment(int position) {
		switch (position) {
		case PAGE_ALL:
			return allFragment;
		case PAGE_RECENT:
			return recFragment;
		default:
			return favFragment;
		}
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
		case PAGE_ALL:
			return context.getString(R.string.smartkeyboard_page_all);
		case PAGE_RECENT:
			return context.getString(R.string.smartkeyboard_page_recent);
		case PAGE_FAVOURITES:
			return context.getString(R.string.smartkeyboard_page_favourites);
		default:
			return null;
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ShortCutButtonListFragment fragment = getFragment(position);
		// An add is queued only for a fragment not yet attached; the same instance is returned
		// either way and becomes the page's key object.
		if (!fragment.isAdded()) {
			transaction().add(container.getId(), fragment);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		transaction().remove((Fragment) object);
	}

	private FragmentTransaction transaction() {
		// Opens one transaction lazily per update batch, so every add and remove requested before
		// finishUpdate lands in a single commit.
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}
		return currentTransaction;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		// Nothing is committed when no page changed. commitAllowingStateLoss lets the commit
		// through even after the host saved its state, though such a change is not restored.
		// executePendingTransactions runs it at once so the fragments' views exist when the pager
		// matches them.
		if (currentTransaction != null) {
			currentTransaction.commitAllowingStateLoss();
			currentTransaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pairs a pager child with its page by identity against the fragment's root view, which is
		// null until that fragment has created its view.
		return ((Fragment) object).getView() == view;
	}
}
