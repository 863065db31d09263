/*
 * Callbacks from the shortcut lists: a favourite toggle with its new state, and the whole list
 * after a recent-list change or a favourite reorder.
 */
package com.sap.mobile.healthcare.smartkeyboardextension.extender.events;

import com.sap.mobile.healthcare.smartkeyboardextension.extender.model.ShortCutButtonVO;

import java.util.List;

public interface SmartKeyboardClickEventListener {

    void onFavIconClick(ShortCutButtonVO button, boolean newState);

    void onRecentChangeListChange(List<ShortCutButtonVO> recentChangeList);

    void onFavListReorder(List<ShortCutButtonVO> favList);

}
