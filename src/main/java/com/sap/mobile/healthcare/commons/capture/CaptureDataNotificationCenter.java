package com.sap.mobile.healthcare.commons.capture;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Notification center for events that notify about data capture activities.
 * This class uses the "Singleton Enum Pattern".
 * 
 */
public enum CaptureDataNotificationCenter {

    /**
     * The one and only instance of the notification center.
     */
    INSTANCE;

    /**
     * A plain HashMap and LinkedList with no synchronization, so registration and posting are
     * meant to happen on a single thread.
     */
    private Map<NotificationType<?>, List<CaptureDataListener<?>>> listeners = new HashMap<CaptureDataNotificationCenter.NotificationType<?>, List<CaptureDataListener<?>>>();

    /**
     * Registers for a notification of the passed type and with the passed
     * CaptureDataListener.
     * 
     * @param key The kind of notification for which to register.
     * @param listener The listener to be called when the notification occurs.
     */
    public <T> void registerForNotification(NotificationType<T> key,
	    CaptureDataListener<T> listener) {

	// A list for a key is created lazily on first registration and is kept even after all its
	// listeners are unregistered.
	List<CaptureDataListener<?>> listenersForNotificationKey = this.listeners
		.get(key);
	if (listenersForNotificationKey == null) {
	    listenersForNotificationKey = new LinkedList<CaptureDataNotificationCenter.CaptureDataListener<?>>();
	    this.listeners.put(key, listenersForNotificationKey);
	}

	// Duplicates are not checked, so a listener registered twice is notified twice.
	listenersForNotificationKey.add(listener);
    }

    /**
     * Unregisters a formerly registered listener from the notification center.
     * 
     * @param key The kind of notification for which to unregister.
     * @param listener The listener to be unregistered for notifications.
     */
    public <T> void unregisterForNotification(NotificationType<T> key,
	    CaptureDataListener<T> listener) {

	List<CaptureDataListener<?>> listenersForNotificationKey = this.listeners
		.get(key);
	if (listenersForNotificationKey != null) {
	    // Removes one occurrence only; a listener added twice needs two unregister calls.
	    listenersForNotificationKey.remove(listener);
	}
    }

    /**
     * Posts a "capture finished" notification to all listeners with the passed
     * type. Furthermore, this method will also pass the passed Object as
     * parameter to all listeners.
     * 
     * @param notificationType The type of notification to post.
     * @param item Additional item that is passed to all listeners.
     */
    public <T> void postDataCaptureFinishedNotification(
	    NotificationType<T> notificationType, T item) {

	List<CaptureDataListener<?>> listenersForEvent = this.listeners
		.get(notificationType);

	// Posting a type with no registrations does nothing.
	if (listenersForEvent != null) {
	    Iterator<CaptureDataListener<?>> listenerIt = listenersForEvent
		    .iterator();
	    while (listenerIt.hasNext()) {
		// The cast is sound because registerForNotification only accepts listeners whose type
		// matches the key's type parameter.
		@SuppressWarnings("unchecked")
		CaptureDataListener<T> listener = (CaptureDataListener<T>) listenerIt
			.next();
		if (listener != null) {
		    listener.onDataCaptureFinished(item);
		}
	    }
	}
    }

    /**
     * Posts a "item created" notification to all listeners with the passed
     * type. Furthermore, this method will also pass the passed Object as
     * parameter to all listeners.
     * 
     * @param notificationType The type of notification to post.
     * @param item Additional item that is passed to all listeners.
     */
    public <T> void postCreateNotification(NotificationType<T> notificationType,
	    T item) {

	List<CaptureDataListener<?>> listenersForEvent = this.listeners
		.get(notificationType);
	if (listenersForEvent != null) {
	    Iterator<CaptureDataListener<?>> listenerIt = listenersForEvent
		    .iterator();
	    while (listenerIt.hasNext()) {
		// Same unchecked cast as for capture-finished; the key's type parameter guarantees the
		// listener type.
		@SuppressWarnings("unchecked")
		CaptureDataListener<T> listener = (CaptureDataListener<T>) listenerIt
			.next();
		if (listener != null) {
		    listener.onDataCreated(item);
		}
	    }
	}
    }

    /**
     * Posts a "item updated" notification to all listeners with the passed
     * type. Furthermore, this method will also pass the passed Object as
     * parameter to all listeners.
     * 
     * @param notificationType The type of notification to post.
     * @param item Additional item that is passed to all listeners.
     */
    public <T> void postUpdateNotification(NotificationType<T> notificationType,
	    T item) {

	List<CaptureDataListener<?>> listenersForEvent = this.listeners
		.get(notificationType);
	if (listenersForEvent != null) {
	    Iterator<CaptureDataListener<?>> listenerIt = listenersForEvent
		    .iterator();
	    while (listenerIt.hasNext()) {
		// Same unchecked cast and same rule against changing the list from within a callback.
		@SuppressWarnings("unchecked")
		CaptureDataListener<T> listener = (CaptureDataListener<T>) listenerIt
			.next();
		if (listener != null) {
		    listener.onDataUpdated(item);
		}
	    }
	}
    }

    /**
     * Interface declaring the type of listeners that can be notified about
     * various data capture events.
     * 
     */
    public static interface CaptureDataListener<T> {

	/**
	 * Informs the listener that a data capturing activity has finished.
	 * 
	 * @param item The captured data
	 */
	public void onDataCaptureFinished(T item);

	/**
	 * Informs the listener that a client-side entity for data has been
	 * created.
	 * 
	 * @param item The entity to inform about
	 */
	public void onDataCreated(T item);

	/**
	 * Informs the listener that a previously created data entity has been
	 * updated.
	 * 
	 * @param item The entity to inform about
	 */
	public void onDataUpdated(T item);
    }

    /**
     * This interface is supposed to be implemented by constants that represent
     * the different types of data capture events.
     * 
     */
    public static interface NotificationType<T> {
    }
}
