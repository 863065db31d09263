package com.sap.mobile.healthcare.smartkeyboardextension.extender.model;

import com.sap.mobile.healthcare.smartkeyboardextension.extender.events.SmartKeyboardClickEventListener;

/**
 * {@link FavIconClickEventDispatcher} provides means to register and deregister {@link SmartKeyboardClickEventListener} listeners for the event that the fav button was clicked.
 */
public interface FavIconClickEventDispatcher {

    /**
     * Registers a listener for fav button clicks; adding one already registered has no effect.
     */
    void addFavIconClickEventListener(SmartKeyboardClickEventListener listener);

    /**
     * Unregisters a listener; a listener that is not registered is ignored.
     */
    void removeFavIconClickEventListener(SmartKeyboardClickEventListener listener);

}
