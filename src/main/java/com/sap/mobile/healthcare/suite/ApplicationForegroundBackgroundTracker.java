package com.sap.mobile.healthcare.suite;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;
import java.util.HashSet;
import java.util.logging.Level;

/**
 * The class uses the automatic retrieval of activity lifecycle events using the
 * {@link Application.ActivityLifecycleCallbacks} callback functions in the application context.
 * An implementation of the {@link ApplicationForegroundBackgroundListener} listener
 * interface can then be registered with this tracker and used for doing any application related tasks upon entering these
 * states when ALL its activities are ready or ALL its activities are no longer visible. 
 * To have immediate load-time instantiation enabled, the tracker needs be instantiated from the onCreate() function in the Application
 * Class prior to any activities' onCreate() function called. 
 */
public class ApplicationForegroundBackgroundTracker implements Serializable, Application.ActivityLifecycleCallbacks{
	
	/**
	 * For (de)serialization.
	 */
	private static final long serialVersionUID = 2171784078623421671L;
	
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(ApplicationForegroundBackgroundTracker.class);
	
	/**
	 * Number of activities currently between onActivityStarted and onActivityStopped; it only
	 * stays accurate if the tracker is registered before the first activity starts, otherwise a
	 * stop can drive it below zero.
	 */
	private int activityCounter = 0;
		
	/**
	 * A set, so registering the same listener twice still yields one callback per transition.
	 */
	private HashSet<ApplicationForegroundBackgroundListener> listeners;
	
	/**
	 * The {@link ApplicationForegroundBackgroundListener} is an interface which
	 * classes must implement if they want to be notified about the entering
	 * and leaving of an application's foreground and background state.
	 */
	public interface ApplicationForegroundBackgroundListener {
		/**
		 * Indicates that the application entered the foreground state, i.e. there is an activity in a visible state.
		 */
		public void onApplicationDidEnterForeground();
		/**
		 * Indicates that the application entered the background state, i.e. there is no activity currently in a visible state.
		 */
		public void onApplicationDidEnterBackground();
	}
	
	/**
	 * Default constructor initializes the internal ApplicationForegroundBackgroundListener list.
	 */
	public ApplicationForegroundBackgroundTracker() {
		// The listener set is not thread-safe; registering or unregistering from inside a callback
		// while the set is being iterated throws a ConcurrentModificationException.
		listeners = new HashSet<ApplicationForegroundBackgroundListener>();
	}
	
	/**
	 * Add a listener for the given {@link ApplicationForegroundBackgroundListener}.<br>
	 * This is the listener executed whenever a foreground/background transition of the application occurs.<br>
	 * <br>Note: Please note that listeners are not stored in a persistent way, so they need
	 *           to be added to this tracker each time
	 *           the application is started (e.g. during startup activity).
	 * 
	 * @param listener the listener object implementing {@link ApplicationForegroundBackgroundListener}.
	 */
	public void registerListener(ApplicationForegroundBackgroundListener listener) {
		// Null listeners are silently ignored so the notification loops never hit a null entry.
		if (listener != null) {
				listeners.add(listener);
		}
	}
	
	/**
	 * Remove a listener for the given {@link ApplicationForegroundBackgroundListener}.
	 * 
	 * @param listener the listener object implementing {@link ApplicationForegroundBackgroundListener}.
	 */
	public void unregisterListener(ApplicationForegroundBackgroundListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Most probably not needed
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Most probably not needed
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Most probably not needed
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Most probably not needed
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		// Most probably not needed
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if(logger.isLoggable(Level.FINE)) {
			logger.debug("Activity was started:      " + activity.getClass().getCanonicalName());
			logger.debug("Active activities counter: " + activityCounter);
		}
		// Listeners are notified before the increment, so only the 0 to 1 transition counts as
		// entering the foreground. When switching activities, B starts before A stops (1 to 2 to
		// 1), so no background/foreground pair fires.
		if (activityCounter == 0) {
			for (ApplicationForegroundBackgroundListener listener : listeners) {
				listener.onApplicationDidEnterForeground();
			}
		}
		activityCounter++;
		if(logger.isLoggable(Level.FINE)) {
			logger.debug("Increased active activities counter to: " + activityCounter);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Decrement first, so the check below sees the count after this activity left; only the 1
		// to 0 transition counts as entering the background.
		activityCounter--;
		if(logger.isLoggable(Level.FINE)) {
			logger.debug("Activity was stopped:      " + activity.getClass().getCanonicalName());
			logger.debug("Active activities counter: " + activityCounter);
		}
		if (activityCounter == 0) {
			for (ApplicationForegroundBackgroundListener listener : listeners) {
				listener.onApplicationDidEnterBackground();
			}
		}
	}
	
	
}
