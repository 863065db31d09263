package com.sap.mobile.healthcare.suite;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * The class provides functionality to automatically log out the user from the the application upon a long enough
 * period of inactivity of its activities. For this function to work properly, an
 * ApplicationForegroundBackgroundTracker object must be registered in the Application class and added its listeners up.
 * <br><br>
 * The auto-logout mechanism of this class 
 * starts a non-UI timer upon the entering of the application's background state.
 * If the timer has expired when the application returns to the foreground,
 * any class instance implementing {@link AutoLogoutListener} can execute its application logout code.
 * <br><br>
 *
 */
public class AutoLogoutManager implements Serializable, ApplicationForegroundBackgroundTracker.ApplicationForegroundBackgroundListener{
	
	/**
	 * For (de)serialization.
	 */
	private static final long serialVersionUID = -7494975853045370084L;
	
	/**
	 * The default time-out in milliseconds for the UI-less timer in this class -
	 * in this case 180,000ms = 3 minutes.
	 */
	private static final long DEFAULT_LOGOUT_INTERVAL = 180000L;
	
	
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(AutoLogoutManager.class);
	
	
	/**
	 * The listener will actually take care of executing the logout process.
	 */
	private AutoLogoutListener listener;
	
	/**
	 * Time interval for triggering the logout (in ms).
	 */
	private long logoutTimeInterval = DEFAULT_LOGOUT_INTERVAL;
	
	/**
	 * After the logout timer's delay is exceeded, the value
	 * of logoutRequired is changed to true by the logout timer task, this is only
	 * reset when the logout timer is stopped. 
	 */
	private volatile boolean logoutRequired;
	
	/**
	 * This is the timer that flags the logout as required upon its expiry
	 * unless it gets stopped before.
	 */
	private Timer logoutTimer;
	
	/**
	 * The {@link AutoLogoutListener} is an interface which classes must
	 * implement if they want to be notified when auto-logout should be triggered.
	 */
	public interface AutoLogoutListener {
		/**
		 * Indicates that the pre-defined time before automatically logging out has run out
		 */
		public void onApplicationShouldAutoLogout();
	}
	
	/**
	 * Sets the listener for auto-logout events.
	 * 
	 * @param listener the auto-logout listener object
	 */
	public void setAutoLogoutListener(AutoLogoutListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Sets the time interval in milliseconds before automatically logging out the user.
	 * 
	 * @param logoutTimeInterval The time interval in milliseconds before automatically logging out the user.
	 */
	public void setAutoLogoutTimeInterval(long logoutTimeInterval) {
		if(logoutTimeInterval <= 0) {
			this.logoutTimeInterval = DEFAULT_LOGOUT_INTERVAL;
		} else {
			this.logoutTimeInterval = logoutTimeInterval;			
		}
	}
	
	/**
	 * Gets the time interval before automatically logging out the user on inactivity.
	 * 
	 * @return The time interval in milliseconds before automatically logging out the user.
	 */
	public long getAutoLogoutTimeInterval() {
		return logoutTimeInterval;
	}
	
	/**
	 * Starts the timer for auto-logout.
	 * 
	 * @param logoutInterval the time interval in milliseconds after which auto-logout will happen.
	 */
    private void startLogoutTimer(long logoutInterval) {
	
		if(logger.isLoggable(Level.FINE)) {
			logger.debug("Starting logout timer to timeout after (ms): " + logoutInterval);
		}
		
		// First stop any current logout timer.
		stopLogoutTimer();
		
		logger.debug("Creating a new logout timer daemon.");
		// A daemon timer, so a pending logout task never keeps the process alive on its own.
		logoutTimer = new Timer("Auto-Logout-Timer", true);
		AutoLogoutTimerTask autoLogoutDetectionTimerTask = new AutoLogoutTimerTask();
		
		// The setter already maps values of zero or below to the default, so this branch only
		// guards direct calls with a non-positive interval.
		if(logoutInterval > 0) {
			if(logger.isLoggable(Level.FINE)) {
				logger.debug("Scheduling AutoLogoutTimerTask with timeout (ms): " + logoutInterval);
			}
			logoutTimer.schedule(autoLogoutDetectionTimerTask, logoutInterval);
		} else {
			if(logger.isLoggable(Level.FINE)) {
				logger.debug("Scheduling AutoLogoutTimerTask with default timeout (ms): " + DEFAULT_LOGOUT_INTERVAL);
			}
			logoutTimer.schedule(autoLogoutDetectionTimerTask, DEFAULT_LOGOUT_INTERVAL);
		}
	}
	
	/**
	 * Stops any current logout timer.
	 */
	private void stopLogoutTimer() {
		logger.debug("Logout timer stopped!");
		// Cancel and purge drop any pending task, so an old timer cannot set the flag after a new
		// one starts.
		if(logoutTimer != null) {
			logoutTimer.cancel();
			logoutTimer.purge();
			logoutTimer = null;
		}
		// The flag is cleared on every stop, including the stop at the start of startLogoutTimer,
		// so a new background period always starts with no logout due.
		logoutRequired = false;
	}
	
	/**
	 * A private util class for setting a flag indicating auto-logout is due.
	 */
	private class AutoLogoutTimerTask extends TimerTask {
    	@Override
		public void run() {
    		// Runs on the timer thread, not the UI thread; the field is volatile, so the UI
    		// thread's read in onApplicationDidEnterForeground sees the update.
    		logoutRequired = true;
    		logger.debug("Auto-Logout TimerTask changed logoutRequired to true!");
		}
    };
    
    /**
     * Checks if auto-logout is required by the user's inactivity.
     *  
     * @return true if the auto-logout is due.
     */
	public boolean isLogoutRequired() {
		return logoutRequired;
	}
    
    
    // ----------------- ApplicationForegroundBackgroundListener Methods ----------------------------
    
    
    @Override
	public void onApplicationDidEnterForeground() {
		// When a logout is due, the timer is not stopped and the flag stays true, so later
		// foreground events keep asking the listener to log out until the next background
		// transition restarts the timer.
		if (isLogoutRequired()) {
			if (listener != null) {
				listener.onApplicationShouldAutoLogout();
			}
		} else {
			// Just stop the timer:
			stopLogoutTimer();
		}
	}
	
	@Override
	public void onApplicationDidEnterBackground() {
		// Uses the current interval, so a change made with setAutoLogoutTimeInterval takes effect
		// at the next background transition.
		startLogoutTimer(logoutTimeInterval);
	}

}
